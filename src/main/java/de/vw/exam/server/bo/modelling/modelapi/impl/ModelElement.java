/*
 * Holds one element as read by ModelStore.load: the XMELMT row plus, when a picker of the
 * configuration holds a version, that version's key, parent, name and kind. It is the IElement the
 * model API hands out, and its nested Version is the IElementVersionPO behind getVersion.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

/**
 * An element as read from XMELMT, with the version that a picker holds of it, if any.
 */
public final class ModelElement implements IElement {

    /**
     * The version of an element that a picker holds. Saving a new version of the element moves it
     * to the new version id ({@link #setId}).
     */
    public static final class Version implements IElementVersionPO {
        /**
         * Mutable, unlike every other field here, so that setId can move it.
         */
        private IdObjBranchVersion id;
        private final Long domainId;

        Version(final IdObjBranchVersion id, final Long domainId) {
            this.id = id;
            this.domainId = domainId;
        }

        @Override
        public IdObjBranchVersion getId() {
            return id;
        }

        public void setId(final IdObjBranchVersion id) {
            this.id = id;
        }

        @Override
        public Long getDomainId() {
            return domainId;
        }
    }

    private final long id;
    private final String uuid;
    private final Long domainId;
    private final ElementKind kind;
    private final Version version;
    private final Long parentId;
    private final String name;

    /**
     * @param version the visible version, or null; parentId, name and a non-null kind belong to it
     */
    ModelElement(final long id, final String uuid, final Long domainId, final ElementKind kind, final Version version,
            final Long parentId, final String name) {
        this.id = id;
        this.uuid = uuid;
        this.domainId = domainId;
        // For an element with a version, ModelStore passes the version's kind when ElementKind.get
        // maps it, otherwise the element row's kind.
        this.kind = kind;
        this.version = version;
        // Ids for which IdUtil.isNull is true are stored as null, so callers such as the parent
        // walk in ModelAPI can stop on null alone.
        this.parentId = parentId == null || IdUtil.isNull(parentId.longValue()) ? null : parentId;
        this.name = name;
    }

    @Override
    public Long getPOId() {
        return Long.valueOf(id);
    }

    @Override
    public Long getDomainId() {
        return domainId;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public boolean hasVersion() {
        return version != null;
    }

    @Override
    public Version getVersion() {
        // load and loadAll return elements without a version rather than null, so callers that may
        // meet them check hasVersion first.
        if (version == null) {
            throw new NonExistentVersionException("Element " + IdUtil.asXML(id) + " has no version in the current configuration");
        }
        return version;
    }

    @Override
    public IElementVersionPO getIElementVersionPO() {
        // Returns the same object as getVersion, typed as the interface, and throws in the same
        // way.
        return getVersion();
    }

    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public ElementKind getElementKind() {
        return kind;
    }

    @Override
    public String getName() {
        return name;
    }
}
