/*
 * Three-part embeddable key of element, branch and version. Equality and hashing use all three
 * numbers, so the key works in maps and as the JPA identity. Its toString gives the compact text
 * used in messages such as the missing-version error of the package PO.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Id of an element version: element id, branch id and version id. Key of XMELMTVERSION and of the
 * per-kind detail tables. Never changed after construction, so one instance may be shared by several
 * POs.
 */
@Embeddable
public class IdObjBranchVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "elementid", nullable = false)
    private long elementId;
    @Column(name = "branchid", nullable = false)
    private int branchId;
    @Column(name = "versionid", nullable = false)
    private int versionId;

    /** For JPA only. */
    protected IdObjBranchVersion() {
        // filled by JPA
    }

    public IdObjBranchVersion(final long elementId, final int branchId, final int versionId) {
        this.elementId = elementId;
        this.branchId = branchId;
        this.versionId = versionId;
    }

    public long getElementId() {
        return elementId;
    }

    public int getBranchId() {
        return branchId;
    }

    public int getVersionId() {
        return versionId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdObjBranchVersion)) {
            return false;
        }
        final IdObjBranchVersion other = (IdObjBranchVersion) obj;
        // All three ids must match, so two versions of the same element on the same branch are
        // different keys.
        return elementId == other.elementId && branchId == other.branchId && versionId == other.versionId;
    }

    @Override
    public int hashCode() {
        // Example for 12/1/3: 12 * 31 + 1 = 373, then 373 * 31 + 3 = 11566.
        return (Long.hashCode(elementId) * 31 + branchId) * 31 + versionId;
    }

    /** Element, branch and version, e.g. "12/1/3". */
    @Override
    public String toString() {
        return elementId + "/" + branchId + "/" + versionId;
    }
}
