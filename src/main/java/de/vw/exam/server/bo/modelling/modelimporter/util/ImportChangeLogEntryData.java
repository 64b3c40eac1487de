package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.server.bo.modelling.modelimporter.ChangeLogEntriesProducer;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.RelationSO;
import de.vw.exam.server.data.design.so.gen.impl.GenFactoryImpl;
import de.vw.exam.server.data.design.util.ChangedFeatureConverter;
import de.vw.exam.server.data.design.util.ChangedFeatures;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

/**
 * ChangeLog-Helper für Elementimport
 * 
 */
public class ImportChangeLogEntryData {
    /**
     * The INSERT is only given its parameters here. It is executed elsewhere.
     */
    private final PreparedStatement stmt;
    /** Elementid */
    private final long elementId;
    /** branch id von XmElement */
    private final int branchId;
    /** version id von XmElement */
    private final int versionId;
    /** der ElementKind von XmElement  */
    private final ElementKind elementKind;
    /** branch id von XmElement_old */
    private final int oldBranchId;
    /** version id von XmElement_old */
    private final int oldVersionId;
    /** deleted flag von XmElement_old */
    private final boolean oldWasDeleted;
    /** Elementname */
    private final String name;
    /** parent id von XmElement */
    private final long parentId;
    /** UUID des Elements */
    private final String uuid;
    /** domainId von XmElement */
    private final long domainId;
    /** vom Import initial ermitteltes Flag der bisher als geändert erkannten Details */
    private final BitSet detailsChanged;
    /** vom Import initial ermitteltes Flag der bisher als geändert erkannten Versionen */
    private final BitSet versionsChanged;
    /** in {@link #aggregateRelationsForElement(ResultSet)} ermittelte erzeugte Relationen */
    private final Set<RelationSO> createdRelations = new HashSet<>();
    /** vom Import initial ermittelte gelöschte Relationen */
    private final Set<RelationSO> deletedRelations;
    /** vom Import initial ermittelte zu ignorierende Relationen */
    private final Set<RelationSO> ignoredRelations;
    /** Flag dass es sich um einen Element-create handelt */
    private final boolean isCreate;

    /**
     * Konstruktor 
     * 
     * @param stmt ChangeLogEntry-INSERT 
     * @param rs aktuelle Zeile im ResultSet stehend
     * @param poolOfDeletedReferences der Pool der gelöschten versteckten Referenzen 
     * @param poolOfIgnoredReferences der Pool der noch zu ignorierenden versteckten Referenzen 
     * @throws SQLException ResultSet-Fehler
     */
    public ImportChangeLogEntryData(
            final PreparedStatement stmt,
            final ResultSet rs,
            final Map<Long, Set<RelationSO>> poolOfDeletedReferences,
            final Map<Long, Set<RelationSO>> poolOfIgnoredReferences) throws SQLException {
        // Reads the current row only and does not move the ResultSet.
        super();
        this.stmt = stmt;
        this.elementId = rs.getLong("elementid");
        this.branchId = rs.getInt("branchid");
        this.versionId = rs.getInt("versionid");
        this.elementKind = Checks.requireNonNull(ElementKind.get(rs.getInt("elementkind")));
        this.oldBranchId = rs.getInt("oldbranchid");
        this.oldVersionId = rs.getInt("oldversionid");
        // Any nonzero value counts as deleted.
        this.oldWasDeleted = !(rs.getInt("olddeleted") == 0);
        this.name = Checks.requireNonNull(rs.getString("thename"));
        this.parentId = rs.getLong("parentid");
        this.uuid = Checks.requireNonNull(rs.getString("uuid"));
        this.domainId = rs.getLong("domainId");
        Long id = Long.valueOf(this.elementId);
        Set<RelationSO> rel = poolOfDeletedReferences.get(id);
        // The set from the pool is used directly, so removals in aggregateRelationsForElement also
        // change the pool's set.
        this.deletedRelations = (rel == null) ? Collections.<RelationSO> emptySet() : rel;
        rel = poolOfIgnoredReferences.get(id);
        this.ignoredRelations = (rel == null) ? Collections.<RelationSO> emptySet() : rel;
        this.detailsChanged = ChangedFeatureConverter.fromString(rs.getString("featuredetail"));
        this.versionsChanged = ChangedFeatureConverter.fromString(rs.getString("featureversion"));
        // JDBC getInt returns 0 for SQL NULL, so an element without an old row also counts as a
        // create.
        this.isCreate = (this.oldWasDeleted || (this.oldVersionId == 0));
    }

