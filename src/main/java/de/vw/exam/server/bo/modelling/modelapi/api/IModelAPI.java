package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read access to the model of the caller context's session. An element's version is the one that
 * the current configuration's version picker of the element's domain holds.
 */
public interface IModelAPI {

    /**
     * Drops every cached model data of the model, so that later reads see the database.
     *
     * @param modelName the model, may be null
     */
    void clearCache(String modelName);

    /** @return the schema of the model with its parameters */
    XmSchemaPO getSchema();

    /**
     * @param elementIds the elements
     * @param kinds the kinds of the versions to return, or null for all kinds
     * @param includeDeleted whether versions deleted in their picker are returned too
     * @return the versions of the elements and of everything they contain
     */
    List<IdObjBranchVersion> getContainedPOs(List<Long> elementIds, Set<ElementKind> kinds, boolean includeDeleted);

    /**
     * @param elementIds the elements
     * @return the existing elements by id; an element has no version when no picker holds one
     */
    Map<Long, IElement> getElementsById(List<Long> elementIds);

    /**
     * @param elementIds the elements
     * @param kinds the kinds the elements must have, or null for all kinds
     * @param includeDeleted whether a version deleted in its picker counts as a version
     * @return the existing elements of those kinds by id, with or without version
     */
    Map<Long, IElement> findElementsById(Set<Long> elementIds, Set<ElementKind> kinds, boolean includeDeleted);

    /**
     * Adds the elements and all their ancestors to the hierarchy.
     *
     * @param elementIds the elements
     * @param parentHierarchy the hierarchy to fill
     */
    void addParentHierarchy(Set<Long> elementIds, ParentHierarchy parentHierarchy);
}
