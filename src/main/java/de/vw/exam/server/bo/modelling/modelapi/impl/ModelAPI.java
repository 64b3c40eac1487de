/*
 * Serves read access to the session model of the caller context, taking the session from
 * CallerContext on every call. Element lookups and containment go through ModelStore.run, so they
 * see the rows the importer wrote by SQL on the same connection. getSchema and clearCache use the
 * session's current EntityManager directly.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.hibernate.SecondLevelCacheUtil;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

/**
 * Read access to the model of the caller context's session, on its current EntityManager.
 */
@Stateless(name = "ModelAPILocal")
@Local(ModelAPILocal.class)
public class ModelAPI implements ModelAPILocal {

    @Override
    public void clearCache(final String modelName) {
        SecondLevelCacheUtil.removeAllElements(modelName);
        final EntityManager em = ExamEntityManagerProvider.getInstance(CallerContext.getSessionIdWithModel())
                .getCurrentEntityManager();
        // Pending changes are flushed first, because clear detaches every managed entity and would
        // drop changes not yet written.
        if (em.getTransaction().isActive()) {
            em.flush();
        }
        em.clear();
    }

    @Override
    public XmSchemaPO getSchema() {
        // Ordered by id with a single result, so a model with several schema rows yields the one
        // with the lowest id.
        final List<XmSchemaPO> schemas = ExamEntityManagerProvider.getInstance(CallerContext.getSessionIdWithModel())
                .getCurrentEntityManager().createQuery("select s from XmSchemaPO s order by s.id", XmSchemaPO.class)
                .setMaxResults(1).getResultList();
        if (schemas.isEmpty()) {
            throw new ServerInternalErrorException("The model has no schema", "XMSCHEMA", null);
        }
        return schemas.get(0);
    }

    @Override
    public List<IdObjBranchVersion> getContainedPOs(final List<Long> elementIds, final Set<ElementKind> kinds,
            final boolean includeDeleted) {
        // Null pickers make contained use each domain's picker from the current configuration.
        // contained returns only elements that have a version, so getVersion in versionsOf does
        // not throw here.
        return ModelStore.run(CallerContext.getSessionIdWithModel(), s -> versionsOf(s.contained(elementIds, includeDeleted, null), kinds));
    }

    /** @return the versions of the elements whose kind is in kinds (null: all) */
    static List<IdObjBranchVersion> versionsOf(final List<ModelElement> elements, final Set<ElementKind> kinds) {
        final List<IdObjBranchVersion> result = new ArrayList<>();
        for (final ModelElement e : elements) {
            if (kinds == null || kinds.contains(e.getElementKind())) {
                result.add(e.getVersion().getId());
            }
        }
        return result;
    }

    @Override
    public Map<Long, IElement> getElementsById(final List<Long> elementIds) {
        // Deleted versions are left out and every kind is kept. Ids without an XMELMT row are
        // absent from the result.
        return find(elementIds, null, false);
    }

    @Override
    public Map<Long, IElement> findElementsById(final Set<Long> elementIds, final Set<ElementKind> kinds,
            final boolean includeDeleted) {
        return find(elementIds, kinds, includeDeleted);
    }

    private static Map<Long, IElement> find(final Iterable<Long> elementIds, final Set<ElementKind> kinds,
            final boolean includeDeleted) {
        final List<Long> ids = new ArrayList<>();
        // The ids are copied into a list because loadAll takes a Collection. The LinkedHashMap
        // copy keeps the requested order and turns the map of ModelElement into the declared map
        // of IElement.
        elementIds.forEach(ids::add);
        return ModelStore.run(CallerContext.getSessionIdWithModel(),
                s -> new LinkedHashMap<Long, IElement>(s.loadAll(ids, kinds, includeDeleted)));
    }

    @Override
    public void addParentHierarchy(final Set<Long> elementIds, final ParentHierarchy parentHierarchy) {
        ModelStore.run(CallerContext.getSessionIdWithModel(), s -> {
            for (final Long id : elementIds) {
                Long next = id;
                // Walks up from each element until it reaches one the hierarchy already holds, a
                // null parent, or an id without an XMELMT row.
                while (next != null && parentHierarchy.getElement(next) == null) {
                    final ModelElement e = s.load(next.longValue(), null, false);
                    if (e == null) {
                        break;
                    }
                    parentHierarchy.addElement(next, e.getName(), e.getParentId(), e.getDomainId(), e.getElementKind(),
                            e.hasVersion());
                    // An element without a visible version has a null parent, so the walk ends
                    // there and its ancestors are not added.
                    next = e.getParentId();
                }
            }
            return null;
        });
    }
}
