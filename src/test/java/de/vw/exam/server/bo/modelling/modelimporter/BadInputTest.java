/*
 * Drives model imports with broken input and checks that each one is refused with
 * ImportNotPossibleException and that the model is left unchanged. The cases are built by text
 * edits of the demo export: a case names an entry, a piece of text and its replacement, followed
 * by the expected message lines. assertRefused captures the model state before the import, matches
 * the message as a pattern and compares the state afterwards. The tests cover the file loader, the
 * consistency checker, a second import over an existing model, write rights, soft locks and
 * cancellation.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Bad input is refused with ImportNotPossibleException naming the bad items, and the model stays as it was. */
class BadInputTest {

    /**
     * The name of the mandatory entry holding the version rows, which most cases edit.
     */
    private static final String VERSION = "XmElmtVersion.csv";

    /**
     * Imports the file and expects a refusal.
     *
     * @param lines the message's first line, then one line for each of its details in order, with # for any
     *            database id
     */
    private static void assertRefused(final String session, final File file, final ImportOptions options,
            final String... lines) throws Exception {
        // Snapshot of the model, taken before the import so a partial write would show up in the
        // final comparison.
        final Map<String, String> before = modelState();
        final String message = assertThrows(ImportNotPossibleException.class,
                () -> importModel(session, file, options, new Monitor())).getMessage();
        // The lines are joined with a newline and two spaces, and the joined text is quoted
        // literally. Each # then closes the quote, inserts \d+ and reopens the quote. So
        // "9000002(I#)" matches "9000002(I57)" whatever database id was assigned.
        assertTrue(message.matches(Pattern.quote(String.join("\n  ", lines)).replace("#", "\\E\\d+\\Q")), message);
        // A refused import must not leave any rows behind.
        assertEquals(before, modelState());
    }

    private static void assertRefused(final String session, final Map<String, String> entries, final String... lines)
            throws Exception {
        // Map-based variant: the entries are zipped into a file first.
        assertRefused(session, zip(entries), options(false, false), lines);
    }

    /** Each case: entry, text replaced (null: the entry added whole), its replacement, the message's lines. */
    @Test
    void loaderRefusesBadFiles() throws Exception {
        // Layout of each row: entry name, text to replace or null, replacement or whole entry
        // content, then the message lines.
        final String[][] cases = {
            // the version is checked at the entry after Properties
            {"Properties", "5000", "4711", "File Version is wrong, should be one of [1, 4060, 4080, 4090, 5000] but is",
                "4711"},
            {VERSION, ";Pumps;", ";Pump-s;", "Element name invalid", "Pump-s"},
            {VERSION, "IPump;0;x;0;0;3;", "IPump;0;x;0;0;3", "File cannot be parsed.", VERSION,
                "Row contains a wrong number of columns.", "lineNo=#, rowNo=#, columnNo=1",
                "[9000003, 80, 1, 9000002, IPump, 0, x, 0, 0, 3]"},
            {VERSION, "IPump;0;x;0;0;3;", "IPump;0;x;0;0;;", "ZIP file misses a value in column", VERSION,
                "CONFIDENTIALITY"},
            {"Extra.csv", null, "a\n", "Unknown file in ZIP", "Extra.csv"},
            {"XMELMTENUM.CSV", null, "elementid;pytype\n9000007;4\n", "Duplicate Filename in ZIP", "XMELMTENUM.CSV"},
            {"zip_lob_8000002", null, "x", "Blob in ZIP but not in BlobIds.csv", "8000002"},
            {"XmElmtAttachment.csv", "8000001", "8000002", "Attachment.ContentId refers missing Blob ID", "8000002"}};
        // A single session serves all cases, since every refusal leaves the model as it was.
        final String session = resetDatabaseAndStartSession();
        for (final String[] c : cases) {
            // demoWith makes the replacement. For a null text the unchanged demo is used and the
            // entry is added below.
            final Map<String, String> entries = c[1] == null ? demo() : demoWith(c[0], c[1], c[2]);
            if (c[1] == null) {
                entries.put(c[0], c[2]);
            }
            // The message lines start at index 3.
            assertRefused(session, entries, Arrays.copyOfRange(c, 3, c.length));
        }
        // Removing the version entry must be refused as a missing mandatory file.
        final Map<String, String> noVersions = demo();
        noVersions.remove(VERSION);
        assertRefused(session, noVersions, "ZIP File does not contain mandatory file", VERSION);
        final Map<String, String> idsLast = demo();
        // Removing the entry and putting it back moves ElementIds.csv behind Relations.csv,
        // provided the map keeps insertion order. That produces the wrong order the message names.
        idsLast.put("ElementIds.csv", idsLast.remove("ElementIds.csv"));
        assertRefused(session, idsLast, "ZIP file corrupt: [ElementIds.csv] has to occur before Relations.csv");
        // A plain text file with a .zip name checks that a file which is not a ZIP is refused
        // before anything else happens.
        final File notZip = File.createTempFile("export", ".zip");
        notZip.deleteOnExit();
        Files.writeString(notZip.toPath(), "Version=5000\n");
        assertRefused(session, notZip, options(false, false), "Not a ZIP file");
    }

