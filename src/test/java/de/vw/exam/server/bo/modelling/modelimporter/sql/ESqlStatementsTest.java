package de.vw.exam.server.bo.modelling.modelimporter.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The SQL texts of the ESql* enums and of the CSV inserts of ImportFile. */
class ESqlStatementsTest {

    private static final List<Class<? extends IDbSqlLogging>> ENUMS = List.of(ESql1TmpLoader.class, ESql2Merge.class,
            ESql2MergeOrdinals.class, ESql3Importability.class, ESql4Refactor.class, ESqlAddOrUpdateData.class,
            ESqlChangedFeatures.class, ESqlSignaturesAll.class, ESqlSignaturesWrite.class);

    @Test
    void getGivesTheKindsTextTheGenericTextOrEmpty() {
        // one text per kind
        assertTrue(ESql1TmpLoader.FETCH_ELEMENTIDS.get(DatabaseKind.POSTGRESQL).endsWith("collate \"C\""));
        assertTrue(ESql1TmpLoader.FETCH_ELEMENTIDS.get(DatabaseKind.ORACLE).contains("nlssort"));
        // one generic text for both
        final String generic = ESql2MergeOrdinals.WRITE_ORDINALS_LITERAL.get(DatabaseKind.POSTGRESQL);
        assertEquals("update XMIMPORTLITERAL di set ordinal=? where di.elementid=?", generic);
        assertEquals(generic, ESql2MergeOrdinals.WRITE_ORDINALS_LITERAL.get(DatabaseKind.ORACLE));
        // no text: empty, so that DBWorker.go skips it
        assertEquals("", ESqlChangedFeatures.DIFF_PLACEHOLDER.get(DatabaseKind.POSTGRESQL));
        assertEquals("", ESqlChangedFeatures.DIFF_PLACEHOLDER.get(DatabaseKind.ORACLE));
    }

    /**
     * The server parses each text (PgJDBC only prepares on the server when asked for the parameter
     * types). Parameters are sent untyped; a text the server cannot type that way is tried again
     * with numbers, as the program binds them. The CSV inserts get the types the loader binds.
     */
    @Test
    void everyPostgreSqlTextPreparesAgainstTheSchema() throws Exception {
        final List<String> failures = new ArrayList<>();
        int checked = 0;
        try (Connection c = ImportTestSupport.connect()) {
            createImportTables(c);
            for (final Class<? extends IDbSqlLogging> type : ENUMS) {
                for (final IDbSqlLogging statement : type.getEnumConstants()) {
                    final String sql = statement.get(DatabaseKind.POSTGRESQL);
                    if (!sql.isEmpty()) {
                        checked++;
                        prepare(c, type.getSimpleName() + "." + statement, sql, failures);
                    }
                }
            }
            for (final ImportFile file : ImportFile.values()) {
                final String sql = file.getInsertFromFileSQL();
                if (sql == null || file == ImportFile.SEQUENCEDIAGRAM) { // its rows are all dropped
                    continue;
                }
                checked++;
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    int i = 0;
                    for (final Col col : file.getImportFileColumns()) {
                        if (!col.isObsolete()) {
                            ps.setNull(++i, col.sqlImportType(DatabaseKind.POSTGRESQL));
                        }
                    }
                    assertEquals(i, ps.getParameterMetaData().getParameterCount(), sql);
                } catch (final SQLException e) {
                    failures.add(file + ": " + e.getMessage());
                }
            }
        }
        assertEquals(List.of(), failures);
        assertTrue(checked > 330, "checked " + checked);
    }

    private static void prepare(final Connection c, final String name, final String sql, final List<String> failures) {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.getParameterMetaData();
        } catch (final SQLException untyped) {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 1; i <= sql.chars().filter(ch -> ch == '?').count(); i++) {
                    ps.setLong(i, 0);
                }
                ps.getParameterMetaData();
            } catch (final SQLException e) {
                failures.add(name + ": " + untyped.getMessage());
            }
        }
    }

    /** Runs the script line by line, as ModelImporter does. */
    private static void createImportTables(final Connection c) throws Exception {
        final String script;
        try (InputStream in = ESqlStatementsTest.class.getResourceAsStream("/createImportTablesPostgreSQL.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Statement stmt = c.createStatement()) {
            for (final String line : script.split("\n")) {
                final String sql = line.trim().replaceAll(";$", "");
                if (!sql.isEmpty() && !sql.startsWith("--")) {
                    stmt.execute(sql);
                }
            }
        }
    }
}