    /**
     * Fülle die {@link #createdRelations} und entferne nicht zu beachtende Relationen (indem die übergebenen Collections
     * modifiziert werden)
     * 
     * @param rs das {@link ResultSet} mit den Relationen, auf der ersten Zeile des Elements stehend
     * @return falls das Ende des {@link ResultSet}s erreicht wurde, also kein weiterer Befehl den {@link ResultSet} rs benutzt 
     * @throws SQLException wenn beim {@link ResultSet} rs ein Fehler auftritt
     */
    public boolean aggregateRelationsForElement(final ResultSet rs) throws SQLException {
        // prüfen, ob die Zeile überhaupt eine Relation enthält
        rs.getString("toid");
        // A row without a relation, as from an outer join, only moves the cursor one row on. Its
        // return value says whether the end was reached.
        if (rs.wasNull()) {
            // kein weiterer Befehl darf danach ausgeführt werden!
            return !rs.next();
        }

        boolean endReached = false;
        // Consumes all following rows with the same elementid. The ResultSet therefore has to be
        // sorted by elementid. Afterwards the cursor stands on the first row of the next element,
        // or past the end.
        do {
            final RelationKind kind = Checks.requireNonNull(RelationKind.get(rs.getInt("relationtype")));
            final long toId = rs.getLong("toid");
            final RelationSO relationSO = ChangeLogEntriesProducer.createRelationSO(kind, toId);
            createdRelations.add(relationSO);
            if (!rs.next()) {
                endReached = true;
                break;
            }
        }
        while (elementId == rs.getLong("elementid"));

        // Ignored relations are removed from both sides before created and deleted relations are
        // compared.
        createdRelations.removeAll(ignoredRelations);
        deletedRelations.removeAll(ignoredRelations);
        // erzeugen und löschen gleicher Relationen überlappen
        removeCommonRelationsFromBoth(createdRelations, deletedRelations);
        return endReached;
    }

    /**
     * Prüfe ob ein CLE geschrieben werden muss. <br>
     * Dazu
     * - werden die Feature-BitSets ausdünnt (via {@code ChangedFeatures.keepRelevant(Version|Detail)Features}) 
     * - legt Flag fest ob geändert wurde, also ein CLE geschrieben werden muss  
     * @return {@code true} wenn CLE geschrieben werden muss, {@code false} wenn nicht
     */
    public boolean shouldCreateChangeLogEntry() {
        // Removes irrelevant bits in place, so this has to run before process, which uses the
        // thinned sets.
        ChangedFeatures.keepRelevantVersionFeatures(this.versionsChanged);
        ChangedFeatures.keepRelevantDetailFeatures(this.elementKind, this.detailsChanged);

        // A create always needs an entry, even without any changed features or relations.
        return this.isCreate
                || !this.detailsChanged.isEmpty()
                || !this.versionsChanged.isEmpty()
                || !this.createdRelations.isEmpty()
                || !this.deletedRelations.isEmpty();
    }

