/*
 * Starts the embedded EJB container once, resets the database before each test and starts a
 * session, builds export ZIPs from the demo files, calls ImportModelAPI and reads results back
 * through plain JDBC. A test calls resetDatabaseAndStartSession first, because that call also
 * creates the container that importModel and useConfiguration use. The test then edits a copy from
 * demo or demoWith, imports it with options and a Monitor, and checks the result with rows, value,
 * count, picked or versions. Every query opens its own connection, so it sees only what the import
 * committed.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ImportModelAPILocal;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.DbSettings;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.embeddable.EJBContainer;

/**
 * Runs imports the way the program does: ImportModelAPI in the embedded container (one per JVM), on
 * the database of the settings, reset to the rows of the schema script before each test.
 */
public final class ImportTestSupport {

    /** The entries of the README's example export, in the order the loader needs. */
    static final List<String> DEMO_ENTRIES = List.of("Properties", "ElementIds.csv", "Relations.csv", "BlobIds.csv",
            "XmElmtVersion.csv", "XmElmtPackage.csv", "XmElmtInterface.csv", "XmElmtOperation.csv",
            "XmElmtAttribute.csv", "XmElmtEnum.csv", "XmElmtLiteral.csv", "XmElmtAttachment.csv", "zip_lob_8000001",
            "ModelDomain.xml");

    /**
     * Both fields stay null until the first reset, so resetDatabaseAndStartSession must run before
     * importModel or useConfiguration.
     */
    private static EJBContainer container;
    private static ImportModelAPILocal api;

    private ImportTestSupport() {
    }

    /**
     * Empties every table, inserts the rows of the schema script again and starts a session of the
     * settings' user in the configuration 'Default'.
     *
     * @return the session id
     */
    public static synchronized String resetDatabaseAndStartSession() throws Exception {
        // synchronized, so tests running in parallel create the container only once.
        if (container == null) {
            final Map<String, Object> props = new HashMap<>();
            // Deploys the compiled classes in target/classes, so the main code must be built
            // first.
            props.put(EJBContainer.MODULES, new File("target/classes"));
            container = EJBContainer.createEJBContainer(props);
            api = (ImportModelAPILocal) container.getContext()
                    .lookup("java:global/exam/ImportModelAPI!" + ImportModelAPILocal.class.getName());
        }
        final String script;
        // The script must be on the test class path; only its INSERT statements are run, to put
        // the seed rows back.
        try (InputStream in = ImportTestSupport.class.getResourceAsStream("/createSchemaPostgreSQL.sql")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection c = connect(); Statement stmt = c.createStatement()) {
            final List<String> tables = new ArrayList<>();
            // Lists the tables of the schema that connect() sets as search path.
            try (ResultSet rs = stmt.executeQuery("select tablename from pg_tables where schemaname=current_schema()")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            // One truncate covers all tables at once, so foreign keys between them do not stop it.
            stmt.execute("truncate " + String.join(",", tables));
            // Statements are split at a semicolon that ends a line. Comment lines are removed
            // first, so an INSERT preceded by a comment still starts with INSERT. The match is
            // case-sensitive, so only upper-case INSERTs run.
            for (final String sql : script.split(";\n")) {
                final String withoutComments = sql.replaceAll("(?m)^--.*$", "").trim();
                if (withoutComments.startsWith("INSERT")) {
                    stmt.execute(withoutComments);
                }
            }
        }
        // The returned id is the one each importModel call takes.
        return ImportModelMain.startSession(container.getContext());
    }

    /** Makes the configuration the session's current one, with its pickers as the database holds them now. */
    static void useConfiguration(final long configId) throws Exception {
        final ExamEntityManagerProvider provider = ExamEntityManagerProvider
                .getInstance(CallerContext.getSessionIdWithModel());
        // The entity manager of the session's model is opened for the call and closed in finally,
        // even when setting the configuration fails.
        provider.createCurrentEntityManager();
        try {
            CallerContextExtended.setCurrentModelConfigurationByID(configId,
                    (IVersionConfigAPI) container.getContext().lookup("java:global/exam/VersionConfigAPILocal"),
                    (IModelAPI) container.getContext().lookup("java:global/exam/ModelAPILocal"));
        } finally {
            provider.closeCurrentEntityManager(true);
        }
    }

    public static Connection connect() throws SQLException {
        // Each call opens a new connection, which the caller closes.
        final Connection c = DriverManager.getConnection(DbSettings.get(DbSettings.URL), DbSettings.get(DbSettings.USER),
                DbSettings.get(DbSettings.PASSWORD));
        // Sets the schema so that the unqualified table names of every query resolve to it.
        c.createStatement().execute("set search_path to " + DbSettings.get(DbSettings.SCHEMA));
        return c;
    }

    /** The README's example export as entry name to content, in loader order. */
    public static Map<String, String> demo() throws IOException {
        // A LinkedHashMap keeps the order of DEMO_ENTRIES, which zip writes into the archive; the
        // paths are relative to the working directory.
        final Map<String, String> entries = new LinkedHashMap<>();
        for (final String name : DEMO_ENTRIES) {
            entries.put(name, Files.readString(Path.of("examples/demo", name)));
        }
        return entries;
    }

    /** Replaces a text that the entry must hold, so that an edit of a test cannot miss silently. */
    static void edit(final Map<String, String> entries, final String name, final String from, final String to) {
        // The entry must exist. replace then changes every occurrence, not only the first one as
        // demoWith does.
        final String text = entries.get(name);
        if (!text.contains(from)) {
            throw new IllegalArgumentException(name + " does not hold " + from);
        }
        entries.put(name, text.replace(from, to));
    }

    /**
     * The README's example export with texts replaced.
     *
     * @param nameFromTo triples of entry name, text in it and its replacement (of its first occurrence)
     */
    static Map<String, String> demoWith(final String... nameFromTo) throws IOException {
        final Map<String, String> entries = demo();
        // Steps through the arguments three at a time; a count that is not a multiple of three
        // ends in an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameFromTo.length; i += 3) {
            final String text = entries.get(nameFromTo[i]);
            final int at = text.indexOf(nameFromTo[i + 1]);
            if (at < 0) {
                throw new IllegalArgumentException(nameFromTo[i] + " lacks " + nameFromTo[i + 1]);
            }
            // Splices the replacement in: for example, ";Readme;" in XmElmtVersion.csv becomes
            // ";ReadmeToo;", and the rest of the text stays.
            entries.put(nameFromTo[i], text.substring(0, at) + nameFromTo[i + 2]
                    + text.substring(at + nameFromTo[i + 1].length()));
        }
        return entries;
    }

