/*
 * Writes change log entry rows for the elements of an import. go first loads the deleted relations
 * into a pool keyed by source element id, then reads the rows of FETCH_FOR_CHANGE_LOG_ENTRY and
 * lets ImportChangeLogEntryData group each element's rows with its relations. Each entry that
 * should be created is serialized and batched into ADD_CHANGE_LOG_ENTRY. Relations passed to
 * addIgnoredRelation fill a second pool that every entry also sees, so they must be added before
 * go runs. The per-domain version map and the session id are shared by all entries of one run.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql4Refactor;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportChangeLogEntryData;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.RelationSO;
import de.vw.exam.server.data.design.so.gen.impl.GenFactoryImpl;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

public class ChangeLogEntriesProducer extends DBWorker {

    protected static final ExamLogger LOGGER = ExamLogger.getLogger(ImportabilityChecker.class);
    private final SOConverter soConverter;
    private final String sessionId;
    /**
     * Version picked per domain, passed on to the processing of each change log entry. Key: domain id.
     */
    private final Map<Long, Long> versionPickerForDomain = new HashMap<>();
    /**
     * Relations the database reports as deleted, keyed by source element id; filled by
     * fetchDeletedRelations before any entry is processed.
     */
    private final Map<Long, Set<RelationSO>> poolOfDeletedReferences = new HashMap<>();
    /**
     * Relations filled from outside through addIgnoredRelation, keyed by source element id; only
     * those added before go reach the entries.
     */
    private final Map<Long, Set<RelationSO>> poolOfIgnoredReferences = new HashMap<>();

    public ChangeLogEntriesProducer(final ConnectionWrapper conn, final IJobProgressMonitor monitor, final DatabaseKind dbKind) {
        super(monitor, conn, dbKind, LOGGER, ImportLogCode.DBG);

        // Captured once at construction and handed to every processed entry.
        sessionId = CallerContext.getSessionIdWithModel();
        soConverter = new SOConverter();
    }

    /**
     * The timestamp and user/domain are bound once as parameters 7 and 8; a JDBC prepared
     * statement keeps parameter values across addBatch until they are replaced, so every batched
     * row carries them, while parameter 6 is set per entry.
     */
    public void go(final String userAndDomain, final long txTimeStamp) throws SQLException {
        // Must run before the fetch loop, because each entry reads the deleted-relation pool while
        // it is being processed.
        fetchDeletedRelations();
        nextTask(1, "Producing ChangeLogEntries");
        try (PreparedStatement stmt = prepareStatement(ESql4Refactor.ADD_CHANGE_LOG_ENTRY);) {
            try (ResultSet rs = executeQuery(ESql4Refactor.FETCH_FOR_CHANGE_LOG_ENTRY)) {
                stmt.setLong(7, txTimeStamp);
                stmt.setString(8, userAndDomain);
                createChangeLogEntries(stmt, rs, userAndDomain);

                TemporaryTables.publishTemporaryTableData(conn.getStatement());
            }
        } catch (final IOException e) {
            // The IOException comes from serializing an entry and is rethrown as an import
            // failure.
            throw new ImportNotPossibleException("Could not create ChangeLogEntries", e);
        }
    }

    private void fetchDeletedRelations() throws SQLException {
        nextTask(1, ESql4Refactor.FETCH_DELETED_RELATIONS.logText());
        try (ResultSet rs = executeQuery(ESql4Refactor.FETCH_DELETED_RELATIONS)) {
            while (rs.next()) {
                final long from = rs.getLong(1);
                final long to = rs.getLong(2);
                // An unknown relation kind value fails here instead of entering the pool with a
                // null kind.
                final RelationKind kind = Checks.requireNonNull(RelationKind.get(rs.getInt(3)));
                addRelation(poolOfDeletedReferences, from, kind, to);
            }
        }
    }

    /**
     * These relations are not created among the imported ones: The relation was not changed in the model, and it
     * already exists in the previous version. Instead of creating a delete relation entry, we just ignore it.
     */
    public void addIgnoredRelation(final long from, final RelationKind kind, final long to) {
        addRelation(poolOfIgnoredReferences, from, kind, to);
    }

    private static void addRelation(final Map<Long, Set<RelationSO>> pool, final long from, final RelationKind kind,
            final long to) {
        // Only the kind and the target id go into the RelationSO; the source id is the pool key.
        final RelationSO relationSO = createRelationSO(kind, to);
        final Set<RelationSO> set = CollectionUtil.getSet(pool, Long.valueOf(from), 0);
        set.add(relationSO);
    }

    public static RelationSO createRelationSO(final RelationKind kind, final String to) {
        final RelationSO relationSO = GenFactoryImpl.eINSTANCE.createRelationSO();
        relationSO.setToElementId(to);
        relationSO.setRelationKind(kind);
        return relationSO;
    }

    /**
     * Converts the numeric target id with IdUtil.asXML to the string form stored in the
     * RelationSO.
     */
    public static RelationSO createRelationSO(final RelationKind kind, final long to) {
        return createRelationSO(kind, IdUtil.asXML(to));
    }

    /**
     * The cursor is advanced once before the loop; after that aggregateRelationsForElement
     * consumes the current row and the rows that follow it for the same element, and returns true
     * once the result set is exhausted. The loop therefore steps one element at a time, not one
     * row at a time. An empty result set adds nothing, and the final batch is executed empty.
     */
    private void createChangeLogEntries(final PreparedStatement stmt, final ResultSet rs, final String userAndDomain)
            throws SQLException, IOException {
        boolean endReached = !rs.next();
        int batched = 0;

        int cnt = 0;
        while (!endReached) {
            // Cancellation is checked once per element.
            monitor.checkCancel();
            final ImportChangeLogEntryData data = new ImportChangeLogEntryData(stmt, rs, poolOfDeletedReferences,
                    poolOfIgnoredReferences);
            //  process current row and all relations that follow
            endReached = data.aggregateRelationsForElement(rs);

            // An element that needs no entry has still used up its rows but adds nothing to the
            // batch.
            if (data.shouldCreateChangeLogEntry()) {
                // write prepared statement into the batch (execute when a limit is reached)
                final ChangeLogEntrySO prop = data.process(sessionId, versionPickerForDomain, userAndDomain);

                final String propertiesSerialized = soConverter.doSerializeSO(prop);
                stmt.setString(6, propertiesSerialized);
                stmt.addBatch();

                // estimated batch size; flush the batch once it grows too large
                batched += 100 + propertiesSerialized.length();
                if (batched > 30000) {
                    stmt.executeBatch();
                    batched = 0;
                }
                cnt++;
            }
        }
        // Sends the remaining rows that stayed below the threshold.
        stmt.executeBatch();
        // The count covers batched entries, not the rows that were read.
        LOGGER.debug(ImportLogCode.DBG, "ChangeLogEntries added: " + cnt);
    }
}
