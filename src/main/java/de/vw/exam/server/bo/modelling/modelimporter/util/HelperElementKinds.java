/*
 * Builds, once, a map from detail table name to the comma-separated values of the ElementKinds
 * that may be imported into that table. The public getter fills a work map of StringBuilders
 * through addDetailsA and addDetailsB, each of which calls add once per export file, then copies
 * every builder into a String and stores the result in a static field. Later calls return that
 * cached map without rebuilding it.
 */
package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.Checks;

/**
 * zur Ermittlung der Zulässigen ElementKinds für import pro Detailtabelle
 * 
 */
public class HelperElementKinds {
    /**
     * Null until the first build finishes; volatile so that a thread that reads a non-null value
     * also sees the filled map.
     */
    private static volatile Map<String, String> map = null;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private HelperElementKinds() {
        // nop
    }

    /**
     * @return Map von Detailtabellenname auf String mit ElementKind,ElementKind,...[,ElementKind]
     */
    public static Map<String, String> getElementKindsForDetailTableNames() {
        // The field is read once into a local so that the null check and the return use the same
        // reference, even if another thread assigns the field in between.
        Map<String, String> m = map;
        if (m == null) {
            // Threads that call this at the same time before the field is set may each build their
            // own map; each returns its own complete map, and the last assignment stays cached.
            final Map<String, StringBuilder> workMap = new HashMap<String, StringBuilder>();
            addDetailsA(workMap);
            addDetailsB(workMap);
            // ... und jede CSV-Liste in einen String umwandeln
            m = new HashMap<String, String>(workMap.size());
            for (final Map.Entry<String, StringBuilder> entry : workMap.entrySet()) {
                m.put(entry.getKey(), entry.getValue().toString());
            }
            // The map is assigned only once it is filled.
            map = m;
        }
        return m;
    }

    /**
     * alphabetisch a bis para
     * @param m die Map
     */
    private static void addDetailsA(final Map<String, StringBuilder> m) {
        add(m, ExportFile.ADMINCASE, ElementKind.ADMIN_CASE);
        add(m, ExportFile.ATTACHMENT, ElementKind.ATTACHMENT, ElementKind.CLASSIFICATION_CONSTRAINT,
                ElementKind.SELECTION_STATEMENT, ElementKind.SCRIPT, ElementKind.GENERATOR_DIRECTIVE,
                ElementKind.LIB_MODULE);
        add(m, ExportFile.ATTRIBUTE, ElementKind.ATTRIBUTE);
        add(m, ExportFile.COMPOSITION, ElementKind.COMPOSITION);
        add(m, ExportFile.ENUM, ElementKind.ENUM);
        add(m, ExportFile.ENUMLITERAL, ElementKind.ENUM_LITERAL);
        add(m, ExportFile.EVENTMAPPING, ElementKind.EVENT_MAPPING);
        add(m, ExportFile.EVENTSTATUSVARIABLE, ElementKind.EVENT_STATUS_VARIABLE);
        add(m, ExportFile.INTERFACE, ElementKind.INTERFACE);
        add(m, ExportFile.ADMINCASE, ElementKind.ADMIN_CASE);
        add(m, ExportFile.LEGACYAC, ElementKind.LEGACY_ADMIN_CASE);
        add(m, ExportFile.LEGACYTC, ElementKind.LEGACY_TEST_CASE);
        add(m, ExportFile.MAPPINGCLASS, ElementKind.MAPPING_CLASS);
        add(m, ExportFile.MAPPINGVARIABLE, ElementKind.MAPPING_VARIABLE);
        add(m, ExportFile.OPDECL, ElementKind.OPERATION_DECLARATION);
        add(m, ExportFile.OPERATION, ElementKind.OPERATION_IMPLEMENTATION);
        add(m, ExportFile.PACKAGE, ElementKind.PACKAGE, ElementKind.LIBRARY, ElementKind.TEST_LOGIC);
        add(m, ExportFile.PARAMETER, ElementKind.PARAMETER);
        add(m, ExportFile.PARAMETERSET, ElementKind.PARAMETER_SET);
        add(m, ExportFile.PARAMETERTABLE, ElementKind.PARAMETER_TABLE);
    }

    /**
     * alphabetisch pla bis v
     * @param m die Map
     */
    private static void addDetailsB(final Map<String, StringBuilder> m) {
        add(m, ExportFile.PLACEHOLDER, ElementKind.PLACEHOLDER);
        add(m, ExportFile.RELATIONDIAGRAM, ElementKind.RELATION_DIAGRAM);
        add(m, ExportFile.STEREOTYPE, ElementKind.STEREOTYPE);
        add(m, ExportFile.SYNCHRONIZATIONCONFIGURATION, ElementKind.SYNCHRONIZATION_CONFIGURATION);
        add(m, ExportFile.SYSTEMCONFIGURATION, ElementKind.SYSTEM_CONFIGURATION);
        add(m, ExportFile.TAGDEFINITION, ElementKind.TAG_DEFINITION);
        add(m, ExportFile.TESTACTIVITY, ElementKind.TEST_ACTIVITY);
        add(m, ExportFile.TESTCAMPAIGN, ElementKind.TEST_CAMPAIGN);
        add(m, ExportFile.TESTCASE, ElementKind.TEST_CASE);
        add(m, ExportFile.TESTCOMPOSITION, ElementKind.TEST_COMPOSITION);
        add(m, ExportFile.TESTGROUP, ElementKind.TEST_GROUP);
        add(m, ExportFile.TESTSEQUENCE, ElementKind.TEST_SEQUENCE);
        add(m, ExportFile.TESTSPECTOOL, ElementKind.TEST_SPEC_TOOL);
        add(m, ExportFile.TESTSUITE, ElementKind.TEST_SUITE);
        add(m, ExportFile.VARIABLEMAPPING, ElementKind.VARIABLE_MAPPING);
    }

    /**
     * @param m die zu füllende Map
     * @param expFile ExportFile mit zugehöriger DetailTable
     * @param values zulässige ElementKinds
     */
    private static void add(final Map<String, StringBuilder> m, final ExportFile expFile, final ElementKind... values) {
        // Throws with the export file in the message when it has no table, before any substring is
        // taken.
        final String table = Checks.requireNonNull(expFile.getTable(), "ExportFile " + expFile + " hat keine table");
        // Drops the first six characters without checking that they spell XMELMT; a table named
        // XMELMTFOO would give the key FOO.
        final String tableFragment = table.substring("XMELMT".length());
        final StringBuilder kinds = new StringBuilder();
        // The builder goes into the map before it is filled, and any earlier entry for the same
        // key is replaced rather than merged.
        m.put(tableFragment, kinds);
        for (final ElementKind val : values) {
            // A comma goes only between values, so three kinds give "a,b,c" with no trailing
            // comma, and no kinds give an empty string.
            if (kinds.length() > 0) {
                kinds.append(',');
            }
            kinds.append(val.getValue());
        }
    }
}
