/*
 * Maps one configuration line, keyed by configuration id and local number, that holds the chosen
 * picker id and the writable flag. All its state is plain values or the serializable id, which
 * lets the object be serialized and used after its persistence context has ended.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A line of a ModelConfiguration: the version picker it uses for one domain and whether that domain
 * is writable in it. A row of XMVERSIONCONFIGLINE. It holds plain values only, so it may be kept
 * beyond its transaction.
 */
@Entity
@Table(name = "xmversionconfigline")
public class XmVersionConfigLinePO implements Serializable {

    private static final long serialVersionUID = 1L;

    @EmbeddedId
    private IdVersionConfigLine id;
    /**
     * Boxed so that a NULL column can be read; the getter turns it into 0.
     */
    @Column(name = "lockv")
    private Short lockv;
    @Column(name = "pickerid")
    private long pickerId;
    @Column(name = "iswritable")
    private boolean writable;

    public IdVersionConfigLine getId() {
        return id;
    }

    public void setId(final IdVersionConfigLine id) {
        this.id = id;
    }

    /** @return the lock counter; 0 if not stored */
    public short getLockv() {
        // A row read with a NULL lockv reports 0, the same as a new row.
        return lockv == null ? 0 : lockv.shortValue();
    }

    public void setLockv(final short lockv) {
        // Boxes the value; once set, the column is written with a number instead of NULL.
        this.lockv = Short.valueOf(lockv);
    }

    public long getPickerId() {
        return pickerId;
    }

    public void setPickerId(final long pickerId) {
        this.pickerId = pickerId;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(final boolean writable) {
        this.writable = writable;
    }
}
