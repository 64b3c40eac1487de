/*
 * Imports the demo export into a freshly reset database and checks, through SQL on the version
 * pickers, how the import publishes the domain and how it creates baselines. Each test resets the
 * database and starts a session first, because the assertions count and compare rows across the
 * whole schema. Later imports in the same test reuse that session, so they run as re-imports on
 * the state the earlier ones left. The export entries and the query helpers (rows, value, count,
 * picked) come from ImportTestSupport and ImportPickersTest.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportPickersTest.DOMAIN;
import static de.vw.exam.server.bo.modelling.modelimporter.ImportPickersTest.README;
import static de.vw.exam.server.bo.modelling.modelimporter.ImportPickersTest.renamed;
import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The imported domains are published and their baselines created as ModelDomain.xml says. */
class PublishTest {

    /**
     * The UUID that withBaseline gives file id 9000021 in ElementIds.csv; the tests use it to find
     * the baseline element after the import.
     */
    static final String BASELINE = "6f1c2a10-0021-4c6e-9a55-2b7d1e000021";

    /** The demo whose domain and configuration use the baseline 9000021 instead of the letter 'P'. */
    static Map<String, String> withBaseline() throws Exception {
        // demoWith takes triples of file, old text and new text. The first triple swaps the 'P'
        // baseline tag for one with id 9000021 and a creation date, author and description. The
        // second points the configuration's baseline reference at 9000021. The third inserts an
        // ElementIds.csv row for 9000021 with this UUID and kind 9 ahead of the 9000020 row.
        return demoWith("ModelDomain.xml", "<baseline id=\"P\" name=\"Demo published\"/>", "<baseline id=\"9000021\""
                + " name=\"Demo 1.0\" creationDate=\"1700000000000\" author=\"Tester\"><description>First</description></baseline>",
                "ModelDomain.xml", "baseline=\"P\"", "baseline=\"9000021\"",
                "ElementIds.csv", "9000020;", "9000021;" + BASELINE + ";9\n9000020;");
    }

    @Test
    void importedDomainIsPublishedToItsPublishedPicker() throws Exception {
        final String session = resetDatabaseAndStartSession();
        importModel(session, demo(), options(false, false), new Monitor());
        // Exactly one published picker exists for the demo domain: it targets branch 2, and its
        // description marks it as published by the import.
        assertEquals(List.of(List.of(2, true)), rows("select p.targetbranchid, p.descrser like '%Published by Import%'"
                + " from xmversionpicker p join xmelmt d on d.id=p.domainid where p.pickerkind='P' and d.uuid=?", DOMAIN));
        // The first import publishes 10 picked versions, the same set that the working picker 'W'
        // holds.
        assertEquals(10, picked("P").size());
        assertEquals(picked("W"), picked("P"));

        importModel(session, renamed(true), options(true, false), new Monitor());
        // The re-import publishes again, so the README picked at 2, 2 joins the published picker,
        // and that picker still equals the working one.
        assertTrue(picked("P").contains(List.of(README, 2, 2)));
        assertEquals(picked("W"), picked("P"));
    }

    @Test
    void baselineGivenByIdPicksThePublishedVersions() throws Exception {
        final String session = resetDatabaseAndStartSession();
        importModel(session, withBaseline(), options(false, false), new Monitor());
        final Object domainId = value("select id from xmelmt where uuid=?", DOMAIN);
        // The baseline is a version picker of kind 'D' that shares its id with an element of kind
        // 9 in the demo domain. It takes the tag's name, author and creationDate (1700000000000)
        // as its name and last write data, and 'First' as its description.
        assertEquals(List.of(List.of(9, domainId, "Demo 1.0", "D", 1700000000000L, "Tester", 2, domainId, true)),
                rows("select e.elementkind::int, e.domainid, p.thename, p.pickerkind, p.lastwritedate, p.lastwriteby,"
                        + " p.targetbranchid, p.domainid, p.descrser like '%First%'"
                        + " from xmelmt e join xmversionpicker p on p.id=e.id where e.uuid=?", BASELINE));
        // A baseline holds exactly the versions that were published.
        assertEquals(picked("P"), picked("D"));
        // Because the configuration's baseline attribute now says 9000021, its line refers to the
        // baseline's picker.
        assertEquals(value("select id from xmelmt where uuid=?", BASELINE), value("select l.pickerid from xmversionconfigline l"
                + " join xmversionconfig c on c.id=l.configid where c.thename='Demo configuration'"));
    }

