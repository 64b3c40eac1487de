/*
 * Describes one relation of a change-log entry as a JAXB bean whose two values are attributes.
 * Equality and hashing go by value, so duplicate relations collapse in sets and lists of relations
 * can be compared. toString renders a relation as kind->target.
 */
package de.vw.exam.server.data.design.so.gen;

import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A relation of a change-log entry: its kind and target element. Two relations are equal when kind
 * and target are, so separately made relations can be matched in sets; set both values right after
 * creating it and do not change them while it is in a set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RelationSO {

    @XmlAttribute
    private RelationKind relationKind;
    /** The target element's id in XML form. */
    @XmlAttribute
    private String toElementId;

    public RelationKind getRelationKind() {
        return relationKind;
    }

    public void setRelationKind(final RelationKind relationKind) {
        this.relationKind = relationKind;
    }

    /** @return the target element's id in XML form */
    public String getToElementId() {
        return toElementId;
    }

    public void setToElementId(final String toElementId) {
        this.toElementId = toElementId;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RelationSO)) {
            return false;
        }
        final RelationSO other = (RelationSO) obj;
        // The enum kinds compare by identity; Objects.equals lets two relations with a null target
        // be equal.
        return relationKind == other.relationKind && Objects.equals(toElementId, other.toElementId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal relations hash alike; changing either field
        // while the relation is in a hash set leaves it in the wrong bucket, where lookups miss
        // it.
        return Objects.hash(relationKind, toElementId);
    }

    @Override
    public String toString() {
        // A missing value prints as null, e.g. "null->null" for a fresh relation.
        return relationKind + "->" + toElementId;
    }
}
