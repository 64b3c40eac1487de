/*
 * Runs Algorithms.calculateOrdinalsForImport on four enum-literal children of one parent and
 * checks the ordinals it assigns.
 */
package de.vw.exam.server.shared.common.ordinals;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The new ordinals of the children of one parent after an import (MergeOrdinalData). */
class AlgorithmsTest {

    private static final byte LITERAL = (byte) ElementKind.ENUM_LITERAL.getValue();

    @Test
    void unusedChildrenKeepTheirOrdinalAndEqualImportedOrdinalsGoByName() {
        // Imported with flag 0 at ordinal 1 and existing at ordinal 3; going by the test name,
        // this child counts as unused and keeps 3.
        final OrdinalInfo unused = new OrdinalInfo(Long.valueOf(1));
        unused.setImported(1, LITERAL, "x", (byte) 0);
        unused.setExisting(3, LITERAL, "x");
        final OrdinalInfo b = imported(2, 2, "b");
        final OrdinalInfo a = imported(3, 2, "a");
        final OrdinalInfo c = imported(4, 5, "c");

        // Trace: unused stays at 3. a and b both ask for 2, so a takes 2 by name, and b moves past
        // the occupied 3 to 4. c asks for 5, which is free, and keeps it.
        Algorithms.calculateOrdinalsForImport(List.of(unused, b, a, c));

        // a before b (same ordinal), b moves behind the staying 3, c keeps its free 5
        assertEquals(List.of(3, 4, 2, 5), List.of(unused.getOrdinal(), b.getOrdinal(), a.getOrdinal(), c.getOrdinal()));
    }

    private static OrdinalInfo imported(final long id, final int ordinal, final String name) {
        final OrdinalInfo info = new OrdinalInfo(Long.valueOf(id));
        // Flag 1 and no existing ordinal: these children are only imported.
        info.setImported(ordinal, LITERAL, name, (byte) 1);
        return info;
    }
}