    /**
     * With versioning active a baseline is refused while the latest picker holds versions the published one does
     * not; without it, the baseline takes the versions this import publishes.
     */
    @Test
    void baselineIsRefusedWhileTheDomainHoldsUnpublishedVersions() throws Exception {
        // Each setting runs on its own freshly reset database, so the first round leaves no data
        // behind for the second.
        for (final boolean versioning : new boolean[] {true, false}) {
            final String session = resetDatabaseAndStartSession();
            // Versioning is switched before any import. The 'returning 1' clause gives the update
            // a result set, so it can run through rows.
            rows("update xmschema set versioningactive=? returning 1", versioning);
            importModel(session, demo(), options(false, false), new Monitor());
            importModel(session, renamed(false), options(true, false), new Monitor());
            if (versioning) {
                final ImportNotPossibleException e = assertThrows(ImportNotPossibleException.class,
                        () -> importModel(session, withBaseline(), options(true, false), new Monitor()));
                // The message names the domain by its file id 9000001 and, after 'I', by its
                // database id, so the expected text has to be built from the current id.
                assertEquals("Cannot create Baseline Demo 1.0 in Domain 9000001(I" + value("select id from xmelmt where uuid=?",
                        DOMAIN) + "). Domain contains Elements that are not published", e.getMessage());
                // The refused import leaves no baseline picker behind.
                assertEquals(List.of(), picked("D"));
            } else {
                importModel(session, withBaseline(), options(true, false), new Monitor());
                // Without versioning, the baseline also takes the renamed versions that this
                // import publishes.
                assertTrue(picked("D").contains(List.of(README, 2, 2)));
                assertEquals(picked("P"), picked("D"));
            }
        }
    }

    /**
     * A baseline letter other than 'P' is not published; in the configuration a letter stands for the domain's
     * picker of that kind, and one the domain lacks cannot be mapped.
     */
    @Test
    void baselineLettersNameTheDomainsPickerOfThatKind() throws Exception {
        for (final String letter : new String[] {"W", "L"}) {
            final String session = resetDatabaseAndStartSession();
            // Both the tag id and the configuration's reference get the letter, so the baseline
            // names an existing picker kind and not a new element.
            final Map<String, String> entries = demoWith("ModelDomain.xml", "baseline=\"P\"", "baseline=\"" + letter + "\"",
                    "ModelDomain.xml", "<baseline id=\"P\"", "<baseline id=\"" + letter + "\"");
            if ("W".equals(letter)) {
                importModel(session, entries, options(false, false), new Monitor());
                // With no 'P' baseline, nothing is published.
                assertEquals(0L, count("select * from xmversionpicker where pickerkind='P'"));
                // The only configuration line outside configuration 3 refers to the working
                // picker, and that line is not writable.
                assertEquals(List.of(List.of("W", false)), rows("select p.pickerkind, l.iswritable from xmversionconfigline l"
                        + " join xmversionpicker p on p.id=l.pickerid where l.configid<>3"));
            } else {
                final ImportNotPossibleException e = assertThrows(ImportNotPossibleException.class,
                        () -> importModel(session, entries, options(false, false), new Monitor()));
                assertEquals("Baseline-ID could not be mapped", e.getMessage());
                // After the failure only one configuration exists, so the configuration the import
                // would add is absent.
                assertEquals(1L, count("select * from xmversionconfig"));
            }
        }
    }
}
