/*
 * Assigns ordinals to the children of one parent after an import. Existing ordinals stay fixed,
 * and imported children are fitted around them in their imported order.
 */
package de.vw.exam.server.shared.common.ordinals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Calculations on ordinals, the positions of the children of one parent.
 */
public final class Algorithms {

    /** The imported order; equal ordinals are ordered by name, then by id. */
    private static final Comparator<OrdinalInfo> IMPORTED_ORDER = Comparator
            .comparingInt(OrdinalInfo::getImportedOrdinal)
            .thenComparing(OrdinalInfo::getName, Comparator.nullsFirst(Comparator.naturalOrder()))
            .thenComparingLong(OrdinalInfo::getElementId);

    private Algorithms() {
    }

    /**
     * Calculates the new ordinals of the children of one parent after an import.
     * <p>
     * The children the import writes (imported and used) are merged in among the others, which
     * keep their ordinal: a child that exists keeps its existing one, since the import does not
     * change it. The merged children keep their imported order. Each takes its imported ordinal
     * if that is above its predecessor's and no staying child has it, otherwise the next free
     * value above. So an import that conflicts with nothing keeps all its ordinals, and no two
     * children of the result share an ordinal.
     *
     * @param allChildrenOfOneParent the children of one parent and of one kind; each gets its new
     *            ordinal, read with {@link OrdinalInfo#getOrdinal()}
     */
    public static void calculateOrdinalsForImport(final List<OrdinalInfo> allChildrenOfOneParent) {
        final Set<Integer> staying = new HashSet<>();
        final List<OrdinalInfo> merged = new ArrayList<>(allChildrenOfOneParent.size());
        for (final OrdinalInfo info : allChildrenOfOneParent) {
            // An imported and used child is merged even when it also exists. A child that is
            // neither merged nor existing gets no new ordinal here.
            if (info.isImported() && info.isUsed()) {
                merged.add(info);
            } else if (info.isExisting()) {
                staying.add(Integer.valueOf(info.getExistingOrdinal()));
                info.setOrdinal(info.getExistingOrdinal());
            }
        }
        merged.sort(IMPORTED_ORDER);
        // long avoids overflow in ordinal + 1, and MIN_VALUE lets the first child take its
        // imported ordinal as is.
        long next = Long.MIN_VALUE;
        for (final OrdinalInfo info : merged) {
            long ordinal = Math.max(info.getImportedOrdinal(), next);
            // Example: staying ordinals 1 and 2, and merged children with imported ordinals 1 and
            // 3. The first child tries 1, 2, 3 and takes 3; the second gets max(3, 4) = 4.
            while (staying.contains(Integer.valueOf((int) ordinal))) {
                ordinal++;
            }
            // toIntExact throws ArithmeticException if skipping pushes the ordinal past the int
            // range.
            info.setOrdinal(Math.toIntExact(ordinal));
            next = ordinal + 1;
        }
    }
}