    @Test
    void checkerRefusesInconsistentModel() throws Exception {
        // each case: file, text, its replacement, message, the items named
        final String[][] cases = {
            {VERSION, "1;9000001;Pumps", "1;9000004;Pumps", "Found cycles in parents", "9000002(I#)", "9000004(I#)"},
            {VERSION, "1;9000007;On", "1;9000002;On", "Found wrong parent", "ENUM_LITERAL 9000008(I#) under PACKAGE"},
            {"Relations.csv", "32;9000003", "32;9000007", "Found wrong relation",
                "illegal: INTERFACE_IMPLEMENTATION from 9000004(I#) to 9000007(I#) between IMPLEMENTATION and ENUM"},
            {"Relations.csv", "9000006;60", "9000003;30;9000003;1\n9000006;60", "Found relation cycles",
                "Cycle of INTERFACE_INHERITANCE includes 9000003(I#)"},
            {"XmElmtOperation.csv", "return rpm", "return {@link I9000007}", "Wrong Relations",
                "from,to [9000005(I#),9000007(I#)] only in IMPL"},
            {VERSION, ";PumpImpl;", ";IPump;", "Duplicate child name at parent", "9000002(I#)"},
            {VERSION, ";IPump;0;x;0", ";IPump;0;x;1", "Generic state invalid", "9000003(I#)"},
            {"XmElmtLiteral.csv", "2;0", "2;zero", "EnumLiteral value invalid", "9000009(I#)"},
            {"ElementIds.csv", "2b7d1e000020;8", "2b7d1e000020;999", "ElementKind", "9000020(I#) is a 999"},
        };
        // Each case starts from a fresh database and session.
        for (final String[] c : cases) {
            assertRefused(resetDatabaseAndStartSession(), demoWith(c[0], c[1], c[2]), Arrays.copyOfRange(c, 3, c.length));
        }
        // a detail row without a version row and a version row without its detail row
        assertRefused(resetDatabaseAndStartSession(), demoWith(
                "ElementIds.csv", "9000020;", "9000011;6f1c2a10-0011-4c6e-9a55-2b7d1e000011;2\n9000020;",
                "XmElmtPackage.csv", "9000002;", "9000011;;;\n9000002;", "XmElmtInterface.csv", "9000003;\n", ""),
                "Missing Rows", "9000003(I#) Version without INTERFACE-Detail",
                "9000011(I#) PACKAGE-Detail without Version");
        // with mayDelete, an element that the file only refers to (type 2) below an exported one
        assertRefused(resetDatabaseAndStartSession(), zip(demoWith(VERSION, "9000003;80;1;", "9000003;80;2;")),
                options(false, true), "Some Elements cannot be deleted by Import because they are referenced by the"
                        + " Import. Move them away to fix that.", "9000003(I#)");
    }

