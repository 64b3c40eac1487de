/*
 * Computes refactorings (kind conversions, implementation-type changes, deletions, moves and
 * renames) as changes recorded in a SaveContext. Every public method opens the session's
 * ModelStore through ModelStore.run, loads the affected elements with requireVersion or load,
 * checks the request, and records only what differs from the loaded state. A kind conversion may
 * pass illegal direct children to delete. delete marks whole subtrees deleted and collects the
 * relations that the remaining elements' current versions hold to them. rename differs from the
 * others: it adds to a context passed in by the caller instead of creating a new one.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.local.RefactorModelAPILocal;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Refactorings of the model of the session, computed on the versions of the current configuration.
 * Nothing is written; the returned contexts are saved by the change model API.
 */
@Stateless(name = "RefactorModelAPILocal")
@Local(RefactorModelAPILocal.class)
public class RefactorModelAPI implements RefactorModelAPILocal {

    /**
     * Kinds that convertClass converts into each other; convert rejects a request unless both the
     * element's kind and the new kind are in the set it is given.
     */
    private static final Set<ElementKind> CLASS_KINDS = EnumSet.of(ElementKind.INTERFACE, ElementKind.IMPLEMENTATION);
    private static final Set<ElementKind> PARAMETER_CONTAINERS =
            EnumSet.of(ElementKind.PARAMETER_SET, ElementKind.PARAMETER_CLASS);
    /**
     * Test flow kinds that convertTestFlows converts into each other.
     */
    private static final Set<ElementKind> TEST_FLOWS = EnumSet.of(ElementKind.LEGACY_ADMIN_CASE,
            ElementKind.LEGACY_TEST_CASE, ElementKind.TEST_ACTIVITY, ElementKind.TEST_SEQUENCE);
    /**
     * A single kind, so convertOperationImplType can never change an element's kind, only its
     * implementation type.
     */
    private static final Set<ElementKind> OPERATIONS = EnumSet.of(ElementKind.OPERATION_IMPLEMENTATION);
    /**
     * Returns every relation row pointing at one element, with the branch and version of the
     * source version that owns it; delete compares these with the source's current version.
     */
    private static final String FETCH_REFERRERS =
            "select fromelementid,frombranchid,fromversionid from XMRELATION where toelementid=?";

    @Override
    public SaveContext convertClass(final String sessionId, final ElementKind newKind, final Long elementId) {
        // Boolean.FALSE makes convert check the direct children, and any child the new kind may
        // not contain fails the conversion instead of being deleted.
        return convert(sessionId, CLASS_KINDS, newKind, Collections.singletonList(elementId), null, Boolean.FALSE);
    }

    @Override
    public SaveContext convertParameterContainer(final String sessionId, final ElementKind newKind,
            final List<Long> elementIds, final boolean mayDelete) {
        // Boxing mayDelete turns the children check on; with true, children not allowed under the
        // new kind are deleted together with their subtrees.
        return convert(sessionId, PARAMETER_CONTAINERS, newKind, elementIds, null, Boolean.valueOf(mayDelete));
    }

    @Override
    public SaveContext convertOperationImplType(final String sessionId, final List<Long> elementIds,
            final ImplementationType implAs) {
        // The implementation type's value is passed as implAs, and the null flag skips the
        // children check.
        return convert(sessionId, OPERATIONS, ElementKind.OPERATION_IMPLEMENTATION, elementIds,
                Integer.valueOf(implAs.getValue()), null);
    }

    @Override
    public SaveContext convertTestFlows(final String sessionId, final ElementKind kind,
            final ImplementationDiagramType implDgm, final List<Long> elementIds) {
        // The diagram type's value travels in the implAs slot, and children of test flows are
        // never checked.
        return convert(sessionId, TEST_FLOWS, kind, elementIds, Integer.valueOf(implDgm.getValue()), null);
    }

