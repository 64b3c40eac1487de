/*
 * Gives export and import workers shared access to one JDBC connection, the database kind, a
 * progress monitor and a logger. SQL held as IDbSqlLogging is resolved per database kind and run
 * with progress ticks, and failures are logged and turned into server errors. Element ids are
 * looked up by uuid. It also fills XMEXPIMPPICKER with the pickers the current model configuration
 * sees, found by a breadth-first walk through its base configurations, and runs statement scripts
 * from the class path.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.Batcher;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the workers that export or import a model with SQL on the connection of the session's
 * current EntityManager.
 */
public abstract class ExportImportBase {

    private static final String FETCH_ELEMENT_ID = "select id from XMELMT where uuid=?";
    /**
     * Returns every picker line of one configuration together with the picker's domain, which may
     * be null.
     */
    private static final String FETCH_CONFIG_PICKERS =
            "select l.pickerid,p.domainid from XMVERSIONCONFIGLINE l join XMVERSIONPICKER p on l.pickerid=p.id where l.configid=?";
    /**
     * Ordering by baseid makes the bases of one configuration enter the queue in ascending id
     * order, which decides ties between them.
     */
    private static final String FETCH_CONFIG_BASES = "select baseid from XMVERSIONCONFIGREL where childid=? order by baseid";
    private static final String FETCH_EXPIMP_PICKERS = "select pickerid from XMEXPIMPPICKER";
    private static final String INSERT_EXPIMP_PICKER = "insert into XMEXPIMPPICKER(pickerid)values(?)";

    protected final IJobProgressMonitor monitor;
    protected final ConnectionWrapper conn;
    protected final DatabaseKind dbKind;
    protected final ExamLogger logger;
    protected final ILogCode logCode;

    protected ExportImportBase(final IJobProgressMonitor monitor, final ConnectionWrapper conn,
            final DatabaseKind dbKind, final ExamLogger logger, final ILogCode logCode) {
        this.monitor = monitor;
        this.conn = conn;
        this.dbKind = dbKind;
        this.logger = logger;
        this.logCode = logCode;
    }

    /**
     * Wraps the connection of the current EntityManager of the caller context's session.
     */
    protected static ConnectionWrapper createCurrentConnection() {
        // The wrapper holds the EntityManager that is current at call time.
        final String sessionId = CallerContext.getSessionIdWithModel();
        return new ConnectionWrapper(ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager());
    }

    /**
     * Prepares the statement's text for this database kind; the caller closes it.
     */
    protected PreparedStatement prepareStatement(final IDbSqlLogging sql) throws SQLException {
        return conn.prepareStatement(sql.get(dbKind));
    }

    /**
     * Runs the query on a statement of its own, which is closed together with the result.
     */
    protected ResultSet executeQuery(final IDbSqlLogging sql) throws SQLException {
        // On success the statement stays open until the caller closes the result set, which
        // closeOnCompletion turns into closing the statement too. On any failure the statement is
        // closed here before rethrowing.
        final PreparedStatement stmt = prepareStatement(sql);
        try {
            stmt.closeOnCompletion();
            return stmt.executeQuery();
        } catch (final SQLException | RuntimeException e) {
            stmt.close();
            throw e;
        }
    }

    /**
     * Counts the ticks, runs the update and publishes its data. Returns the update count, or 0
     * when the statement has no SQL for this database kind.
     */
    protected int executeUpdate(final int ticks, final IDbSqlLogging sql) {
        // Progress is counted and the task name shown even when the statement is skipped below.
        nextTask(ticks, sql.logText());
        final String text = sql.get(dbKind);
        // An empty text for this database kind means the step does not apply there.
        if (text.isEmpty()) {
            return 0;
        }
        try {
            // The connection's statement is used without being closed here, and it is handed to
            // TemporaryTables right after the update.
            final Statement stmt = conn.getStatement();
            final int cnt = stmt.executeUpdate(text);
            TemporaryTables.publishTemporaryTableData(stmt);
            return cnt;
        } catch (final SQLException e) {
            // Only SQLException is wrapped; runtime exceptions pass through unchanged.
            throw processSQLException(sql.logText(), text, e);
        }
    }

    /**
     * Adds the ticks of the finished step (none for 0) and shows the name of the next one.
     */
    protected void nextTask(final int ticks, final String taskName) {
        // A zero or negative tick count adds no work, so the first step can be started with 0.
        if (ticks > 0) {
            monitor.worked(ticks);
        }
        monitor.beginTask(taskName);
    }

    /**
     * Logs the failed statement and returns the exception to throw, carrying the log text and
     * the SQL.
     */
    protected RuntimeException processSQLException(final String logText, final String sql, final SQLException e) {
        logger.error(logCode, e, "%s failed: %s", logText, sql);
        return new ServerInternalErrorException(logText + ": " + e.getMessage(), sql, e);
    }

