/*
 * JPA mapping of the per-element row that all versions share, holding the kind, the uuid and the
 * ModelDomain id. XmElementVersionPO refers to it and persists it together with a new version. The
 * kind is stored as its number in a Short and converted on every get and set.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An element: the row of XMELMT that all versions of the element share.
 */
@Entity
@Table(name = "xmelmt")
public class XmElementPO {

    /**
     * Primitive key: a new instance has id 0 until setId is called, since nothing in this class
     * generates ids.
     */
    @Id
    @Column(name = "id", nullable = false)
    private long id;
    /** The value of the ElementKind. */
    @Column(name = "elementkind")
    private Short elementKind;
    /**
     * The column is not null, so a uuid must be set before the row is persisted.
     */
    @Column(name = "uuid", nullable = false, length = 36)
    private String uuid;
    @Column(name = "domainid")
    private Long domainId;

    public void setId(final long id) {
        this.id = id;
    }

    /** @return the kind, null if none is stored or its number is unknown */
    public ElementKind getElementKind() {
        // The box lets the column hold null; the enum lookup runs again on every call.
        return elementKind == null ? null : ElementKind.get(elementKind.intValue());
    }

    public void setElementKind(final ElementKind elementKind) {
        // The kind's number is narrowed to short to fit the column; null clears the column.
        this.elementKind = elementKind == null ? null : Short.valueOf((short) elementKind.getValue());
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    /** @return the id of the ModelDomain holding the element (its own id for a ModelDomain), or null */
    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(final Long domainId) {
        this.domainId = domainId;
    }
}
