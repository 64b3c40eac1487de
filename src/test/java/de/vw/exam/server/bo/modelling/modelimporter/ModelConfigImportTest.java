/*
 * Checks how the import turns the configuration in ModelDomain.xml into rows. It covers a new
 * configuration with its lines, authorities and parents, the extension of an existing one only
 * with mayExtendConfig, and the errors raised when domains, baselines or parents are missing. The
 * tests edit the demo export with demoWith or withConfig, import it into a reset database, and
 * read xmversionconfig, its lines and its relations back through SQL. On an error they also check
 * that no configuration was created and that the caller's picker state is as it was before.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportPickersTest.DOMAIN;
import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.exception.ModelConfigNotCreatedException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The model configuration of ModelDomain.xml is created, or extended with mayExtendConfig. */
class ModelConfigImportTest {

    /**
     * UUID of the element under which the demo's configuration is stored.
     */
    static final String CONFIG = "6f1c2a10-0020-4c6e-9a55-2b7d1e000020";
    /**
     * Every line as (configuration name, picker name, writable), ordered by the two names.
     */
    static final String LINES = "select c.thename, p.thename, l.iswritable from xmversionconfigline l"
            + " join xmversionconfig c on c.id=l.configid join xmversionpicker p on p.id=l.pickerid order by 1, 2";

    static ImportOptions extending(final boolean latest) {
        final ImportOptions options = options(latest, false);
        // Only importInLatest and mayExtendConfig are set; mayDelete stays false.
        options.setMayExtendConfig(true);
        return options;
    }

    /**
     * The demo with a text of its ModelDomain.xml replaced and in its ElementIds the configuration 9000022 and the
     * baseline 9000023, which no domain of the export has.
     */
    static Map<String, String> withConfig(final String from, final String to) throws Exception {
        // Both new ids go into ElementIds ahead of the configuration's row 9000020. No domain
        // refers to them, so the cases below can point a baseline or a parent at them.
        return demoWith("ModelDomain.xml", from, to, "ElementIds.csv", "9000020;", "9000022;6f1c2a10-0022-4c6e-9a55-"
                + "2b7d1e000022;8\n9000023;6f1c2a10-0023-4c6e-9a55-2b7d1e000023;9\n9000020;");
    }

    @Test
    void exportedConfigurationIsCreatedWithItsLines() throws Exception {
        final String session = resetDatabaseAndStartSession();
        importModel(session, demo(), options(false, false), new Monitor());
        // The configuration gets kind 'M', and its element has kind 8.
        assertEquals(List.of(List.of("Demo configuration", "M", "Configuration of the demo domain", "Administrator", 8)),
                rows("select c.thename, c.configkind, c.descrser, c.creationby, e.elementkind::int"
                        + " from xmversionconfig c join xmelmt e on e.id=c.id where e.uuid=?", CONFIG));
        // string_agg joins the sorted authority letters for each user or group, so each row shows
        // the full set.
        assertEquals(List.of(List.of("everyone", "RV"), List.of("model_officers", "ARVW")),
                rows("select u.thename, string_agg(a.authority, '' order by a.authority) from xmauthreluser2element a"
                        + " join xmauthuserorgroup u on u.id=a.userorgroupid join xmelmt e on e.id=a.elementid"
                        + " where e.uuid=? group by 1 order by 1", CONFIG));
        // the caller's configuration keeps its one line
        assertEquals(List.of(List.of("Default", "NonVersioned", true), List.of("Demo configuration", "Demo (Published)", false)),
                rows(LINES));
    }

    /**
     * An existing configuration gets the pickers of further domains only with mayExtendConfig, and never the
     * caller's current one.
     */
    @Test
    void existingConfigurationIsExtendedOnlyWithMayExtendConfig() throws Exception {
        // Adds a package Extra, id 9000040, to ElementIds, versions and packages. It puts Extra
        // into the configuration with baseline P and describes it as a domain under 9000000 with a
        // baseline named "Extra published".
        final Map<String, String> withExtra = demoWith(
                "ElementIds.csv", "9000020;", "9000040;6f1c2a10-0040-4c6e-9a55-2b7d1e000040;3\n9000020;",
                "XmElmtVersion.csv", "9000002;", "9000040;3;1;9000000;Extra;0;x;0;0;3;\n9000002;",
                "XmElmtPackage.csv", "9000002;", "9000040;;;\n9000002;",
                "ModelDomain.xml", "</config>", "<domain packageId=\"9000040\" baseline=\"P\"/></config>",
                "ModelDomain.xml", "</modelExport>", "<domain packageId=\"9000040\" parentHierarchy=\"9000000\">"
                        + "<baseline id=\"P\" name=\"Extra published\"/></domain></modelExport>");
        final String pickersOfDemoConfiguration = "select p.thename from xmversionconfigline l join xmversionconfig c"
                + " on c.id=l.configid join xmversionpicker p on p.id=l.pickerid where c.id=? order by 1";
        // Every case uses importInLatest; the text of a case selects mayExtendConfig and whether
        // the demo configuration is made current first.
        for (final String c : new String[] {"latest", "latest, mayExtendConfig", "in it, latest, mayExtendConfig"}) {
            final String session = resetDatabaseAndStartSession();
            importModel(session, demo(), options(false, false), new Monitor());
            final Long configId = (Long) value("select id from xmelmt where uuid=?", CONFIG);
            final ImportOptions options = c.endsWith("mayExtendConfig") ? extending(true) : options(true, false);
            if (c.startsWith("in it")) {
                // The demo configuration becomes the caller's current one, which the import
                // refuses to extend.
                useConfiguration(configId);
                final ImportNotPossibleException e = assertThrows(ImportNotPossibleException.class,
                        () -> importModel(session, withExtra, options, new Monitor()));
                assertEquals("Cannot extend the current ModelConfiguration Demo configuration", e.getMessage());
            } else {
                importModel(session, withExtra, options, new Monitor());
            }
            // Extra's published picker joins only with mayExtendConfig and another configuration
            // current; the first case lacks the option, and the third was refused.
            assertEquals(c.equals("latest, mayExtendConfig") ? List.of(List.of("Demo (Published)"),
                    List.of("Extra (Published)")) : List.of(List.of("Demo (Published)")),
                    rows(pickersOfDemoConfiguration, configId), c);
        }
    }

