/*
 * JPA mapping of one version row, keyed by element, branch and version, with name, parent, kind,
 * write stamp, and serialized stereotype values and description together with their hashes. The
 * element association reads the elementid column but never writes it, because the embedded id owns
 * that column, so setId and setElement must agree. Cascade PERSIST means that persisting a version
 * with a new XmElementPO inserts both rows in one step. getDomainId delegates to the element, so a
 * version without an element reports no domain.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A version of an element: a row of XMELMTVERSION. The flags of a new version start false.
 * Columns it does not map (lockv, confidentiality, iconstereotypeid, isconflicted) take their defaults.
 * Persisting a version persists its element if that is new.
 */
@Entity
@Table(name = "xmelmtversion")
public class XmElementVersionPO implements IElementVersionPO {

    /**
     * Composite key; its element id is the value written to elementid.
     */
    @EmbeddedId
    private IdObjBranchVersion id;
    /** The element; its id is the element id of {@link #id}. */
    @ManyToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "elementid", insertable = false, updatable = false)
    private XmElementPO element;
    /** The value of the ElementKind. */
    @Column(name = "elementkind")
    private Short elementKind;
    /**
     * Both null and 0 mean no parent, so a test for a parent must check both.
     */
    @Column(name = "parentid")
    private Long parentId;
    @Column(name = "thename")
    private String name;
    @Column(name = "lastwritedate")
    private Long lastWriteDate;
    /**
     * The write date and writer are filled only through their setters; nothing here sets them on
     * save.
     */
    @Column(name = "lastwriteby")
    private String lastWriteBy;
    /** Written false, as the import rows of a version hold it; nothing reads it through this PO. */
    @Column(name = "isgeneric")
    private Boolean generic = Boolean.FALSE;
    /** Written false, as {@link #generic}. */
    @Column(name = "isdeprecated")
    private Boolean deprecated = Boolean.FALSE;
    /**
     * The serialized stereotype values and their hash are set separately; this class neither
     * computes nor checks the hash, so callers keep the two in step.
     */
    @Column(name = "stereovalser")
    private String stereoValuesSerialized;
    /**
     * The description text and descrsha1 are set separately in the same way as the stereotype
     * values and their hash.
     */
    @Column(name = "descrser")
    private String descriptionSerialized;
    @Column(name = "stereovalsha1")
    private String stereoValuesSha1;
    @Column(name = "descrsha1")
    private String descriptionSha1;

    @Override
    public IdObjBranchVersion getId() {
        return id;
    }

    /**
     * Leaves element unchanged, so after a new id the element must be replaced to match
     * id.getElementId().
     */
    public void setId(final IdObjBranchVersion id) {
        this.id = id;
    }

    public XmElementPO getElement() {
        return element;
    }

    /** Sets the element; its id must be the element id of this version's id. */
    public void setElement(final XmElementPO element) {
        // Nothing here compares the two ids; a mismatch is not detected by this class.
        this.element = element;
    }

    /** @return the element's domain id, null without element or domain */
    @Override
    public Long getDomainId() {
        return element == null ? null : element.getDomainId();
    }

    /** @return the kind, null if none is stored or its number is unknown */
    public ElementKind getElementKind() {
        // Stored as a number, as in XmElementPO; the version and the element each have their own
        // kind column, and this class does not keep the two in step.
        return elementKind == null ? null : ElementKind.get(elementKind.intValue());
    }

    public void setElementKind(final ElementKind elementKind) {
        // The kind's number is narrowed to short to fit the column; null clears the column.
        this.elementKind = elementKind == null ? null : Short.valueOf((short) elementKind.getValue());
    }

    /** @return the parent's id, null or 0 for none */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(final Long parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLastWriteDate(final Long lastWriteDate) {
        this.lastWriteDate = lastWriteDate;
    }

    public void setLastWriteBy(final String lastWriteBy) {
        this.lastWriteBy = lastWriteBy;
    }

    public void setStereoValuesSerialized(final String stereoValuesSerialized) {
        this.stereoValuesSerialized = stereoValuesSerialized;
    }

    public void setDescriptionSerialized(final String descriptionSerialized) {
        this.descriptionSerialized = descriptionSerialized;
    }

    public void setStereoValuesSha1(final String stereoValuesSha1) {
        this.stereoValuesSha1 = stereoValuesSha1;
    }

    public void setDescriptionSha1(final String descriptionSha1) {
        this.descriptionSha1 = descriptionSha1;
    }
}
