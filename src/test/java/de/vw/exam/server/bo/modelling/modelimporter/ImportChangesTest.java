/*
 * Imports the demo export, imports it again with edited CSV entries, and checks through SQL which
 * versions the latest ('W') picker holds, what the earlier versions still hold and what the change
 * log records. LATEST and BY_NAME are appended to queries so that results come in a fixed order by
 * name. With ModelDomain.xml a changed element gets a version 2 beside its version 1. Without
 * ModelDomain.xml the elements have no domain, and their rows are updated in place.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A model imported again with changes. */
class ImportChangesTest {

    /** The versions the latest picker of the domain holds. */
    static final String LATEST = " from xmelmtversion v join xmversionrelpicker2element r on r.elementid=v.elementid"
            + " and r.branchid=v.branchid and r.versionid=v.versionid"
            + " join xmversionpicker p on p.id=r.pickerid and p.pickerkind='W'";
    /**
     * Collation "C" compares bytes, so capitals sort before lower case whatever the database
     * locale is: "Readme" comes before "mode" and "start" in the expected lists.
     */
    static final String BY_NAME = " order by v.thename collate \"C\"";

    /** IPump deprecated (a Version-row value) and the value of the literal On (a kind-row value only). */
    static Map<String, String> changedDemo() throws Exception {
        final Map<String, String> file = demo();
        // edit fails when the text is absent, so a change to the demo files breaks this test
        // instead of letting it import an unchanged model.
        edit(file, "XmElmtVersion.csv", "IPump;0;x;0;0;", "IPump;0;x;0;1;");
        edit(file, "XmElmtLiteral.csv", "9000008;1;1", "9000008;1;5");
        return file;
    }

    @Test
    void changedElementsGetANewVersionUnchangedOnesKeepTheirs() throws Exception {
        final String session = resetDatabaseAndStartSession();
        // The re-import below uses importInLatest, because without it a re-import of this domain
        // is refused while the current configuration lacks the domain, as ImportPickersTest shows.
        importModel(session, demo(), options(false, false), new Monitor());
        final String firstVersions = "select v.thename, v.versionid, v.lockv from xmelmtversion v" + BY_NAME;
        final List<List<Object>> before = rows(firstVersions);
        // The highest log id after the first import; the last query counts only entries above it,
        // which are those of the second import.
        final Object lastLog = value("select max(id) from xmgenchangelog");

        importModel(session, changedDemo(), options(true, false), new Monitor());

        assertEquals(List.of(List.of("Demo", 1), List.of("IPump", 2), List.of("Mode", 1), List.of("Off", 1),
                List.of("On", 2), List.of("PumpImpl", 1), List.of("Pumps", 1), List.of("Readme", 1),
                List.of("mode", 1), List.of("start", 1)), rows("select v.thename, v.versionid" + LATEST + BY_NAME));
        // The left join keeps versions without a literal row, such as IPump's, with a null value;
        // that is why the expected rows use asList, since List.of rejects null.
        final String state = "select v.thename, v.isdeprecated, l.val from xmelmtversion v left join xmelmtliteral l"
                + " on (l.elementid,l.branchid,l.versionid)=(v.elementid,v.branchid,v.versionid)"
                + " where v.thename in('IPump','On') and v.versionid=?" + BY_NAME;
        assertEquals(List.of(asList("IPump", true, null), List.of("On", false, "5")), rows(state, 2));
        // the versions before stay as they were, and only the two changed elements are logged
        assertEquals(before, rows(firstVersions.replace(" order", " where v.versionid=1 order")));
        assertEquals(List.of(asList("IPump", false, null), List.of("On", false, "1")), rows(state, 1));
        // Each log entry is joined to its element's version 1 to get the name, leaving out kind 3,
        // Demo's kind in the demo export; both entries name the new version 2.
        assertEquals(List.of(List.of("IPump", "M", 2), List.of("On", "M", 2)), rows("select v.thename, c.changekind,"
                + " c.versionid from xmgenchangelog c join xmelmtversion v on v.elementid=c.elementid and v.versionid=1"
                + " where c.id>? and v.elementkind<>3" + BY_NAME, lastLog));
    }

    @Test
    void elementsOutsideAnyDomainAreChangedInPlace() throws Exception {
        final String session = resetDatabaseAndStartSession();
        final Map<String, String> first = demo();
        // Without ModelDomain.xml the elements get no domain, which the second assertion checks
        // through e.domainid is null.
        first.remove("ModelDomain.xml");
        importModel(session, first, options(false, false), new Monitor());
        final List<List<Object>> versions = versions();

        final Map<String, String> file = changedDemo();
        file.remove("ModelDomain.xml");
        importModel(session, file, options(false, false), new Monitor());

        assertEquals(versions, versions());
        // lockv 1 shows that IPump's version row was written once; lockv2 below counts the writes
        // of the literal row.
        assertEquals(List.of(List.of(true, 1, true)), rows("select v.isdeprecated, v.lockv, e.domainid is null"
                + " from xmelmtversion v join xmelmt e on e.id=v.elementid where v.thename='IPump'"));
        assertEquals(List.of(List.of("5", 1)), rows("select l.val, l.lockv2 from xmelmtliteral l join xmelmtversion v"
                + " on v.elementid=l.elementid where v.thename='On'"));
        // Off is the same in both files, so its row is not written again and keeps lockv 0.
        assertEquals(0, value("select lockv from xmelmtversion where thename='Off'"));
    }

    @Test
    void anInsertedChildTakesTheNextOrdinalAChildMissingFromTheFileLeavesFree() throws Exception {
        final String session = resetDatabaseAndStartSession();
        importModel(session, demo(), options(false, false), new Monitor());

        // the file holds On and a new literal Auto at Off's place; Off, not in the file, stays
        final Map<String, String> file = demo();
        // Off's rows in three entries become rows of the new id 9000011 named Auto, so the file
        // lacks Off and holds Auto.
        edit(file, "ElementIds.csv", "9000009;6f1c2a10-0009-4c6e-9a55-2b7d1e000009",
                "9000011;6f1c2a10-0011-4c6e-9a55-2b7d1e000011");
        edit(file, "XmElmtVersion.csv", "9000009;91;1;9000007;Off;", "9000011;91;1;9000007;Auto;");
        edit(file, "XmElmtLiteral.csv", "9000009;2;0", "9000011;2;2");
        importModel(session, file, options(true, false), new Monitor());

        // Off is kept because mayDelete is false, and it keeps ordinal 2, so the inserted Auto
        // takes the next ordinal, 3; all three stay at version 1.
        assertEquals(List.of(List.of("On", 1, 1), List.of("Off", 2, 1), List.of("Auto", 3, 1)),
                rows("select v.thename, l.ordinal, v.versionid" + LATEST + " join xmelmtliteral l on l.elementid=v.elementid"
                        + " and l.branchid=v.branchid and l.versionid=v.versionid order by 2"));
    }
}