    /** Writes the entries, in their order, into a new ZIP file. */
    static File zip(final Map<String, String> entries) throws IOException {
        // A fresh temporary file per call, deleted when the JVM exits.
        final File file = File.createTempFile("export", ".zip");
        file.deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (final Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                // The contents are written as UTF-8, the charset in which Files.readString read
                // them in demo.
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }

    public static void importModel(final String sessionId, final Map<String, String> entries,
            final ImportOptions options, final IJobProgressMonitor monitor) throws IOException {
        importModel(sessionId, zip(entries), options, monitor);
    }

    public static void importModel(final String sessionId, final File file, final ImportOptions options,
            final IJobProgressMonitor monitor) {
        api.importModel(sessionId, file, options, monitor);
    }

    public static ImportOptions options(final boolean importInLatest, final boolean mayDelete) {
        final ImportOptions options = new ImportOptions();
        options.setImportInLatest(importInLatest);
        options.setMayDelete(mayDelete);
        return options;
    }

    public static Object value(final String sql, final Object... params) throws SQLException {
        final List<List<Object>> rows = rows(sql, params);
        // Returns null when the query returns no row; otherwise the first column of the first row.
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    public static long count(final String sql, final Object... params) throws SQLException {
        // The query is wrapped as a subquery, so any select can be counted; PostgreSQL returns
        // count(*) as a bigint, which is read through Number.
        return ((Number) value("select count(*) from (" + sql + ") q", params)).longValue();
    }

    /**
     * Binds params in order to the ? markers and returns every row as a list of column values,
     * typed as the JDBC driver reports them. An int column gives Integer and a bigint gives Long,
     * hence 1 or 1L in the tests. executeQuery needs a result set, so updates and inserts are
     * written with returning.
     */
    public static List<List<Object>> rows(final String sql, final Object... params) throws SQLException {
        try (Connection c = connect(); PreparedStatement stmt = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            final List<List<Object>> rows = new ArrayList<>();
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    final List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** Per productive table (not the import tables), a digest of all its rows. */
    static Map<String, String> modelState() throws SQLException {
        // Sorted by table name so that two states compare entry by entry; import tables are left
        // out.
        final Map<String, String> state = new TreeMap<>();
        for (final List<Object> table : rows("select tablename from pg_tables where schemaname=current_schema()"
                + " and tablename not like 'xmimport%' and tablename<>'xmexpimppicker'")) {
            // Aggregating the rows' text in sorted order makes the digest independent of physical
            // row order; an empty table gives null.
            state.put((String) table.get(0), (String) value("select md5(string_agg(t::text, ',' order by t::text)) from "
                    + table.get(0) + " t"));
        }
        return state;
    }

    /** What the pickers of the kind pick: (element uuid, branchid, versionid), in order. */
    static List<List<Object>> picked(final String pickerKind) throws SQLException {
        // One row for each pick of any picker of that kind.
        return rows("select e.uuid, r.branchid, r.versionid from xmversionrelpicker2element r join xmversionpicker p"
                + " on p.id=r.pickerid join xmelmt e on e.id=r.elementid where p.pickerkind=? order by 1, 2, 3", pickerKind);
    }

    /** The versions (elementid, branchid, versionid) of all elements, in order. */
    static List<List<Object>> versions() throws SQLException {
        return rows("select elementid, branchid, versionid from xmelmtversion order by 1, 2, 3");
    }

    /** A monitor that agrees to the enquiries it is given and refuses every other one. */
    public static final class Monitor extends NullProgressMonitor {

        /**
         * Enquiry ids, in the order they were asked.
         */
        final List<String> asked = new ArrayList<>();
        /** The arguments of each enquiry asked. */
        final Map<String, List<String>> enquiryArgs = new HashMap<>();
        private final Set<String> agreed;
        /**
         * A test sets this to make isCanceled report a cancel.
         */
        boolean canceled;

        public Monitor(final String... agreed) {
            // Set.of rejects duplicate ids.
            this.agreed = Set.of(agreed);
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void askUser(final String enquiryId, final String[] args) {
            asked.add(enquiryId);
            // A second enquiry with the same id replaces the arguments recorded.
            enquiryArgs.put(enquiryId, List.of(args));
            if (!agreed.contains(enquiryId)) {
                // A refusal is signalled by throwing JobCanceledException out of askUser.
                throw new JobCanceledException("model import");
            }
        }
    }
}
