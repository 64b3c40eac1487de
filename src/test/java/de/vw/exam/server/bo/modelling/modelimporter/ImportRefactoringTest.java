/*
 * Imports the demo without ModelDomain.xml, then imports it again with Readme moved under Demo,
 * Mode renamed to Modes and IPump's kind changed from 80 to 81. It checks that the parents, names
 * and kinds changed while no version row was added or removed.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Moves, renames and kind conversions of existing elements go through the refactoring.
 * Outside any domain the elements are changed in place, where the import's own update writes
 * neither the parent nor the name nor the element's kind row: these come from the refactoring only.
 */
class ImportRefactoringTest {

    @Test
    void movedRenamedAndConvertedElementsAreRefactored() throws Exception {
        final String session = resetDatabaseAndStartSession();
        final Map<String, String> first = demo();
        first.remove("ModelDomain.xml");
        importModel(session, first, options(false, false), new Monitor());
        final List<List<Object>> versions = versions();

        final Map<String, String> file = demo();
        file.remove("ModelDomain.xml");
        // The fourth field is the parent: changing 9000002 to 9000001 moves Readme from Pumps to
        // Demo, as the assertion below shows.
        edit(file, "XmElmtVersion.csv", "9000010;30;1;9000002;Readme", "9000010;30;1;9000001;Readme");
        edit(file, "XmElmtVersion.csv", "9000007;90;1;9000002;Mode;", "9000007;90;1;9000002;Modes;");
        // The kind changes both in the version row and in ElementIds, and IPump's row in
        // XmElmtInterface is dropped, which the count of xmelmtinterface below checks.
        edit(file, "XmElmtVersion.csv", "9000003;80;", "9000003;81;");
        edit(file, "ElementIds.csv", "000003;80", "000003;81");
        edit(file, "XmElmtInterface.csv", "9000003;\n", "");
        importModel(session, file, options(false, false), new Monitor());

        // The kind is read twice, from the version and from the element, and both must show the
        // conversion.
        assertEquals(List.of(List.of("IPump", "Pumps", 81, 81), List.of("Modes", "Pumps", 90, 90),
                List.of("Readme", "Demo", 30, 30)), rows("select v.thename, p.thename, v.elementkind::int,"
                        + " e.elementkind::int from xmelmtversion v join xmelmtversion p on p.elementid=v.parentid"
                        + " join xmelmt e on e.id=v.elementid where v.thename in('IPump','Modes','Readme')"
                        + " order by v.thename collate \"C\""));
        assertEquals(0L, count("select * from xmelmtinterface"));
        assertEquals(versions, versions());
    }
}