    /**
     * A second import, in latest, of the demo with a second package Sensors and a second domain Extra, refused in
     * its refactoring or check.
     */
    @Test
    void secondImportRefusesWhatWouldBreakTheModel() throws Exception {
        // Edits shared by every case: they add package Sensors (9000011) under 9000001 and domain
        // Extra (9000040) with a baseline. Both imports apply them, so the second import only
        // differs by the case's edits.
        final String[] first = {"ElementIds.csv", "9000020;", "9000011;6f1c2a10-0011-4c6e-9a55-2b7d1e000011;2\n"
                + "9000040;6f1c2a10-0040-4c6e-9a55-2b7d1e000040;3\n9000020;",
            VERSION, "9000003;80", "9000011;2;1;9000001;Sensors;0;x;0;0;3;\n9000003;80",
            VERSION, "9000002;", "9000040;3;1;9000000;Extra;0;x;0;0;3;\n9000002;",
            "XmElmtPackage.csv", "9000002;", "9000011;;;\n9000040;;;\n9000002;",
            "ModelDomain.xml", "</modelExport>", "<domain packageId=\"9000040\" parentHierarchy=\"9000000\">"
                    + "<baseline id=\"P\" name=\"Extra published\"/></domain></modelExport>"};
        // each case: message, then the edits of the second import
        final String[][] cases = {
            // Pumps and Sensors each other's parent
            {"Cannot move I# under I#: it is the element or lies below it", VERSION, "9000001;Pumps", "9000011;Pumps",
                VERSION, "9000001;Sensors", "9000002;Sensors"},
            // the class holding an operation implementation made an interface
            {"Cannot convert element I# to Interface: it contains [I#]", VERSION, "9000004;81;", "9000004;80;",
                "ElementIds.csv", "0004;81", "0004;80", "XmElmtInterface.csv", "9000003;\n", "9000003;\n9000004;\n"},
            {"Cannot switch ModelDomain\n  9000010(I#) from Demo(I#) to Extra(I#)", VERSION, "9000010;30;1;9000002;",
                "9000010;30;1;9000040;"},
        };
        // Each case gets a fresh database, imports the extended demo once and then re-imports it
        // with the case's edits appended. The message is c[0], and the edits start at index 1.
        for (final String[] c : cases) {
            final String session = resetDatabaseAndStartSession();
            importModel(session, demoWith(first), options(false, false), new Monitor());
            final String[] edits = Stream.concat(Arrays.stream(first), Arrays.stream(c).skip(1)).toArray(String[]::new);
            assertRefused(session, zip(demoWith(edits)), options(true, false), c[0]);
        }
    }

    @Test
    void refusesUserWithoutWriteRight() throws Exception {
        final String session = resetDatabaseAndStartSession();
        // Creates user 9 "reader" with the full name "Reader" and puts it in group 2. The expected
        // message uses the full name.
        try (Connection c = connect(); Statement stmt = c.createStatement()) {
            stmt.execute("insert into xmauthuserorgroup (id, kind, thename, fullname)"
                    + " values (9, 'U', 'reader', 'Reader')");
            stmt.execute("insert into xmauthreluser2group (userid, groupid) values (9, 2)");
        }
        // The import runs as this user, so the write-right check applies to "reader".
        CallerContext.setUserName("reader");
        // the root package 'Model' is exported too, so it is an existing parent and not a dead link
        assertRefused(session, demoWith(VERSION, "9000001;", "9000000;2;1;;Model;0;x;0;0;3;\n9000001;",
                "XmElmtPackage.csv", "9000001;", "9000000;;;\n9000001;"),
                "User Reader may not write these elements", "I2 Model");
    }

    @Test
    void refusesConvertingAParameterSetSoftLockedByAnotherUser() throws Exception {
        // Imports a parameter set Params (kind 120) under Pumps, then lets another user soft-lock
        // it on branch 1.
        final String session = resetDatabaseAndStartSession();
        final String uuid = "6f1c2a10-0011-4c6e-9a55-2b7d1e000011";
        final Map<String, String> file = demoWith("ElementIds.csv", "9000020;", "9000011;" + uuid + ";120\n9000020;",
                VERSION, "9000003;80", "9000011;120;1;9000002;Params;0;x;0;0;3;\n9000003;80");
        file.remove("ModelDomain.xml");
        file.put("XmElmtParameterSet.csv", "elementid;paramvalser\n9000011;\n");
        importModel(session, file, options(false, false), new Monitor());
        rows("insert into xmauthuserorgroup (id, kind, thename, fullname) values (?, ?, ?, ?) returning 1",
                9, "U", "other", "Other");
        rows("insert into xmsoftlock (elementid, branchid, userid) select id, ?, ? from xmelmt where uuid=? returning 1",
                1, 9, uuid);
        // the parameter set becomes a parameter class, which has no detail row
        file.remove("XmElmtParameterSet.csv");
        // Changing the kind from 120 to 123 in both entries converts the locked set. Together with
        // the removed detail entry, this conversion is what the lock has to block.
        edit(file, "ElementIds.csv", uuid + ";120", uuid + ";123");
        edit(file, VERSION, "9000011;120;", "9000011;123;");
        assertRefused(session, file, "no softlock allowed", "Model/Demo/Pumps/Params (locked by Other)");
    }

    @Test
    void canceledJobStops() throws Exception {
        // A monitor that is already cancelled stops the import with JobCanceledException, and
        // nothing is written.
        final String session = resetDatabaseAndStartSession();
        final Map<String, String> before = modelState();
        final Monitor monitor = new Monitor();
        monitor.canceled = true;
        assertThrows(JobCanceledException.class, () -> importModel(session, demo(), options(false, false), monitor));
        assertEquals(before, modelState());
    }
}
