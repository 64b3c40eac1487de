/*
 * Imports the demo, then imports it again without some of its rows, once with mayDelete and once
 * without. Each time it checks the latest ('W') picker, the relations of the new version and the
 * published ('P') picker. An element gone from the file is marked in its picker row through
 * isdeleted and keeps its version. The element that pointed at it gets a new version without the
 * relation. Without mayDelete, every row stays at version 1.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import static de.vw.exam.server.bo.modelling.modelimporter.ImportTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A model imported again with mayDelete: what the file no longer holds goes, and stays without mayDelete. */
class ImportDeleteTest {

    /** Whether the latest picker holds the element as deleted, and the version it holds. */
    static final String LATEST = "select v.thename, r.isdeleted is not null, v.versionid from xmelmtversion v"
            + " join xmversionrelpicker2element r on r.elementid=v.elementid and r.branchid=v.branchid"
            + " and r.versionid=v.versionid join xmversionpicker p on p.id=r.pickerid and p.pickerkind='W'"
            + " where v.thename in(%s) order by v.thename collate \"C\"";

    @Test
    void elementsTheFileNoLongerHoldsAreDeletedOnlyWithMayDelete() throws Exception {
        // Every pass resets the database, so both values start from the same first import.
        for (final boolean mayDelete : new boolean[] { true, false }) {
            final String session = resetDatabaseAndStartSession();
            importModel(session, demo(), options(false, false), new Monitor());

            // the enum Mode with its literals, and the attribute's relation to it, are gone from the file
            final Map<String, String> file = demo();
            // (?m) makes ^ match at every line start, so every line in every entry that begins
            // with 9000007, 9000008 or 9000009, the ids the demo gives Mode, On and Off, is
            // dropped.
            file.replaceAll((name, text) -> text.replaceAll("(?m)^900000[789];.*\n", ""));
            // This relation row begins with mode's id 9000006, so the pattern above keeps it, and
            // it is removed here.
            edit(file, "Relations.csv", "9000006;60;9000007;1\n", "");
            importModel(session, file, options(true, mayDelete), new Monitor());

            // Losing its relation is a change of mode, so mode gets version 2 only when the
            // deletion happens.
            final int version = mayDelete ? 2 : 1;
            assertEquals(List.of(List.of("Mode", mayDelete, 1), List.of("Off", mayDelete, 1),
                    List.of("On", mayDelete, 1), List.of("mode", false, version)),
                    rows(LATEST.formatted("'Mode','On','Off','mode'")), "mayDelete=" + mayDelete);
            // With mayDelete, mode's version 2 has no relation; without it, version 1 still has
            // the relation to Mode.
            assertEquals(mayDelete ? 0L : 1L, count("select * from xmrelation r join xmelmtversion v"
                    + " on v.elementid=r.fromelementid and v.branchid=r.frombranchid and v.versionid=r.fromversionid"
                    + " where v.thename='mode' and v.versionid=?", version), "mayDelete=" + mayDelete);
            // publishing the domain publishes the deletions too
            assertEquals(mayDelete ? 3L : 0L, count("select * from xmversionrelpicker2element r join xmversionpicker p"
                    + " on p.id=r.pickerid where p.pickerkind='P' and r.isdeleted is not null"), "mayDelete=" + mayDelete);
        }
    }

    @Test
    void aRelationTheFileNoLongerHoldsIsRemovedOnlyWithMayDelete() throws Exception {
        for (final boolean mayDelete : new boolean[] { true, false }) {
            final String session = resetDatabaseAndStartSession();
            importModel(session, demo(), options(false, false), new Monitor());

            final Map<String, String> file = demo();
            // Drops PumpImpl's relation of type 32 to IPump, leaving both elements in the file.
            edit(file, "Relations.csv", "9000004;32;9000003;1\n", "");
            importModel(session, file, options(true, mayDelete), new Monitor());

            final int version = mayDelete ? 2 : 1;
            assertEquals(List.of(List.of("PumpImpl", false, version)), rows(LATEST.formatted("'PumpImpl'")));
            // relationtype is cast to int so that the value compares equal to the Integer 32 built
            // by List.of.
            assertEquals(mayDelete ? List.of() : List.of(List.of(32, "IPump")), rows("select r.relationtype::int,"
                    + " t.thename from xmrelation r join xmelmtversion f on f.elementid=r.fromelementid and f.branchid=r.frombranchid"
                    + " and f.versionid=r.fromversionid join xmelmtversion t on t.elementid=r.toelementid"
                    + " where f.thename='PumpImpl' and f.versionid=?", version), "mayDelete=" + mayDelete);
            // the version before keeps its relation
            assertEquals(1L, count("select * from xmrelation where relationtype=32 and fromversionid=1"));
        }
    }
}