    /**
     * A configuration whose domains, baselines or parents do not exist is not created; the messages are raised after
     * the imported contents are committed and the caller's configuration and pickers are restored.
     */
    @Test
    void configurationErrorsAreRaisedAfterTheCallersConfigurationIsRestored() throws Exception {
        final String ownDomain = "<domain packageId=\"9000001\" baseline=\"P\"/>";
        final String missingBaseline = "<domain packageId=\"9000001\" baseline=\"9000023\"/>";
        // Map.of has no fixed iteration order, but each case resets the database, so the order
        // does not matter.
        final Map<String, Map<String, String>> cases = Map.of(
                "ModelConfiguration \"Demo configuration\" 9000020(I) refers to non existing baseline 9000023(I).",
                withConfig(ownDomain, missingBaseline),
                "ModelConfiguration \"Demo configuration\" 9000020(I) refers to non existing domain 9000099(I)"
                        + " and to non existing baseline 9000023(I).",
                withConfig(ownDomain, missingBaseline + "<domain packageId=\"9000099\" baseline=\"P\"/>"),
                // eight domains are listed in full, with no ", ..."
                "ModelConfiguration \"Demo configuration\" 9000020(I) refers to non existing domains 9000091(I),"
                        + " 9000092(I), 9000093(I), 9000094(I), 9000095(I), 9000096(I), 9000097(I), 9000098(I).",
                withConfig(ownDomain, ownDomain + IntStream.rangeClosed(9000091, 9000098)
                        .mapToObj(id -> "<domain packageId=\"" + id + "\" baseline=\"P\"/>").collect(Collectors.joining())),
                "ModelConfiguration \"Base\" 9000022(I) refers to non existing baseline 9000023(I).\nParent \"Base\""
                        + " of ModelConfiguration \"Demo configuration\" 9000020(I) cannot be created and does not exist.",
                withConfig("</config>", "<parent id=\"9000022\" name=\"Base\">" + missingBaseline + "</parent></config>"));
        for (final Map.Entry<String, Map<String, String>> c : cases.entrySet()) {
            final String session = resetDatabaseAndStartSession();
            final ModelConfigNotCreatedException e = assertThrows(ModelConfigNotCreatedException.class,
                    () -> importModel(session, c.getValue(), options(false, false), new Monitor()));
            // Database ids vary between runs, so each (I<digits>) is reduced to (I) before
            // comparing.
            assertEquals(c.getKey(), e.getMessage().replaceAll("\\(I\\d+\\)", "(I)"));
            // Only 'Default' from the script exists, so no configuration of the failed import was
            // kept.
            assertEquals(List.of(List.of("Default")), rows("select thename from xmversionconfig"));
            // The ten published picks of the imported contents remain, since the contents were
            // committed.
            assertEquals(10, picked("P").size());
            // The caller's context holds no picker for the domain, as before the import.
            assertNull(CallerContext.getVersionPickerForDomain((Long) value("select id from xmelmt where uuid=?", DOMAIN)));
        }

        // with mayExtendConfig a missing baseline is no error: the configuration is created without its line
        importModel(resetDatabaseAndStartSession(), withConfig(ownDomain, missingBaseline), extending(false), new Monitor());
        // Demo configuration is now created, although its baseline does not exist.
        assertEquals(List.of(List.of("Default"), List.of("Demo configuration")),
                rows("select thename from xmversionconfig order by 1"));
        // The only line is Default's own, so the created configuration has none.
        assertEquals(1L, count("select * from xmversionconfigline"));
    }

    /** Parents are created before their child and linked to it; taken names are made free across the tree. */
    @Test
    void newConfigurationsGetTheirParentsAndFreeNames() throws Exception {
        final String session = resetDatabaseAndStartSession();
        // The configuration is named Default and gets a parent 9000022, also named Default,
        // holding the domain with baseline W.
        importModel(session, withConfig("name=\"Demo configuration\">", "name=\"Default\"><parent id=\"9000022\""
                + " name=\"Default\"><domain packageId=\"9000001\" baseline=\"W\"/></parent>"), options(false, false),
                new Monitor());
        // Both names clash with the existing Default, so the parent, created first, becomes
        // "Default (2)" and the child "Default (3)".
        assertEquals(List.of(List.of("Default", "NonVersioned", true), List.of("Default (2)", "Demo (Latest)", false),
                List.of("Default (3)", "Demo (Published)", false)), rows(LINES));
        // xmversionconfigrel links the child to its parent as base.
        assertEquals(List.of(List.of("Default (3)", "Default (2)")), rows("select c.thename, b.thename from xmversionconfigrel r"
                + " join xmversionconfig c on c.id=r.childid join xmversionconfig b on b.id=r.baseid"));
    }
}
