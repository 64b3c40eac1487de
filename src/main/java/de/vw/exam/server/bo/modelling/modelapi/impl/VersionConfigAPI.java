/*
 * Manages model domains and their version pickers, each of which holds one picked version per
 * element for a domain and branch. Import saves each domain on a fresh branch and gives it a
 * latest picker. publishElements creates or reuses the published picker of that branch and copies
 * the chosen element versions from latest into it. compareLatest then reports the elements whose
 * picked versions differ between those two pickers. Every operation does its SQL and JPA work
 * through ModelStore.run for the session, and publishElements spreads its work over three such
 * runs.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.AssignSubjectData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.versionconfig.VersionConfigPOAccessor;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.xml.ModifyVersioningDocSOXML;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

/**
 * Versioning of the model of the session: pickers, model domains and model configurations.
 */
@Stateless(name = "VersionConfigAPILocal")
@Local(IVersionConfigAPI.class)
public class VersionConfigAPI implements IVersionConfigAPI {

    /** The kind of the pickers that hold the published versions of a domain. */
    private static final String PUBLISHED = "P";
    /**
     * Kind literal of the latest pickers; together with PUBLISHED it is the kind argument of
     * findPicker and createPicker.
     */
    private static final String LATEST = VersionPickerKind.LATEST.getLiteral();
    /**
     * Reads every element version a picker holds; copyPickedElementVersions treats any non-null
     * isdeleted value as a deletion mark.
     */
    private static final String FETCH_PICKED_ALL =
            "select elementid,branchid,versionid,isdeleted from XMVERSIONRELPICKER2ELEMENT where pickerid=?";
    private static final String UPDATE_PICKER_WRITTEN = "update XMVERSIONPICKER set lastwritedate=?,lastwriteby=? where id=?";
    private static final String FETCH_ELEMENT_ID = "select id from XMELMT where id=?";
    private static final String FETCH_MODEL_DOMAIN = "select id from XMMODELDOMAIN where id=?";
    private static final String INSERT_MODEL_DOMAIN = "insert into XMMODELDOMAIN(id)values(?)";
    private static final String INSERT_RIGHT = "insert into XMAUTHRELUSER2ELEMENT(elementid,authority,userorgroupid)values(?,?,?)";
    private static final String INSERT_CIRCLE = "insert into XMAUTHRELCIRCLE2ELEMENT(circleid,elementid)values(?,?)";
    private static final String FETCH_PICKER_BRANCH = "select targetbranchid from XMVERSIONPICKER where id=?";
    private static final String UPDATE_PICKER_DESCRIPTION = "update XMVERSIONPICKER set descrser=? where id=?";
    /**
     * Returns the distinct branch ids on which the element has versions, in ascending order.
     */
    private static final String FETCH_BRANCHES = "select distinct branchid from XMELMTVERSION where elementid=? order by branchid";

    @Override
    public List<IdObjBranchVersion> getContainedPOs(final String sessionId, final List<Long> elementIds,
            final Set<ElementKind> kinds, final boolean includeDeleted, final List<Long> pickerIds) {
        // Loads everything contained in the given elements as seen through pickerIds, then reduces
        // it with ModelAPI.versionsOf and the kinds.
        return ModelStore.run(sessionId, s -> ModelAPI.versionsOf(s.contained(elementIds, includeDeleted, pickerIds), kinds));
    }

    @Override
    public List<Long> compareLatest(final String sessionId, final Map<Long, List<Long>> elementsByDomain,
            final Map<Long, Integer> branchByDomain) {
        return ModelStore.run(sessionId, s -> {
            final List<Long> differing = new ArrayList<>();
            for (final Map.Entry<Long, List<Long>> entry : elementsByDomain.entrySet()) {
                // branchByDomain needs an entry for every domain in elementsByDomain, or intValue
                // throws a NullPointerException.
                final int branchId = branchByDomain.get(entry.getKey()).intValue();
                final Long latest = s.findPicker(entry.getKey().longValue(), LATEST, branchId);
                final Long published = s.findPicker(entry.getKey().longValue(), PUBLISHED, branchId);
                for (final Long id : entry.getValue()) {
                    // A missing picker yields null for every element. With no published picker,
                    // each element the latest picker holds is reported, while an element held by
                    // neither picker is not.
                    if (!Objects.equals(pickedVersion(s, latest, id), pickedVersion(s, published, id))) {
                        differing.add(id);
                    }
                }
            }
            return differing;
        });
    }