    /**
     * The id of the element with the uuid.
     */
    protected long getElementId(final String uuid) throws SQLException {
        // Both statement and result set are closed before the exception below is thrown.
        try (PreparedStatement stmt = conn.prepareStatement(FETCH_ELEMENT_ID)) {
            stmt.setString(1, uuid);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        // A uuid with no XMELMT row is reported as ImportNotPossibleException instead of a
        // placeholder id.
        throw new ImportNotPossibleException("Element " + uuid + " does not exist", null);
    }

    /**
     * Adds the pickers of the current model configuration to XMEXPIMPPICKER, the pickers the
     * merge works with. For each domain the line of the nearest configuration counts: the current
     * one first, then its bases. With withModelConfiguration the id of the configuration itself is
     * added too, through which the merge finds its writable lines.
     */
    protected void persistPickerIds(final boolean withModelConfiguration) throws SQLException {
        final long configId = CallerContext.getModelConfigurationId();
        // Key null stands for the pickers without a domain.
        final Map<Long, Long> pickerPerDomain = new HashMap<>();
        // visited keeps a configuration reached through several paths, or through a cycle of base
        // relations, from being read twice or looping forever.
        final Set<Long> visited = new HashSet<>();
        final Deque<Long> configs = new ArrayDeque<>();
        configs.add(configId);
        try (PreparedStatement lines = conn.prepareStatement(FETCH_CONFIG_PICKERS);
                PreparedStatement bases = conn.prepareStatement(FETCH_CONFIG_BASES)) {
            while (!configs.isEmpty()) {
                // poll takes from the front while bases go to the back, so the walk is
                // breadth-first: the current configuration, then its direct bases, then theirs.
                final Long config = configs.poll();
                if (!visited.add(config)) {
                    continue;
                }
                lines.setLong(1, config);
                try (ResultSet rs = lines.executeQuery()) {
                    while (rs.next()) {
                        final long pickerId = rs.getLong(1);
                        final long domainId = rs.getLong(2);
                        // wasNull refers to the domain column just read by getLong(2) and maps a
                        // null domain to key null. putIfAbsent keeps the first picker found:
                        // configuration 10 with picker 100 for domain 5 beats its base 7 with
                        // picker 70 for the same domain.
                        pickerPerDomain.putIfAbsent(rs.wasNull() ? null : domainId, pickerId);
                    }
                }
                bases.setLong(1, config);
                try (ResultSet rs = bases.executeQuery()) {
                    while (rs.next()) {
                        configs.add(rs.getLong(1));
                    }
                }
            }
        }
        // At most one picker per domain remains, plus at most one for the null key.
        final List<Long> pickerIds = new ArrayList<>(pickerPerDomain.values());
        if (withModelConfiguration) {
            // The configuration id goes into the same pickerid column as the pickers.
            pickerIds.add(configId);
        }
        persistPickerIds(pickerIds);
    }

    /**
     * Adds the pickers to XMEXPIMPPICKER, leaving out those it holds already.
     */
    protected void persistPickerIds(final Collection<Long> pickerIds) throws SQLException {
        // Seeded with the table's rows; add returning false then filters both those and duplicates
        // within pickerIds. For example, [3, 3, 5] with 5 present inserts 3 once.
        final Set<Long> present = new HashSet<>();
        try (PreparedStatement select = conn.prepareStatement(FETCH_EXPIMP_PICKERS);
                ResultSet rs = select.executeQuery()) {
            while (rs.next()) {
                present.add(rs.getLong(1));
            }
        }
        try (PreparedStatement insert = conn.prepareStatement(INSERT_EXPIMP_PICKER)) {
            int batched = 0;
            for (final Long pickerId : pickerIds) {
                if (present.add(pickerId)) {
                    insert.setLong(1, pickerId);
                    // Batcher gets the running batch count and a limit of 100, and returns the
                    // count to carry on with.
                    batched = Batcher.addBatchAndExecute(batched, 100, insert);
                }
            }
            // Handles what is still batched after the loop.
            Batcher.executeBatch(batched, 0, insert);
        }
        // Runs even when nothing was inserted.
        TemporaryTables.publishTemporaryTableData(conn.getStatement());
    }

    /**
     * Runs a class-path script that holds one statement per line. Blank lines and lines starting
     * with "--" are skipped, and a trailing ";" is dropped. With ignoreErrors a failing statement
     * is logged and the script goes on; that suits Oracle only, since a failed statement aborts the
     * transaction on PostgreSQL.
     */
    protected void executeScriptLineByLine(final String resourcePath, final boolean ignoreErrors)
            throws SQLException, IOException {
        // A path starting with "/" is resolved from the class path root; any other path is
        // resolved relative to this class's package.
        final InputStream in = ExportImportBase.class.getResourceAsStream(resourcePath);
        if (in == null) {
            throw new FileNotFoundException("Script " + resourcePath + " is not on the class path");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            final Statement stmt = conn.getStatement();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line must hold one complete statement. The ";" is stripped before the blank
                // and comment checks, so a line holding only ";" is skipped too.
                String sql = line.trim();
                if (sql.endsWith(";")) {
                    sql = sql.substring(0, sql.length() - 1).trim();
                }
                if (sql.isEmpty() || sql.startsWith("--")) {
                    continue;
                }
                try {
                    stmt.execute(sql);
                } catch (final SQLException e) {
                    if (!ignoreErrors) {
                        // The new exception names the script and the statement, and keeps the
                        // SQLState and the cause.
                        throw new SQLException(resourcePath + ": " + sql + ": " + e.getMessage(), e.getSQLState(), e);
                    }
                    // Logged only at debug level; the next line then runs.
                    logger.debug(logCode, "%s: ignored failure of %s: %s", resourcePath, sql, e.getMessage());
                }
            }
        }
    }
}
