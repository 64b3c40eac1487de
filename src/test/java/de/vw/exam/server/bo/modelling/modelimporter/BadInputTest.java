package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Bad input is refused with ImportNotPossibleException naming the bad items, and the model stays as it was. */
class BadInputTest {

    /**
     * Imports the entries and expects a refusal.
     *
     * @param message the start of the message, with # for any database id
     * @param details one for each detail of the refusal in order, with # for any database id
     */
    private static void assertRefused(final String session, final Map<String, String> entries, final String message,
            final String... details) throws Exception {
        final Map<String, String> before = modelState();
        final ImportNotPossibleException e = assertThrows(ImportNotPossibleException.class,
                () -> importModel(session, entries, options(false, false), new Monitor()));
        assertTrue(e.getMessage().matches(Pattern.quote(message).replace("#", "\\E\\d+\\Q") + "(?s).*"), e.getMessage());
        assertEquals(details.length, e.getDetails().size(), e.getMessage());
        for (int i = 0; i < details.length; i++) {
            final String detail = Pattern.quote(details[i]).replace("#", "\\E\\d+\\Q");
            assertTrue(e.getDetails().get(i).matches(detail), e.getMessage());
        }
        assertEquals(before, modelState());
    }

    @Test
    void loaderRefusesBadFiles() throws Exception {
        final String session = resetDatabaseAndStartSession();
        // the version is checked at the entry after Properties
        assertRefused(session, demoWith("Properties", "5000", "4711"), "File Version is wrong", "4711");
        final Map<String, String> noVersions = demo();
        noVersions.remove("XmElmtVersion.csv");
        assertRefused(session, noVersions, "ZIP File does not contain mandatory file", "XmElmtVersion.csv");
        assertRefused(session, demoWith("XmElmtVersion.csv", ";Pumps;", ";Pump-s;"), "Element name invalid", "Pump-s");
    }

    @Test
    void checkerRefusesInconsistentModel() throws Exception {
        // each case: file, text, its replacement, message, the items named
        final String[][] cases = {
            {"XmElmtVersion.csv", "1;9000001;Pumps", "1;9000004;Pumps", "Found cycles in parents", "9000002(I#)",
                "9000004(I#)"},
            {"XmElmtVersion.csv", "1;9000007;On", "1;9000002;On", "Found wrong parent",
                "ENUM_LITERAL 9000008(I#) under PACKAGE"},
            {"Relations.csv", "32;9000003", "32;9000007", "Found wrong relation",
                "illegal: INTERFACE_IMPLEMENTATION from 9000004(I#) to 9000007(I#) between IMPLEMENTATION and ENUM"},
            {"XmElmtOperation.csv", "return rpm", "return {@link I9000007}", "Wrong Relations",
                "from,to [9000005(I#),9000007(I#)] only in IMPL"},
            {"XmElmtVersion.csv", ";PumpImpl;", ";IPump;", "Duplicate child name at parent", "9000002(I#)"},
            {"XmElmtVersion.csv", ";IPump;0;x;0", ";IPump;0;x;1", "Generic state invalid", "9000003(I#)"},
            {"XmElmtLiteral.csv", "2;0", "2;zero", "EnumLiteral value invalid", "9000009(I#)"},
        };
        for (final String[] c : cases) {
            assertRefused(resetDatabaseAndStartSession(), demoWith(c[0], c[1], c[2]), c[3],
                    Arrays.copyOfRange(c, 4, c.length));
        }
        // a detail row without a version row and a version row without its detail row
        assertRefused(resetDatabaseAndStartSession(), demoWith(
                "ElementIds.csv", "9000020;", "9000011;6f1c2a10-0011-4c6e-9a55-2b7d1e000011;2\n9000020;",
                "XmElmtPackage.csv", "9000002;", "9000011;;;\n9000002;", "XmElmtInterface.csv", "9000003;\n", ""),
                "Missing Rows", "9000003(I#) Version without INTERFACE-Detail",
                "9000011(I#) PACKAGE-Detail without Version");
        // a second import whose refactoring is refused: a parent cycle (the demo with a second package
        // Sensors, and Pumps and Sensors made each other's parent), and a class holding an operation
        // implementation made an interface
        final String[] sensors = {"ElementIds.csv", "9000020;", "9000011;6f1c2a10-0011-4c6e-9a55-2b7d1e000011;2\n9000020;",
            "XmElmtVersion.csv", "9000003;80", "9000011;2;1;9000001;Sensors;0;x;0;0;3;\n9000003;80",
            "XmElmtPackage.csv", "9000002;", "9000011;;;\n9000002;"};
        final String[][] again = {
            {"Cannot move I# under I#: it is the element or lies below it", "XmElmtVersion.csv", "9000001;Pumps",
                "9000011;Pumps", "XmElmtVersion.csv", "9000001;Sensors", "9000002;Sensors"},
            {"Cannot convert element I# to Interface: it contains [I#]", "XmElmtVersion.csv", "9000004;81;",
                "9000004;80;", "ElementIds.csv", "0004;81", "0004;80", "XmElmtInterface.csv", "9000003;\n",
                "9000003;\n9000004;\n"},
        };
        for (final String[] c : again) {
            final String session = resetDatabaseAndStartSession();
            final Map<String, String> first = demoWith(sensors);
            first.remove("ModelDomain.xml");
            importModel(session, first, options(false, false), new Monitor());
            final String[] edits = Arrays.copyOf(sensors, sensors.length + c.length - 1);
            System.arraycopy(c, 1, edits, sensors.length, c.length - 1);
            final Map<String, String> second = demoWith(edits);
            second.remove("ModelDomain.xml");
            assertRefused(session, second, c[0]);
        }
    }

    @Test
    void refusesUserWithoutWriteRight() throws Exception {
        final String session = resetDatabaseAndStartSession();
        try (Connection c = connect(); Statement stmt = c.createStatement()) {
            stmt.execute("insert into xmauthuserorgroup (id, kind, thename, fullname)"
                    + " values (9, 'U', 'reader', 'Reader')");
            stmt.execute("insert into xmauthreluser2group (userid, groupid) values (9, 2)");
        }
        CallerContext.setUserName("reader");
        // the root package 'Model' is exported too, so it is an existing parent and not a dead link
        assertRefused(session, demoWith("XmElmtVersion.csv", "9000001;", "9000000;2;1;;Model;0;x;0;0;3;\n9000001;",
                "XmElmtPackage.csv", "9000001;", "9000000;;;\n9000001;"),
                "User Reader may not write these elements", "I2 Model");
    }

    @Test
    void canceledJobStops() throws Exception {
        final String session = resetDatabaseAndStartSession();
        final Map<String, String> before = modelState();
        final Monitor monitor = new Monitor();
        monitor.canceled = true;
        assertThrows(JobCanceledException.class, () -> importModel(session, demo(), options(false, false), monitor));
        assertEquals(List.of(), monitor.asked);
        assertEquals(before, modelState());
    }
}
