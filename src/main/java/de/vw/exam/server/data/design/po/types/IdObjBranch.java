/*
 * Embeddable two-part key of element and branch, with value equality, so JPA and hash-based
 * collections treat two instances with the same numbers as the same key. The no-argument
 * constructor serves JPA, and code builds keys with the two-value constructor.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Id of an element on a branch: element id and branch id. Key of the soft locks
 * ({@link de.vw.exam.server.data.design.po.softlock.XmSoftLockPO}).
 */
@Embeddable
public class IdObjBranch implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "elementid", nullable = false)
    private long elementId;
    @Column(name = "branchid", nullable = false)
    private int branchId;

    /** For JPA only. */
    protected IdObjBranch() {
        // filled by JPA
    }

    public IdObjBranch(final long elementId, final int branchId) {
        this.elementId = elementId;
        this.branchId = branchId;
    }

    public long getElementId() {
        return elementId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdObjBranch)) {
            return false;
        }
        final IdObjBranch other = (IdObjBranch) obj;
        // Both numbers must match; instanceof also accepts subclasses.
        return elementId == other.elementId && branchId == other.branchId;
    }

    @Override
    public int hashCode() {
        // Example: element 12 on branch 1 gives 12 * 31 + 1 = 373.
        return Long.hashCode(elementId) * 31 + branchId;
    }

    @Override
    public String toString() {
        // Element, then branch, e.g. "12/1".
        return elementId + "/" + branchId;
    }
}