    /**
     * @param kinds the kinds that may be converted into each other
     * @param implAs the new implementation type, or null to keep it
     * @param mayDeleteChildren null: children are not checked; else whether children that the new
     *            kind may not contain are deleted (true) or make the conversion fail (false)
     */
    private static SaveContext convert(final String sessionId, final Set<ElementKind> kinds, final ElementKind newKind,
            final List<Long> elementIds, final Integer implAs, final Boolean mayDeleteChildren) {
        // One context collects the changes of all elements; ModelStore.run supplies the store for
        // the session and the lambda fills the context.
        final SaveContext ctx = new SaveContext();
        ModelStore.run(sessionId, s -> {
            for (final Long id : elementIds) {
                final ModelElement e = requireVersion(s, id.longValue());
                // newKind is checked inside the loop, so an empty elementIds list returns an empty
                // context even when newKind is outside the set.
                if (!kinds.contains(e.getElementKind()) || !kinds.contains(newKind)) {
                    throw new ImportNotPossibleException(String.format("Cannot convert element %s of kind %s to %s",
                            IdUtil.asXML(id), EnumPresentationUtil.getEnglishText(e.getElementKind()),
                            EnumPresentationUtil.getEnglishText(newKind)), null);
                }
                // The kind is recorded only when it changes; converting an INTERFACE to INTERFACE
                // records no kind but convertClass still checks its children.
                if (e.getElementKind() != newKind) {
                    ctx.change(id).setKind(newKind);
                }
                // implAs is recorded even when it equals the current value, because the loaded
                // element's implementation type is not compared here.
                if (implAs != null) {
                    ctx.change(id).setImplAs(implAs);
                }
                if (mayDeleteChildren != null) {
                    // The check uses newKind, not the kind the element was loaded with, since the
                    // conversion is not yet saved.
                    convertChildren(s, ctx, e, newKind, mayDeleteChildren.booleanValue());
                }
            }
            return null;
        });
        return ctx;
    }

    /**
     * Finds the direct children of e that the new kind may not contain, and either fails or
     * deletes them with everything below them.
     */
    private static void convertChildren(final ModelStore s, final SaveContext ctx, final ModelElement e,
            final ElementKind newKind, final boolean mayDelete) throws SQLException {
        final List<Long> illegal = new ArrayList<>();
        // contained yields the whole subtree, including e itself as delete relies on, so the
        // parent id comparison below keeps only direct children; deeper elements go with their
        // deleted parent.
        for (final ModelElement child : s.contained(Collections.singletonList(e.getPOId()), false, null)) {
            // A null set of allowed container kinds counts as allowing none, so such a child is
            // always illegal.
            final Set<ElementKind> parents = ElementKindUtil.getDirectContainerTypesPO(child.getElementKind());
            if (e.getPOId().equals(child.getParentId()) && (parents == null || !parents.contains(newKind))) {
                illegal.add(child.getPOId());
            }
        }
        // The error lists every illegal id; with mayDelete nothing is thrown and the list goes to
        // delete, which also runs when the list is empty.
        if (!illegal.isEmpty() && !mayDelete) {
            throw new ImportNotPossibleException(String.format("Cannot convert element %s to %s: it contains %s",
                    IdUtil.asXML(e.getPOId()), EnumPresentationUtil.getEnglishText(newKind),
                    illegal.stream().map(IdUtil::asXML).toList()), null);
        }
        delete(s, ctx, illegal);
    }

    @Override
    public SaveContext deleteElements(final String sessionId, final List<String> elementIds,
            final IJobProgressMonitor monitor) {
        // Cancellation is checked once, before any work, and all ids are converted before the
        // store is opened, so a malformed id fails first.
        monitor.checkCancel();
        monitor.beginTask("Collecting " + elementIds.size() + " elements to delete...");
        final List<Long> ids = new ArrayList<>();
        for (final String xmlId : elementIds) {
            ids.add(Long.valueOf(IdUtil.asVAL(xmlId)));
        }
        final SaveContext ctx = new SaveContext();
        ModelStore.run(sessionId, s -> {
            delete(s, ctx, ids);
            return null;
        });
        return ctx;
    }