    /**
     * Setzt die Parameter im internen ChangeLogEntry-Statement und erzeugt das {@link ChangeLogEntrySO}.
     *   
     * @param sessionId Session-ID
     * @param versionPickerForDomain Cache der VersionPicker-IDs pro Domain
     * @param userAndDomain Benutzer und Domain für die Protokollierung
     * @return der erzeugte ChangeLogEntry
     *
     * @throws SQLException Fehler beim Setzen der Parameter
     */
    public ChangeLogEntrySO process(
            final String sessionId, 
            final Map<Long, Long> versionPickerForDomain, 
            final String userAndDomain)
                    throws SQLException {
        // Every call uses up a new id, so call this only once the entry will be written.
        final long nextId = IdGeneratorUtil.generateNextId(sessionId, XmChangeLogEntryPO.class);
        this.stmt.setLong(1, nextId);

        // Created and deleted relations are copied at this point. Later changes to the sets do not
        // reach prop.
        final ChangeLogEntrySO prop = createSO(versionPickerForDomain);
        // "C" marks a create and "M" a modification. The parameter indexes have to match the
        // column order of the INSERT.
        this.stmt.setString(2, this.isCreate ? "C" : "M");
        this.stmt.setLong(3, this.elementId);
        this.stmt.setInt(4, this.branchId);
        this.stmt.setInt(5, this.versionId);

        if (!this.isCreate) {
            if ((this.oldVersionId != this.versionId) || (this.oldBranchId != this.branchId)) {
                // Bit 0 marks a changed branch or version. It is set after
                // shouldCreateChangeLogEntry, so it does not affect that decision.
                this.versionsChanged.set(0);
            }
            // Feature sets are filled only for modifications. A create carries none.
            prop.setChangedElementDetailFeatures(ChangedFeatures.getRelevantDetailFeatures(this.elementKind,
                    this.detailsChanged));
            prop.setChangedElementVersionFeatures(ChangedFeatures.getRelevantVersionFeaturesBitSet(this.versionsChanged));
        }

        ExamLogger.syslogDebug(
                SyslogCode.EDIT_ELEMENT, 
                "%s on %d by %s", 
                (this.isCreate ? XmChangeKind.CREATE : XmChangeKind.MODIFY).getName(), 
                Long.valueOf(this.elementId), 
                userAndDomain);
        return prop;
    }

    private ChangeLogEntrySO createSO(final Map<Long, Long> versionPickerForDomain) {
        final ChangeLogEntrySO prop = GenFactoryImpl.eINSTANCE.createChangeLogEntrySO();
        prop.setParentElementId(IdUtil.asXML(Long.valueOf(this.parentId)));
        prop.setElementUUID(this.uuid);
        prop.setElementKind(this.elementKind);
        prop.setOriginalName(this.name);
        prop.setVersionPickerId(getVersionPickerForDomain(versionPickerForDomain, Long.valueOf(this.domainId)));
        prop.getCreatedRelations().addAll(this.createdRelations);
        prop.getDeletedRelations().addAll(this.deletedRelations);
        return prop;
    }

    /**
     * Caches the picker id per domain in the caller's map. A missing or read-only picker throws
     * ImportNotPossibleException and is not cached, so it is looked up again on the next call.
     */
    private static String getVersionPickerForDomain(final Map<Long, Long> versionPickerForDomain, final Long domainId) {
        Long versionPickerId = versionPickerForDomain.get(domainId);
        if (versionPickerId == null) {
            final VersionPicker versionPicker = CallerContext.getVersionPickerForDomain(domainId.longValue() == 0 ? null : domainId);
            if ((versionPicker == null) || !versionPicker.isWritable()) {
                throw new ImportNotPossibleException("Picker for domain " + domainId + " is not writable", null);
            }
            versionPickerId = versionPicker.getId();
            versionPickerForDomain.put(domainId, versionPickerId);
        }
        return IdUtil.asXML(versionPickerId);
    }

    /**
     * Nothing to do when either set is empty. Otherwise the loop runs over the smaller set, and
     * both sets lose their common elements whatever the argument order.
     */
    private static void removeCommonRelationsFromBoth(final Set<RelationSO> first, final Set<RelationSO> second) {
        final int firstSize = CollectionUtil.size(first);
        final int secondSize = CollectionUtil.size(second);
        if ((firstSize == 0) || (secondSize == 0)) {
            return;
        }
        else if (firstSize > secondSize) {
            doRemoveCommonRelationsFromBoth(second, first);
        }
        else {
            doRemoveCommonRelationsFromBoth(first, second);
        }
    }

    private static void doRemoveCommonRelationsFromBoth(final Set<RelationSO> smaller, final Set<RelationSO> bigger) {
        for (final Iterator<RelationSO> it = smaller.iterator(); it.hasNext();) {
            final RelationSO rel = it.next();
            // remove returns true only if the element was present, so the element is then removed
            // from the smaller set as well.
            if (bigger.remove(rel)) {
                it.remove();
            }
        }
    }
}
