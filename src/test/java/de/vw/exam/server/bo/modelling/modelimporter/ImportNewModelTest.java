/*
 * Imports the demo export into a reset database once and checks through SQL that its elements,
 * versions, kind rows, relations, attachment blob, operation arguments and change log arrived. It
 * also checks that a domain with an empty parent hierarchy is stored without a parent.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A new model export lands in the model. */
class ImportNewModelTest {

    @Test
    void importsElementsVersionsKindRowsRelationsAndBlobs() throws Exception {
        final String session = resetDatabaseAndStartSession();
        importModel(session, demo(), options(false, false), new Monitor());

        // The subquery counts the versions whose parent is the element: Demo has one child, Pumps
        // four and IPump none; ordering by uuid gives the listed order.
        assertEquals(List.of(List.of("Demo", 3, 1L), List.of("Pumps", 2, 4L), List.of("IPump", 80, 0L)),
                rows("select v.thename, v.elementkind::int, (select count(*) from xmelmtversion c where c.parentid=e.id)"
                        + " from xmelmt e join xmelmtversion v on v.elementid=e.id"
                        + " where e.uuid in ('6f1c2a10-0001-4c6e-9a55-2b7d1e000001','6f1c2a10-0002-4c6e-9a55-2b7d1e000002',"
                        + "'6f1c2a10-0003-4c6e-9a55-2b7d1e000003') order by e.uuid"));
        // All ten elements of the export belong to a domain.
        assertEquals(10L, count("select * from xmelmt e where e.uuid like '6f1c2a10-%' and e.domainid is not null"));
        // No version filter is needed, since after one import every element has only version 1.
        assertEquals(List.of(List.of("On", "1"), List.of("Off", "0")), rows(
                "select v.thename, l.val from xmelmtliteral l join xmelmtversion v on v.elementid=l.elementid order by l.ordinal"));
        assertEquals(List.of(List.of("PumpImpl", 32, "IPump"), List.of("mode", 60, "Mode")),
                rows("select f.thename, r.relationtype::int, t.thename from xmrelation r"
                        + " join xmelmtversion f on f.elementid=r.fromelementid join xmelmtversion t on t.elementid=r.toelementid"
                        + " order by 1"));
        assertEquals(List.of(List.of("Readme", 25L)), rows("select v.thename, b.contentsize from xmelmtattachment a"
                + " join xmelmtversion v on v.elementid=a.elementid join xmsharedblob b on b.id=a.contentid"));
        // The operation's arguments are stored serialized, with their SHA-1 digest set beside
        // them.
        assertEquals(1L, count("select * from xmelmtoperation where argsser like '%name=\"rpm\"%' and argssha1 is not null"));
        // the domain element exists before the merge, so it is changed ('M'), the others are created
        assertEquals(9L, count("select * from xmgenchangelog where changekind='C'"));
    }

    @Test
    void aDomainAtTheTopHasNoParents() throws Exception {
        // demoWith replaces only the first occurrence; here it clears the domain's parent
        // hierarchy and the parent field of Demo's version row.
        importModel(resetDatabaseAndStartSession(), demoWith("ModelDomain.xml", "parentHierarchy=\"9000000\"",
                "parentHierarchy=\"\"", "XmElmtVersion.csv", "9000001;3;1;9000000;", "9000001;3;1;;"),
                options(false, false), new Monitor());
        // Arrays.asList allows the expected null parent, which List.of would reject.
        assertEquals(List.of(Arrays.asList(3, null)), rows("select v.elementkind::int, v.parentid from xmelmt e"
                + " join xmelmtversion v on v.elementid=e.id where e.uuid=?", "6f1c2a10-0001-4c6e-9a55-2b7d1e000001"));
    }
}
