/*
 * Base class for import steps that run SQL over the inherited connection and report progress to
 * the monitor. go takes the SQL text of an IDbSqlLogging for the current database kind, runs it as
 * an update, and logs the row count and the elapsed time. Any SQLException is turned into the
 * exception that processSQLException builds. The class also checks for cancellation, clears the
 * caches for a session, and builds an ImportNotPossibleException from bad items, using the element
 * id map set earlier.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.modelling.modelimporter.util.BadItem;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.ExportImportBase;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.core.hibernate.SecondLevelCacheUtil;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Defines a bunch of helper methods used to communicate with the DB.
 */
public class DBWorker extends ExportImportBase {

    private static final ExamLogger LOGGER = ExamLogger.getLogger(DBWorker.class);

    /**
     * Null until setElementIdMap is called; it is passed unchanged to BadItem.getIdText when
     * messages are built.
     */
    private Map<Long, Long> elementIdMap = null;

    public DBWorker(final IJobProgressMonitor monitor, final ConnectionWrapper conn, final DatabaseKind dbKind) {
        this(monitor, conn, dbKind, LOGGER, ImportLogCode.IMPORT);
    }

    public DBWorker(final IJobProgressMonitor monitor, final ConnectionWrapper conn, final DatabaseKind dbKind,
            final ExamLogger logger, final ILogCode logCode) {
        super(monitor, conn, dbKind, logger, logCode);
    }

    /**
     * Runs the statements in list order and discards their counts; the first failure stops the
     * remaining ones.
     */
    public void go(final String prefix, final List<IDbSqlLogging> statements) {
        for (final IDbSqlLogging s : statements) {
            go(prefix, s);
        }
    }

    /**
     * Returns the number of affected rows, or 0 when this database kind has no SQL for the
     * statement.
     */
    public int go(final String prefix, final IDbSqlLogging s) {
        int cnt = 0;
        final String sql = s.get(dbKind);
        try {
            String task;
            task = s.logText();
            if (prefix != null) {
                task = prefix + ": " + task;
            }
            // The progress task is reported even when the step is then skipped for empty SQL.
            nextTask(1, task);

            final long startTime = System.currentTimeMillis();

            // Empty SQL skips the step without executing or logging anything.
            if (sql.isEmpty()) {
                return 0;
            }
            final Statement stmt = conn.getStatement();
            cnt = stmt.executeUpdate(sql);
            TemporaryTables.publishTemporaryTableData(stmt);
            // Whole seconds, truncated, so a run under one second gives 0 and appendTime adds
            // nothing.
            final long time = (System.currentTimeMillis() - startTime) / 1000;
            final StringBuilder b = new StringBuilder();
            b.append(s.logText()).append(": ").append(cnt);
            appendTime(b, time);
            LOGGER.info(ImportLogCode.DBG, b.toString());
        } catch (final SQLException e) {
            // processSQLException receives the log text and the SQL, and the exception it returns
            // is thrown.
            throw processSQLException(s.logText(), sql, e);
        }
        return cnt;
    }

    /**
     * Example: 3725 s gives 1 hour with 125 s left, then 2 minutes with 5 s left, which yields "
     * Time needed: 1h 2m 5s ". Exactly 3600 s fails the hour test and is written as "60m 0s ".
     */
    private static void appendTime(final StringBuilder b, final long t) {
        long time = t;
        if (time > 0) {
            b.append(" Time needed: ");
            if (time > 60) {
                if (time > 3600) {
                    b.append(time / 3600);
                    b.append("h ");
                    time %= 3600;
                }
                b.append(time / 60);
                b.append("m ");
                time %= 60;
            }
            b.append(time);
            b.append("s ");
        }
    }

    public void setElementIdMap(final Map<Long, Long> elementIdMap) {
        this.elementIdMap = elementIdMap;
    }

    /**
     * Clears the current entity manager of the session and the second-level cache entries for that
     * session's model name.
     */
    protected void clearCache(final String sessionId) {
        ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager().clear();

        final String modelName = ModelAndSessionId.getModelNameOrNull(sessionId);
        SecondLevelCacheUtil.removeAllElements(modelName);
    }

    public void checkCancel() {
        if (monitor.isCanceled()) {
            throw new JobCanceledException("model import");
        }
    }

    public ImportNotPossibleException createImportNotPossibleException(final String commonMsg,
            final Collection<BadItem> badItems) {
        final int size = CollectionUtil.size(badItems);
        final List<String> strings = new ArrayList<>(size);
        if (size > 0) {
            // create String list for sorting
            for (final BadItem badItem : badItems) {
                // Each bad item's message is a format string, filled with the item's id text as
                // its one argument.
                strings.add(String.format(badItem.getMessage(), badItem.getIdText(elementIdMap)));
            }
        }
        // Sorting makes the message order independent of the order of the collection.
        Collections.sort(strings);
        return new ImportNotPossibleException(commonMsg, null, strings);
    }
}