    /** @return the version that the picker holds of the element and has not deleted, or null */
    private static IdObjBranchVersion pickedVersion(final ModelStore s, final Long pickerId, final Long elementId)
            throws SQLException {
        // Loads through this one picker only; a null picker gives null without touching the store.
        final ModelElement e = pickerId == null ? null : s.load(elementId.longValue(), List.of(pickerId), false);
        return e == null || !e.hasVersion() ? null : e.getVersion().getId();
    }

    @Override
    public void copyPickedElementVersions(final String sessionId, final long fromPickerId, final long toPickerId,
            final Collection<Long> elementIds) {
        ModelStore.run(sessionId, s -> {
            // Rows are gathered in query order before any pick is written, so the read statement
            // is closed before the target picker changes; a null elementIds copies every row.
            final Map<IdObjBranchVersion, Boolean> picked = new LinkedHashMap<>();
            try (PreparedStatement ps = s.prepare(FETCH_PICKED_ALL)) {
                ps.setLong(1, fromPickerId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (elementIds == null || elementIds.contains(Long.valueOf(rs.getLong(1)))) {
                            // Each key is one element version, and its value tells whether the
                            // source picker marks it deleted.
                            picked.put(new IdObjBranchVersion(rs.getLong(1), rs.getInt(2), rs.getInt(3)),
                                    Boolean.valueOf(rs.getObject(4) != null));
                        }
                    }
                }
            }
            for (final Map.Entry<IdObjBranchVersion, Boolean> e : picked.entrySet()) {
                final boolean deleted = e.getValue().booleanValue();
                // An element deleted in the source that the target does not hold stays absent there.
                if (!deleted || s.pickedVersion(toPickerId, e.getKey().getElementId()) != null) {
                    s.pick(toPickerId, e.getKey(), deleted);
                }
            }
            return null;
        });
    }

    @Override
    public List<IElement> saveModelDomainsOnImport(final String sessionId, final List<ModelDomainData> domains,
            final ParentHierarchy parentHierarchy) {
        // All domains are saved in one run, and the result lists them in input order.
        return ModelStore.run(sessionId, s -> {
            final List<IElement> result = new ArrayList<>();
            for (final ModelDomainData data : domains) {
                result.add(saveModelDomain(s, data, parentHierarchy));
            }
            return result;
        });
    }

    /**
     * Saves the domain's version (with its element if that is new) on a new branch as version 1,
     * gives it its rights and circles, and creates its latest picker, which holds that version. The
     * published picker follows with the first publication.
     */
    private static IElement saveModelDomain(final ModelStore s, final ModelDomainData data,
            final ParentHierarchy parentHierarchy) throws SQLException {
        final XmPackagePO p = data.getPackagePO();
        final XmElementVersionPO v = p.getElementVersion();
        final XmElementPO e = v.getElement();
        final long domainId = p.getId().getElementId();
        // A missing parent and a parent id that IdUtil.isNull accepts both become null, giving a
        // domain without a parent.
        final Long parentId = v.getParentId() == null || IdUtil.isNull(v.getParentId().longValue()) ? null : v.getParentId();
        // A parent counts as existing if it is part of the imported hierarchy or already has a row
        // in XMELMT; otherwise the import fails before anything is written.
        if (parentId != null && parentHierarchy.getElement(parentId) == null
                && s.queryLongs(FETCH_ELEMENT_ID, parentId).isEmpty()) {
            throw new ImportNotPossibleException("Parent " + IdUtil.asXML(parentId) + " of ModelDomain "
                    + IdUtil.asXML(domainId) + " does not exist", null);
        }
        // The element id from the import is kept while branch and version are replaced, and p and
        // v both get this id before they are persisted.
        final IdObjBranchVersion id = new IdObjBranchVersion(domainId, s.createBranch(), 1);
        p.setId(id);
        v.setId(id);
        v.setParentId(parentId);
        // The write date and author come from the store's transaction, not from the imported data.
        v.setLastWriteDate(Long.valueOf(s.txTime()));
        v.setLastWriteBy(s.userFullName());
        // The element row takes its kind from the version and names itself as its own domain.
        e.setElementKind(v.getElementKind());
        e.setDomainId(Long.valueOf(domainId));
        final EntityManager em = s.getEntityManager();
        em.persist(p);
        // Flushing writes the persisted rows before the plain SQL statements below, which use the
        // domain id.
        em.flush();
        // The domain row is inserted only once, so saving a domain that already has one adds a
        // branch without a second XMMODELDOMAIN row.
        if (s.queryLongs(FETCH_MODEL_DOMAIN, Long.valueOf(domainId)).isEmpty()) {
            s.update(INSERT_MODEL_DOMAIN, Long.valueOf(domainId));
        }
        // Writes one right row per subject and right; two subjects with three rights each give six
        // rows.
        for (final AssignSubjectData subject : data.getRightsData()) {
            for (final AuthRight right : subject.getRights()) {
                s.update(INSERT_RIGHT, Long.valueOf(domainId), right.getLiteral(), Integer.valueOf(subject.getSubjectId()));
            }
        }
        for (final Integer circleId : data.getCircleIds()) {
            s.update(INSERT_CIRCLE, circleId, Long.valueOf(domainId));
        }
        s.pick(s.createPicker(domainId, LATEST, id.getBranchId(), v.getName() + " (Latest)"), id, false);
        // The returned element has the domain as its own domain and the saved version as its
        // current version.
        return new ModelElement(domainId, e.getUuid(), Long.valueOf(domainId), v.getElementKind(),
                new ModelElement.Version(id, Long.valueOf(domainId)), parentId, v.getName());
    }

    @Override
    public Map<Long, List<Integer>> getDomainBranchIds(final String sessionId, final List<Long> domainIds) {
        return ModelStore.run(sessionId, s -> {
            final Map<Long, List<Integer>> result = new LinkedHashMap<>();
            for (final Long domainId : domainIds) {
                // Ids without an XMMODELDOMAIN row are left out of the result rather than mapped
                // to an empty list.
                if (!s.queryLongs(FETCH_MODEL_DOMAIN, domainId).isEmpty()) {
                    final List<Integer> branches = new ArrayList<>();
                    for (final Long branch : s.queryLongs(FETCH_BRANCHES, domainId)) {
                        branches.add(Integer.valueOf(branch.intValue()));
                    }
                    result.put(domainId, branches);
                }
            }
            return result;
        });
    }

    @Override
    public long publishElements(final String sessionId, final long domainId, final long latestPickerId,
            final Collection<Long> elementIds, final String comment) {
        final long published = ModelStore.run(sessionId, s -> {
            // Gets the branch of the latest picker; the picker row must exist, since get(0) throws
            // on an empty result.
            final int branchId = s.queryLongs(FETCH_PICKER_BRANCH, Long.valueOf(latestPickerId)).get(0).intValue();
            // A published picker that already exists on this branch is reused, so a second
            // publication only copies versions and renews the write stamp and description.
            final Long existing = s.findPicker(domainId, PUBLISHED, branchId);
            if (existing != null) {
                return existing;
            }
            // The domain must have a version in the latest picker, or no published picker is
            // created.
            final IdObjBranchVersion domainVersion = s.pickedVersion(latestPickerId, domainId);
            if (domainVersion == null) {
                throw new ImportNotPossibleException("ModelDomain " + IdUtil.asXML(domainId)
                        + " has no version in picker " + IdUtil.asXML(latestPickerId), null);
            }
            // Like the latest picker, the published one holds the domain itself, which is how the
            // pickers of a domain are found.
            final String name = s.load(domainId, Collections.singletonList(Long.valueOf(latestPickerId)), false).getName();
            // The name is the domain's name as seen in the latest picker; a domain named Brakes
            // gives Brakes (Published).
            final long id = s.createPicker(domainId, PUBLISHED, branchId, name + " (Published)");
            s.pick(id, domainVersion, false);
            return Long.valueOf(id);
        }).longValue();
        // Runs in its own ModelStore.run after the picker exists. With a null elementIds it copies
        // everything the latest picker holds, and deletion marks only where the published picker
        // already holds the element.
        copyPickedElementVersions(sessionId, latestPickerId, published, elementIds);
        ModelStore.run(sessionId, s -> {
            // The last write date and user are stamped on the published picker, then its
            // description is replaced by the document built from the comment.
            s.update(UPDATE_PICKER_WRITTEN, Long.valueOf(s.txTime()), s.userFullName(), Long.valueOf(published));
            return s.update(UPDATE_PICKER_DESCRIPTION, ModifyVersioningDocSOXML.updatedPickerDocSO(comment),
                    Long.valueOf(published));
        });
        return published;
    }

    @Override
    public VersionConfigData loadVersionConfiguration(final String sessionId, final long configId) {
        // Each call starts the accessor with a new empty map, so nothing is shared between loads.
        return new VersionConfigPOAccessor(sessionId).loadVersionConfiguration(Long.valueOf(configId), new HashMap<>());
    }
}
