/*
 * Checks which pickers a re-import of the demo's domain may write. Without importInLatest the
 * current configuration decides, and a refused import throws ImportNotPossibleException and writes
 * nothing. Each case starts from a reset database with the demo imported once. It then re-imports
 * a copy with the attachment Readme renamed and finds the new version among the 'W' picks.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A re-import goes through the pickers of the current configuration, or with importInLatest through the
 * latest ('W') pickers of the branches named 'Main' and the non-versioned picker.
 */
class ImportPickersTest {

    static final String DOMAIN = "6f1c2a10-0001-4c6e-9a55-2b7d1e000001";
    static final String README = "6f1c2a10-0010-4c6e-9a55-2b7d1e000010";

    /** The demo with the attachment renamed, with or without its ModelDomain.xml. */
    static Map<String, String> renamed(final boolean withModelDomain) throws Exception {
        // The semicolons around the name make the text match the name field only.
        final Map<String, String> entries = demoWith("XmElmtVersion.csv", ";Readme;", ";ReadmeToo;");
        if (!withModelDomain) {
            entries.remove("ModelDomain.xml");
        }
        return entries;
    }

    @Test
    void reimportOfADomainTheConfigurationLacksIsRefusedButGoesThroughInLatest() throws Exception {
        final String session = resetDatabaseAndStartSession();
        importModel(session, demo(), options(false, false), new Monitor());
        final Object domainId = value("select id from xmelmt where uuid=?", DOMAIN);
        final List<List<Object>> before = versions();

        final ImportNotPossibleException e = assertThrows(ImportNotPossibleException.class,
                () -> importModel(session, renamed(true), options(false, false), new Monitor()));
        // The message names the configuration and the domain's export id 9000001 together with its
        // database id.
        assertEquals("Current ModelConfiguration \"Default\" (I3) does not contain ModelDomain 9000001(I" + domainId + ")",
                e.getMessage());
        // The refused import leaves every version row as it was.
        assertEquals(before, versions());

        importModel(session, renamed(true), options(true, false), new Monitor());
        // The renamed Readme is now picked at branch 2 in a new version 2.
        assertTrue(picked("W").contains(List.of(README, 2, 2)), picked("W").toString());
        // Readme is the only element changed, so the one row of version 2 is its own.
        assertEquals("ReadmeToo", value("select thename from xmelmtversion where versionid=2"));
    }

    /**
     * Without importInLatest only a writable line of the current configuration to the domain's 'W' picker lets the
     * domain's elements be written, on whatever branch; importInLatest ignores the lines and wants a 'Main' branch.
     */
    @Test
    void theConfigurationsWritableLineDecidesUnlessInLatest() throws Exception {
        // Gives configuration 3 a line to every 'W' picker, writable or not; "returning 1" turns
        // the insert into a query that rows can execute.
        final String addLine = "insert into xmversionconfigline(configid,localid,pickerid,iswritable)"
                + " select 3, 1, id, ? from xmversionpicker where pickerkind='W' returning 1";
        record Case(boolean lineWritable, boolean otherBranchName, boolean latest, boolean goesThrough) {
        }
        // A non-writable line is refused, and a writable line goes through even on a branch
        // renamed to 'Dev'. importInLatest on that branch is refused, because no branch is named
        // 'Main'.
        for (final Case c : List.of(new Case(false, false, false, false), new Case(true, true, false, true),
                new Case(true, true, true, false))) {
            final String session = resetDatabaseAndStartSession();
            importModel(session, demo(), options(false, false), new Monitor());
            rows(addLine, c.lineWritable());
            if (c.otherBranchName()) {
                rows("update xmversionbranch set thename='Dev' where id=2 returning 1");
            }
            // Called after the line and the rename, so the session's configuration sees the
            // pickers as they are now.
            useConfiguration(3);
            if (c.goesThrough()) {
                importModel(session, renamed(false), options(c.latest(), false), new Monitor());
                assertTrue(picked("W").contains(List.of(README, 2, 2)), c.toString());
            } else {
                final ImportNotPossibleException e = assertThrows(ImportNotPossibleException.class,
                        () -> importModel(session, renamed(false), options(c.latest(), false), new Monitor()), c.toString());
                final Object domainId = value("select id from xmelmt where uuid=?", DOMAIN);
                // (?s) lets .* span the lines of the message, which names Readme's id 9000010 and
                // the domain's database id; \w* accepts any name before that id.
                assertTrue(e.getMessage().matches("(?s)ModelDomain not writeable\n.*  9000010\\(I\\d+\\) in \\w*\\(I"
                        + domainId + "\\).*"), c + e.getMessage());
            }
        }
    }
}
