/*
 * Counts the rows added to one or more prepared statements and sends their JDBC batches together
 * once the count reaches a limit; the caller keeps the count between calls.
 */
package de.vw.exam.server.data.core.base;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Sends JDBC batches once they hold enough rows.
 */
public final class Batcher {

    private Batcher() {
    }

    /**
     * Adds the current parameters of each statement to its batch and sends the batches when the
     * new count reaches batchSize. Returns the count of rows still pending.
     */
    public static int addBatchAndExecute(final int count, final int batchSize, final PreparedStatement... stmts)
            throws SQLException {
        for (final PreparedStatement stmt : stmts) {
            stmt.addBatch();
        }
        // Example with batchSize 100: a count of 99 becomes 100, the batches are sent and 0 is
        // returned, while a count of 5 returns 6. After the last row, executeBatch(count, 0, ...)
        // sends the rest.
        return executeBatch(count + 1, batchSize, stmts);
    }

    /**
     * Sends the batch of each statement when count reaches threshold and returns 0; otherwise
     * returns count unchanged. A threshold of 0 always sends.
     */
    public static int executeBatch(final int count, final int threshold, final PreparedStatement... stmts)
            throws SQLException {
        if (count < threshold) {
            return count;
        }
        for (final PreparedStatement stmt : stmts) {
            // Statements are sent in argument order; if one fails, the later ones are not sent and
            // the exception propagates.
            stmt.executeBatch();
        }
        return 0;
    }
}
