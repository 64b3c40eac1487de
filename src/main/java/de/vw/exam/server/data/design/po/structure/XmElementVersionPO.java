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
 * Persisting a version persists its element if that is new.
 */
@Entity
@Table(name = "xmelmtversion")
public class XmElementVersionPO implements IElementVersionPO {

    @EmbeddedId
    private IdObjBranchVersion id;
    /** The element; its id is the element id of {@link #id}. */
    @ManyToOne(cascade = CascadeType.PERSIST)
    @JoinColumn(name = "elementid", insertable = false, updatable = false)
    private XmElementPO element;
    @Column(name = "lockv", nullable = false)
    private short lockv;
    /** The value of the ElementKind. */
    @Column(name = "elementkind")
    private Short elementKind;
    @Column(name = "parentid")
    private Long parentId;
    @Column(name = "thename")
    private String name;
    @Column(name = "lastwritedate")
    private Long lastWriteDate;
    @Column(name = "lastwriteby")
    private String lastWriteBy;
    @Column(name = "isgeneric")
    private Boolean generic = Boolean.FALSE;
    @Column(name = "isdeprecated")
    private Boolean deprecated = Boolean.FALSE;
    @Column(name = "confidentiality")
    private Short confidentiality;
    @Column(name = "stereovalser")
    private String stereoValuesSerialized;
    @Column(name = "descrser")
    private String descriptionSerialized;
    @Column(name = "stereovalsha1")
    private String stereoValuesSha1;
    @Column(name = "descrsha1")
    private String descriptionSha1;
    @Column(name = "iconstereotypeid")
    private Long iconStereotypeId;
    @Column(name = "isconflicted")
    private Boolean conflicted = Boolean.FALSE;

    @Override
    public IdObjBranchVersion getId() {
        return id;
    }

    public void setId(final IdObjBranchVersion id) {
        this.id = id;
    }

    public XmElementPO getElement() {
        return element;
    }

    /** Sets the element; its id must be the element id of this version's id. */
    public void setElement(final XmElementPO element) {
        this.element = element;
    }

    /** @return the element's domain id, null without element or domain */
    @Override
    public Long getDomainId() {
        return element == null ? null : element.getDomainId();
    }

    public short getLockv() {
        return lockv;
    }

    public void setLockv(final short lockv) {
        this.lockv = lockv;
    }

    /** @return the kind, null if none is stored or its number is unknown */
    public ElementKind getElementKind() {
        return elementKind == null ? null : ElementKind.get(elementKind.intValue());
    }

    public void setElementKind(final ElementKind elementKind) {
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

    /** @return the time of the last write in epoch milliseconds, or null */
    public Long getLastWriteDate() {
        return lastWriteDate;
    }

    public void setLastWriteDate(final Long lastWriteDate) {
        this.lastWriteDate = lastWriteDate;
    }

    public String getLastWriteBy() {
        return lastWriteBy;
    }

    public void setLastWriteBy(final String lastWriteBy) {
        this.lastWriteBy = lastWriteBy;
    }

    /** @return the flag; false if not stored */
    public boolean isGeneric() {
        return Boolean.TRUE.equals(generic);
    }

    public void setGeneric(final boolean generic) {
        this.generic = Boolean.valueOf(generic);
    }

    /** @return the flag; false if not stored */
    public boolean isDeprecated() {
        return Boolean.TRUE.equals(deprecated);
    }

    public void setDeprecated(final boolean deprecated) {
        this.deprecated = Boolean.valueOf(deprecated);
    }

    /** @return the confidentiality code, or null */
    public Short getConfidentiality() {
        return confidentiality;
    }

    public void setConfidentiality(final Short confidentiality) {
        this.confidentiality = confidentiality;
    }

    public String getStereoValuesSerialized() {
        return stereoValuesSerialized;
    }

    public void setStereoValuesSerialized(final String stereoValuesSerialized) {
        this.stereoValuesSerialized = stereoValuesSerialized;
    }

    public String getDescriptionSerialized() {
        return descriptionSerialized;
    }

    public void setDescriptionSerialized(final String descriptionSerialized) {
        this.descriptionSerialized = descriptionSerialized;
    }

    public String getStereoValuesSha1() {
        return stereoValuesSha1;
    }

    public void setStereoValuesSha1(final String stereoValuesSha1) {
        this.stereoValuesSha1 = stereoValuesSha1;
    }

    public String getDescriptionSha1() {
        return descriptionSha1;
    }

    public void setDescriptionSha1(final String descriptionSha1) {
        this.descriptionSha1 = descriptionSha1;
    }

    /** @return the element id of the icon stereotype, or null */
    public Long getIconStereotypeId() {
        return iconStereotypeId;
    }

    public void setIconStereotypeId(final Long iconStereotypeId) {
        this.iconStereotypeId = iconStereotypeId;
    }

    /** @return the flag; false if not stored */
    public boolean isConflicted() {
        return Boolean.TRUE.equals(conflicted);
    }

    public void setConflicted(final boolean conflicted) {
        this.conflicted = Boolean.valueOf(conflicted);
    }
}