    /**
     * Marks the elements and everything they contain as deleted, and removes the relations of the
     * remaining elements' current versions to them.
     */
    private static void delete(final ModelStore s, final SaveContext ctx, final List<Long> elementIds) throws SQLException {
        // Holds every element of the subtrees being deleted; below it serves both as the targets
        // to look up and as the referrers to ignore.
        final Set<Long> deleted = new HashSet<>();
        for (final ModelElement e : s.contained(elementIds, false, null)) {
            deleted.add(e.getPOId());
            ctx.change(e.getPOId()).setDeleted(true);
        }
        // One query per deleted element.
        for (final Long target : deleted) {
            try (PreparedStatement ps = s.prepare(FETCH_REFERRERS)) {
                ps.setLong(1, target.longValue());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        final long from = rs.getLong(1);
                        final Map<Long, SaveContext.Change> changes = ctx.getUnmodifiableElements();
                        // A referrer that is itself deleted is skipped, whether in this call or
                        // earlier in the same context, e.g. by a previous element of one convert
                        // call.
                        if (deleted.contains(Long.valueOf(from))
                                || (changes.containsKey(Long.valueOf(from)) && changes.get(Long.valueOf(from)).isDeleted())) {
                            continue;
                        }
                        // The referrer is loaded in the current configuration, and a row counts
                        // only if its branch and version match that version; for example, a row
                        // from version 3 is ignored when version 4 of the same branch is current.
                        final ModelElement referrer = s.load(from, null, false);
                        if (referrer != null && referrer.hasVersion()
                                && referrer.getVersion().getId().getBranchId() == rs.getInt(2)
                                && referrer.getVersion().getId().getVersionId() == rs.getInt(3)) {
                            ctx.change(Long.valueOf(from)).getRemovedRelationTargets().add(target);
                        }
                    }
                }
            }
        }
    }

    @Override
    public SaveContext moveElementsTo(final String sessionId, final String newParentId, final List<String> elementIds,
            final boolean skipContainmentCheck, final boolean refactor, final IJobProgressMonitor monitor) {
        // The parent id is converted once, and the parent must have a version in the current
        // configuration before any element is checked.
        final Long parentId = Long.valueOf(IdUtil.asVAL(newParentId));
        final SaveContext ctx = new SaveContext();
        ModelStore.run(sessionId, s -> {
            final ModelElement parent = s.load(parentId.longValue(), null, false);
            if (parent == null || !parent.hasVersion()) {
                throw new ImportNotPossibleException("New parent " + newParentId + " has no version in the current configuration", null);
            }
            for (final String xmlId : elementIds) {
                // Cancellation is checked before each element.
                monitor.checkCancel();
                final ModelElement e = requireVersion(s, IdUtil.asVAL(xmlId));
                final Set<ElementKind> parents = ElementKindUtil.getDirectContainerTypesPO(e.getElementKind());
                // skipContainmentCheck bypasses only this kind check; the cycle check below always
                // runs.
                if (!skipContainmentCheck && (parents == null || !parents.contains(parent.getElementKind()))) {
                    throw new ImportNotPossibleException(String.format("Cannot move %s of kind %s under %s of kind %s",
                            xmlId, EnumPresentationUtil.getEnglishText(e.getElementKind()), newParentId,
                            EnumPresentationUtil.getEnglishText(parent.getElementKind())), null);
                }
                // Walks from the new parent up through its ancestors until a parent id is null or
                // cannot be loaded; moving A under its child B visits B, then A, and fails.
                for (ModelElement a = parent; a != null;
                        a = a.getParentId() == null ? null : s.load(a.getParentId().longValue(), null, false)) {
                    if (a.getPOId().equals(e.getPOId())) {
                        throw new ImportNotPossibleException(String.format(
                                "Cannot move %s under %s: it is the element or lies below it", xmlId, newParentId), null);
                    }
                }
                // An element already under the new parent gets no change.
                if (!parentId.equals(e.getParentId())) {
                    ctx.change(e.getPOId()).setParentId(parentId);
                }
            }
            return null;
        });
        return ctx;
    }

    @Override
    public SaveContext rename(final String sessionId, final SaveContext ctx, final Map<String, String> idsToName) {
        ModelStore.run(sessionId, s -> {
            for (final Map.Entry<String, String> entry : idsToName.entrySet()) {
                final String name = entry.getValue();
                // Empty names are rejected before the element is loaded.
                if (StringUtil.isEmpty(name)) {
                    throw new ImportNotPossibleException("Cannot rename " + entry.getKey() + " to an empty name", null);
                }
                final ModelElement e = requireVersion(s, IdUtil.asVAL(entry.getKey()));
                // Only a name that differs from the current version's name is recorded.
                if (!name.equals(e.getName())) {
                    ctx.change(e.getPOId()).setName(name);
                }
            }
            return null;
        });
        return ctx;
    }

    /**
     * Loads the element in the current configuration and fails with NonExistentVersionException,
     * unlike the other checks here, which throw ImportNotPossibleException.
     */
    private static ModelElement requireVersion(final ModelStore s, final long elementId) throws SQLException {
        final ModelElement e = s.load(elementId, null, false);
        if (e == null || !e.hasVersion()) {
            throw new NonExistentVersionException("Element " + IdUtil.asXML(elementId) + " has no version in the current configuration");
        }
        return e;
    }
}
