package de.vw.exam.server.bo.modelling.modelimporter.util;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.Monitor;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The ordinal merge of a second import (ESql2MergeOrdinals read and write, Algorithms in between). */
class MergeOrdinalDataTest {

    @Test
    void conflictingImportedOrdinalsAreRenumberedBehindTheExistingOnes() throws Exception {
        final String session = resetDatabaseAndStartSession();
        importModel(session, demo(), options(false, false), new Monitor());

        // again without literal On (ordinal 1, stays as it is), with a new literal Auto at ordinal 1 before Off (2)
        final Map<String, String> entries = demo();
        entries.remove("ModelDomain.xml");
        entries.replace("ElementIds.csv", entries.get("ElementIds.csv").replace("9000008;6f1c2a10-0008",
                "9000011;6f1c2a10-0011").replace("2b7d1e000008", "2b7d1e000011"));
        entries.replace("XmElmtVersion.csv", entries.get("XmElmtVersion.csv").replace("9000008;91;1;9000007;On;",
                "9000011;91;1;9000007;Auto;"));
        entries.replace("XmElmtLiteral.csv", entries.get("XmElmtLiteral.csv").replace("9000008;1;1", "9000011;1;2"));
        importModel(session, entries, options(true, false), new Monitor());

        assertEquals(List.of(List.of("On", 1), List.of("Auto", 2), List.of("Off", 3)),
                rows("select v.thename, l.ordinal from xmelmtliteral l join xmversionrelpicker2element r"
                        + " on r.elementid=l.elementid and r.branchid=l.branchid and r.versionid=l.versionid"
                        + " and r.isdeleted is null join xmversionpicker p on p.id=r.pickerid and p.pickerkind='W'"
                        + " join xmelmtversion v on v.elementid=l.elementid and v.branchid=l.branchid"
                        + " and v.versionid=l.versionid order by l.ordinal"));
    }
}
