/*
 * Boxes a branch id into the Integer form that persistent objects use.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

/**
 * Conversions of branch ids.
 */
public final class IdUtilBranch {

    private IdUtilBranch() {
    }

    /** @return the PO form of the branch id */
    public static Integer asPO(final int branchId) {
        return Integer.valueOf(branchId);
    }
}
