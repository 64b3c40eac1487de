/*
 * Publishes the elements of model domains into each domain's published picker and remembers, for
 * one run, which elements each returned picker received and which domains want a change log entry.
 * Call publishModelDomain for every domain first. checkElements then expands the published
 * elements to everything the pickers now contain and gathers them in a set, which is read through
 * getElementIdsToDeleteProblemsFor. persistChangeLogEntries writes one row per recorded domain
 * with plain SQL. The gathered set only grows, while the change log list is emptied after writing,
 * so a second persist call writes nothing unless more domains were published in between.
 */
package de.vw.exam.server.common.modelling.versioning;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelStore;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.GenMeta;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Publishes the elements of model domains: the published ('P') picker of a domain gets the versions
 * that the current configuration's picker of the domain holds. One handler serves one publishing
 * run.
 */
public class PublishHandler {

    /**
     * The eight placeholders are bound by position in persistChangeLogEntries: id, change kind,
     * element, branch, version, serialized properties, transaction time, user.
     */
    private static final String INSERT_CHANGE_LOG_ENTRY = "insert into XMGENCHANGELOG(id,changekind,elementid,"
            + "branchid,versionid,propertiesser,txtimestamp,causinguser)values(?,?,?,?,?,?,?,?)";

    private final String sessionId;
    private final IVersionConfigAPI vcAPI;
    private final IModelAPI modelAPI;
    private final IJobProgressMonitor monitor;
    /** The published elements by the published picker that got them. */
    private final Map<Long, List<Long>> publishedByPicker = new LinkedHashMap<>();
    /** The published picker of each domain whose publication goes into the change log. */
    private final Map<Long, Long> changeLogDomains = new LinkedHashMap<>();
    /**
     * Filled only by checkElements; the set drops elements reached through several pickers and
     * keeps their first-seen order.
     */
    private final Set<Long> elementIdsToDeleteProblemsFor = new LinkedHashSet<>();

    public PublishHandler(final String sessionId, final IVersionConfigAPI vcAPI, final IModelAPI modelAPI,
            final IJobProgressMonitor monitor) {
        this.sessionId = sessionId;
        this.vcAPI = vcAPI;
        this.modelAPI = modelAPI;
        this.monitor = monitor;
    }

    /**
     * Publishes the elements of the domain. A domain without a picker in the current configuration
     * has nothing to publish.
     *
     * @param comment the description the published picker gets
     * @param recordChangeLog whether {@link #persistChangeLogEntries()} records the publication
     */
    public void publishModelDomain(final Long domainId, final List<Long> elementIds, final String comment,
            final boolean recordChangeLog) {
        final VersionPicker latest = CallerContext.getVersionPickerForDomain(domainId);
        // Returns before the monitor is told anything, so nothing is recorded for the domain.
        if (latest == null) {
            return;
        }
        monitor.beginTask("Publishing " + elementIds.size() + " elements of ModelDomain " + IdUtil.asXML(domainId) + "...");
        // publishElements returns the id of the published picker that now holds the elements;
        // latest is the picker whose versions it takes over.
        final long published = vcAPI.publishElements(sessionId, domainId.longValue(), latest.getId(), elementIds, comment);
        // computeIfAbsent lets several domains that end in the same published picker share one
        // list, so checkElements queries that picker once for all of them.
        publishedByPicker.computeIfAbsent(Long.valueOf(published), p -> new ArrayList<>()).addAll(elementIds);
        if (recordChangeLog) {
            // A later publication of the same domain replaces the picker, so each domain still
            // gets at most one change log entry.
            changeLogDomains.put(domainId, Long.valueOf(published));
        }
    }

    /**
     * Checks the published elements: every element that its published picker now holds, with
     * everything it contains, has its recorded problems outdated.
     *
     * @param includeDeleted whether elements published as deleted are included
     */
    public void checkElements(final boolean includeDeleted) {
        // Each published picker is queried with only the elements published into it;
        // includeDeleted is passed through unchanged.
        for (final Map.Entry<Long, List<Long>> e : publishedByPicker.entrySet()) {
            elementIdsToDeleteProblemsFor.addAll(IdUtilPO.versionAsPOList0(vcAPI.getContainedPOs(sessionId,
                    e.getValue(), null, includeDeleted, Collections.singletonList(e.getKey()))));
        }
    }

    /** @return the elements whose problems in the current configuration are to be deleted */
    public Set<Long> getElementIdsToDeleteProblemsFor() {
        return Collections.unmodifiableSet(elementIdsToDeleteProblemsFor);
    }

    /**
     * Writes one change log entry ('M') per recorded publication, for the domain's version that the
     * current configuration shows, naming the published picker.
     */
    public void persistChangeLogEntries() {
        // User and transaction time are read once before the loop, so every entry written by this
        // call carries the same pair.
        final String user = ModelStore.run(sessionId, ModelStore::userFullName);
        final long txTime = ModelStore.run(sessionId, s -> Long.valueOf(s.txTime())).longValue();
        for (final Map.Entry<Long, Long> e : changeLogDomains.entrySet()) {
            // getElementsById answers with a map keyed by id; an id it does not contain yields
            // null from get, which the check below handles.
            final IElement domain = modelAPI.getElementsById(Collections.singletonList(e.getKey())).get(e.getKey());
            if (domain == null || !domain.hasVersion()) {
                // Domains that no longer resolve or have no version are skipped without an entry
                // and without an error.
                continue;
            }
            // These properties are serialized into the propertiesser column; they carry the
            // published picker, while the row's own key columns come from the domain version.
            final ChangeLogEntrySO prop = GenMeta.FACTORY.createChangeLogEntrySO();
            prop.setParentElementId(IdUtil.asXML(domain.getParentId()));
            prop.setElementUUID(domain.getUuid());
            prop.setElementKind(domain.getElementKind());
            prop.setOriginalName(domain.getName());
            prop.setVersionPickerId(IdUtil.asXML(e.getValue()));
            final String serialized;
            try {
                serialized = new SOConverter().doSerializeSO(prop);
            } catch (final IOException ex) {
                // A serialization failure stops the loop, so the remaining domains get no entry
                // from this call.
                throw new ServerInternalErrorException("Could not create ChangeLogEntry", "PublishHandler", ex);
            }
            // The row is keyed by element, branch and version of the domain version the current
            // configuration shows, and is written as a modify entry.
            final IdObjBranchVersion id = domain.getVersion().getId();
            // Each entry gets a fresh id from the generator for the change log entry type.
            final long entryId = IdGeneratorUtil.generateNextId(sessionId, XmChangeLogEntryPO.class);
            ModelStore.run(sessionId, s -> s.update(INSERT_CHANGE_LOG_ENTRY, Long.valueOf(entryId),
                    XmChangeKind.MODIFY.getLiteral(), Long.valueOf(id.getElementId()), Integer.valueOf(id.getBranchId()),
                    Integer.valueOf(id.getVersionId()), serialized, Long.valueOf(txTime), user));
        }
        // Clearing makes a repeated call write nothing for domains already handled.
        changeLogDomains.clear();
    }
}
