/*
 * Maps the package detail row of an element version and passes every property setter on to the
 * linked version PO. The package shares its three-part key with that version, and the join reuses
 * the same id columns read-only, so the key is written once, through the embedded id. Callers set
 * the id, then the version, then the properties. A property setter called before the version is
 * set throws IllegalStateException naming the id, while the domain id can be read without a
 * version, as null.
 */
package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * The package detail of an element version (packages and ModelDomains): a row of XMELMTPACKAGE.
 * The version-level properties (kind, name, parent, description, stereotype values) belong to its
 * {@link XmElementVersionPO}, so they are set through this PO only after
 * {@link #setElementVersion(XmElementVersionPO)}. Persisting a package persists a new version and
 * element with it. The other package columns (syncid, externbaseline, synccontextser) stay empty.
 */
@Entity
@Table(name = "xmelmtpackage")
public class XmPackagePO implements IElementVersionPO {

    /**
     * Format of the error thrown by version(); the %s receives the id's toString, for example
     * "12/1/3", or "null" when no id is set yet.
     */
    private static final String E_NO_VERSION = "The element version of package %s is not set";

    @EmbeddedId
    private IdObjBranchVersion id;
    /** The version row with the same id. */
    @OneToOne(cascade = CascadeType.PERSIST)
    @JoinColumns({
            // These join columns are the id columns again, so they are read-only here; JPA then
            // writes each column only through the embedded id instead of mapping it twice for
            // writing.
            @JoinColumn(name = "elementid", referencedColumnName = "elementid", insertable = false, updatable = false),
            @JoinColumn(name = "branchid", referencedColumnName = "branchid", insertable = false, updatable = false),
            @JoinColumn(name = "versionid", referencedColumnName = "versionid", insertable = false, updatable = false)})
    private XmElementVersionPO elementVersion;
    /** Lock counter of the detail row; a new row starts at 0. */
    @Column(name = "lockv2", nullable = false)
    private short lockv2;

    @Override
    public IdObjBranchVersion getId() {
        return id;
    }

    public void setId(final IdObjBranchVersion id) {
        this.id = id;
    }

    public XmElementVersionPO getElementVersion() {
        return elementVersion;
    }

    /** Sets the version; its id must equal this package's id. */
    public void setElementVersion(final XmElementVersionPO elementVersion) {
        // The equality of the two ids is not checked here; keeping them equal is up to the caller.
        this.elementVersion = elementVersion;
    }

    /** @return the domain id of the version's element, null without version, element or domain */
    @Override
    public Long getDomainId() {
        // Unlike the setters, this does not require a version, so it can be asked of a package
        // before setElementVersion.
        return elementVersion == null ? null : elementVersion.getDomainId();
    }

    /**
     * Guard used by every property setter, so a value is never silently dropped when the version
     * is missing.
     */
    private XmElementVersionPO version() {
        if (elementVersion == null) {
            throw new IllegalStateException(String.format(E_NO_VERSION, id));
        }
        return elementVersion;
    }

    /**
     * Like the setters below, this writes straight to the version PO; this row keeps no copy, so
     * the value is stored with the version row.
     */
    public void setElementKind(final ElementKind elementKind) {
        version().setElementKind(elementKind);
    }

    public void setName(final String name) {
        version().setName(name);
    }

    public void setParentId(final Long parentId) {
        version().setParentId(parentId);
    }

    public void setDescriptionSerialized(final String descriptionSerialized) {
        version().setDescriptionSerialized(descriptionSerialized);
    }

    public void setDescriptionSha1(final String descriptionSha1) {
        version().setDescriptionSha1(descriptionSha1);
    }

    public void setStereoValuesSerialized(final String stereoValuesSerialized) {
        version().setStereoValuesSerialized(stereoValuesSerialized);
    }

    public void setStereoValuesSha1(final String stereoValuesSha1) {
        version().setStereoValuesSha1(stereoValuesSha1);
    }
}
