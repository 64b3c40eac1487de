/*
 * Read-only JPA mapping of a soft-lock row, keyed by element and branch, that exposes only the
 * lock holder's full name; the database computes that name from the user table when the row is
 * loaded.
 */
package de.vw.exam.server.data.design.po.softlock;

import de.vw.exam.server.data.design.po.types.IdObjBranch;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Formula;

/**
 * A soft lock: a user holds an element on a branch for editing. A row of XMSOFTLOCK, only read.
 */
@Entity
@Table(name = "xmsoftlock")
public class XmSoftLockPO {

    /**
     * Composite key of element and branch; the class gives no accessor for it.
     */
    @EmbeddedId
    private IdObjBranch id;
    /** The full name of the user (XMSOFTLOCK.userid) holding the lock. */
    @Formula("(select u.fullname from xmauthuserorgroup u where u.id = userid)")
    private String lockedBy;

    /** @return the full name of the user holding the lock, null if the user is not known */
    public String getLockedBy() {
        // Filled by the @Formula subselect each time the row is loaded; it has no column of its
        // own and is never written back.
        return lockedBy;
    }
}
