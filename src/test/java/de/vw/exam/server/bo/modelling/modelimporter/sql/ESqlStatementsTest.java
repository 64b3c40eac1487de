/*
 * Prepares every PostgreSQL text of the import's ESql enums, and every CSV insert of ImportFile,
 * against the import tables on one session connection. Failures are collected so that a single run
 * reports all of them. The import tables are first created by running the PostgreSQL script
 * through an anonymous ExportImportBase. Each text is then prepared inside its own savepoint of
 * the same transaction. prepare tries an untyped prepare first and retries with long parameters,
 * while the ImportFile loop binds each column's import type.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelimporter.ImportLogCode;
import de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportImportBase;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The SQL texts of the ESql* enums and of the CSV inserts of ImportFile. */
class ESqlStatementsTest {

    /**
     * Each constant of these enums yields one SQL text per DatabaseKind, and an empty text means
     * that kind has no statement.
     */
    private static final List<Class<? extends IDbSqlLogging>> ENUMS = List.of(ESql1TmpLoader.class, ESql2Merge.class,
            ESql2MergeOrdinals.class, ESql3Importability.class, ESql4Refactor.class, ESqlAddOrUpdateData.class,
            ESqlChangedFeatures.class, ESqlSignaturesAll.class, ESqlSignaturesWrite.class);

    /**
     * Every text that Oracle has, PostgreSQL has too, and the server parses it (PgJDBC only prepares
     * on the server when asked for the parameter types) on the import tables as the import makes them.
     * Parameters are sent untyped; a text the server cannot type that way is tried again with numbers,
     * as the program binds them. The CSV inserts get the types the loader binds.
     */
    @Test
    void everyPostgreSqlTextPreparesAgainstTheSchema() throws Exception {
        final String session = ImportTestSupport.resetDatabaseAndStartSession();
        final ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(session);
        // An entity manager must be current before ConnectionWrapper can wrap it.
        provider.createCurrentEntityManager();
        try {
            final ConnectionWrapper c = new ConnectionWrapper(provider.getCurrentEntityManager());
            // The instance initializer of the anonymous subclass runs the script during
            // construction, and the object itself is not kept.
            new ExportImportBase(NullProgressMonitor.INSTANCE, c, DatabaseKind.POSTGRESQL,
                    ExamLogger.getLogger(ESqlStatementsTest.class), ImportLogCode.DBG) {
                {
                    executeScriptLineByLine("/createImportTablesPostgreSQL.sql", false);
                }
            };
            // the import's transaction: each text is tried in a savepoint, so that a failure aborts no other
            final Connection jdbc = c.getStatement().getConnection();
            final List<String> failures = new ArrayList<>();
            int oracleTexts = 0;
            int checked = 0;
            for (final Class<? extends IDbSqlLogging> type : ENUMS) {
                for (final IDbSqlLogging statement : type.getEnumConstants()) {
                    final String sql = statement.get(DatabaseKind.POSTGRESQL);
                    // Counts the non-empty Oracle texts so the number of PostgreSQL texts can be
                    // compared with it.
                    oracleTexts += statement.get(DatabaseKind.ORACLE).isEmpty() ? 0 : 1;
                    if (!sql.isEmpty()) {
                        checked++;
                        prepare(jdbc, type.getSimpleName() + "." + statement, sql, failures);
                    }
                }
            }
            // A constant with an Oracle text but an empty PostgreSQL text would leave checked
            // lower than oracleTexts.
            assertEquals(oracleTexts, checked);
            for (final ImportFile file : ImportFile.values()) {
                final String sql = file.getInsertFromFileSQL();
                if (sql == null || file == ImportFile.SEQUENCEDIAGRAM) { // its rows are all dropped
                    continue;
                }
                // Each file gets its own savepoint. Without the rollback after a failure,
                // PostgreSQL would refuse every later statement in the aborted transaction.
                final Savepoint savepoint = jdbc.setSavepoint();
                try (PreparedStatement ps = jdbc.prepareStatement(sql)) {
                    int i = 0;
                    for (final Col col : file.getImportFileColumns()) {
                        if (!col.isObsolete()) {
                            // Obsolete columns get no parameter, so i counts only the columns that
                            // are bound.
                            ps.setNull(++i, col.sqlImportType(DatabaseKind.POSTGRESQL));
                        }
                    }
                    // A placeholder count that differs from the bound columns fails at once with
                    // the SQL as message; it is an assertion, not an SQLException, so it is not
                    // collected.
                    assertEquals(i, ps.getParameterMetaData().getParameterCount(), sql);
                } catch (final SQLException e) {
                    jdbc.rollback(savepoint);
                    failures.add(file + ": " + e.getMessage());
                }
            }
            // All collected failures are compared at once, so a single run lists every text that
            // failed.
            assertEquals(List.of(), failures);
        } finally {
            provider.closeCurrentEntityManager(false);
        }
    }

    /**
     * Tries the text untyped first. If the server cannot infer the parameter types, it retries
     * with every '?' bound as long 0. A text that fails both ways is recorded with the error from
     * the untyped attempt.
     */
    private static void prepare(final Connection c, final String name, final String sql, final List<String> failures)
            throws SQLException {
        final Savepoint savepoint = c.setSavepoint();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.getParameterMetaData();
        } catch (final SQLException untyped) {
            // Restores a usable transaction before the second attempt.
            c.rollback(savepoint);
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 1; i <= sql.chars().filter(ch -> ch == '?').count(); i++) {
                    ps.setLong(i, 0);
                }
                ps.getParameterMetaData();
            } catch (final SQLException e) {
                // Rolls back again, so that the next text starts in a usable transaction.
                c.rollback(savepoint);
                failures.add(name + ": " + untyped.getMessage());
            }
        }
    }
}
