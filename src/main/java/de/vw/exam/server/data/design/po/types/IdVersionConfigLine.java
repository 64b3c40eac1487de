/*
 * Embeddable key of a configuration line, made of the configuration id and the short local number.
 * It is compared and hashed by both values so it can act as the JPA identity of the line PO, and
 * toString joins the two with a slash.
 */
package de.vw.exam.server.data.design.po.types;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Id of a ModelConfiguration line: the configuration's id and the line's local number within it.
 * Key of XMVERSIONCONFIGLINE.
 */
@Embeddable
public class IdVersionConfigLine implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "configid", nullable = false)
    private long configId;
    @Column(name = "localid", nullable = false)
    private short localId;

    /** For JPA only. */
    protected IdVersionConfigLine() {
        // filled by JPA
    }

    /**
     * localId is a short, so a caller passing an int literal must cast it.
     */
    public IdVersionConfigLine(final long configId, final short localId) {
        this.configId = configId;
        this.localId = localId;
    }

    public long getConfigId() {
        return configId;
    }

    public short getLocalId() {
        return localId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IdVersionConfigLine)) {
            return false;
        }
        final IdVersionConfigLine other = (IdVersionConfigLine) obj;
        return configId == other.configId && localId == other.localId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(configId) * 31 + localId;
    }

    @Override
    public String toString() {
        // Configuration, then line, e.g. "5/2".
        return configId + "/" + localId;
    }
}
