/*
 * Decides from the settings whether import data is made visible to other sessions and, if so,
 * commits the current transaction at each publish point.
 */
package de.vw.exam.server.data.core.base;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The import tables are normally private to the database session (temporary tables). With the
 * setting {@value DbSettings#PUBLISH_TEMPORARY_TABLE_DATA} = true they are ordinary tables, and
 * the data written so far is committed at each publish, so that other sessions can watch an
 * import. That is a debugging aid: a failing import is then only rolled back to the last publish.
 */
public final class TemporaryTables {

    private TemporaryTables() {
    }

    public static boolean willPublishTemporaryTableData() {
        // Only "true", in any case, switches publishing on; a missing setting throws instead of
        // defaulting to false.
        return Boolean.parseBoolean(DbSettings.get(DbSettings.PUBLISH_TEMPORARY_TABLE_DATA));
    }

    /**
     * Commits the transaction of the statement's connection when publishing is switched on. The
     * statement stays open.
     */
    public static void publishTemporaryTableData(final Statement stmt) throws SQLException {
        if (willPublishTemporaryTableData()) {
            final Connection connection = stmt.getConnection();
            if (!connection.getAutoCommit()) {
                // This commits everything pending on the connection, including JPA work that
                // shares it, not only the import tables. Under auto-commit there is nothing left
                // to commit.
                connection.commit();
            }
        }
    }
}
