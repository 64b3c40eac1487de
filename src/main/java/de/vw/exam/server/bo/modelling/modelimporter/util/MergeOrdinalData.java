package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.server.bo.modelling.modelimporter.DBWorker;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql2MergeOrdinals;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.ordinals.Algorithms;
import de.vw.exam.server.shared.common.ordinals.OrdinalInfo;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/** Worker for merging ordinals. Reads the imported and the existing ordinals from the JDBC connection this worker is
 * initialized with, calculates new ordinals and writes the changed ones back.
 */

public class MergeOrdinalData extends DBWorker {



    /** Standard constructor */
    public MergeOrdinalData(IJobProgressMonitor monitor, ConnectionWrapper conn, DatabaseKind dbKind) {
        super(monitor, conn, dbKind );
    }


    /** Reads the imported and existing ordinals per table, calculates the new ordinals
     * and writes the changed ones back.
     */
    public void mergeOrdinals() throws SQLException {
        // Each packet holds three statements per table: [0] reads the imported ordinals, [1] reads
        // the existing ordinals for up to 1000 parent ids, and [2] updates one ordinal.
        for (IDbSqlLogging[] sqlPacket : ESql2MergeOrdinals.statements()) {
            // A fresh map per table keeps parents and elements of different tables apart.
            final Map<Long, Map<Long, OrdinalInfo>> ordinalInfosPerParent = CollectionUtil.newMap(0);
            String logText = sqlPacket[0].logText();
            nextTask(1, logText);
            // Read the imported ordinals
            try (ResultSet rs = executeQuery(sqlPacket[0])) {
                readImportedOrdinals(rs, ordinalInfosPerParent, logText);
            }

            final int total = ordinalInfosPerParent.size(); // Number of parents
            // Nothing was imported for this table, so its existing ordinals are not read and
            // nothing is written.
            if (total == 0) { // Nothing imported for this table.
                continue;
            }

            logText = sqlPacket[1].logText();
            nextTask(1, logText);
            readExistingOrdinals(sqlPacket[1], ordinalInfosPerParent, logText);
            logText = sqlPacket[2].logText();
            nextTask(1, logText);

            // The write-back starts only after the new ordinals of all parents have been
            // calculated.
            calculateAndWritebackOrdinals(sqlPacket[2].get(dbKind), ordinalInfosPerParent.values(), logText, total);
        }
    }

    private void calculateAndWritebackOrdinals(String sql, Collection<Map<Long, OrdinalInfo>> children,
                                               String logText, int total) throws SQLException {
        int index = 0;
        // Starting one second in the past makes the first call to tell report at once.
        long time = System.currentTimeMillis() - 1000;
        for (Map<Long, OrdinalInfo> infos : children) {
            final int i = ++index;
            // i is an effectively final copy, so the lambda can capture it.
            time = tell(time, () -> logText + ' ' + i + '/' + total);
            calculateNewOrdinalsPerKind(infos.values());
        }
        writeBackOrdinals(sql, children);
    }


    /** Reports progress at most once per second; returns the time of the last report */
    private long tell(long time, Supplier<String> logText) {
        final long now = System.currentTimeMillis();
        // Reports at most once per second. The Supplier builds the text only when a report is
        // made.
        if (now - time >= 1000) {
            nextTask(0, logText.get());
            time = now;
        }
        return time;
    }


    private static void calculateNewOrdinalsPerKind(Collection<OrdinalInfo> allChildrenOfOneParent) {
        // If no child of this parent is used, every ordinal of the parent stays as it is.
        if (!hasUsed(allChildrenOfOneParent)) {
            return; // No ordinals to be reassigned
        }
        // Calculate the new ordinals separated for attributes and non-attributes.
        final List<OrdinalInfo> attributes = CollectionUtil.newList(allChildrenOfOneParent.size());
        final List<OrdinalInfo> other = CollectionUtil.newList(allChildrenOfOneParent.size());
        for (OrdinalInfo info : allChildrenOfOneParent) {
            // Attributes and other children are numbered separately, so each kind gets its own
            // sequence.
            if (info.isAttribute()) {
                attributes.add(info);
            } else {
                other.add(info);
            }
        }
        calculateNewOrdinals(attributes);
        calculateNewOrdinals(other);
    }

    private static boolean hasUsed(Collection<OrdinalInfo> allChildrenOfOneParent) {
        for (OrdinalInfo info : allChildrenOfOneParent) {
            if (info.isUsed()) {
                return true;
            }
        }
        return false;
    }


    /** Calculates the new ordinals for elements of the same kind of one parent.
     *
     * @param allChildrenOfOneParent The existing ordinals.
     */
    public static void calculateNewOrdinals(List<OrdinalInfo> allChildrenOfOneParent) {
        // An empty list never reaches the algorithm.
        if (allChildrenOfOneParent.isEmpty()) {
            return;
        }
        // Do the actual work.
        Algorithms.calculateOrdinalsForImport(allChildrenOfOneParent);
    }


    /** Helper method for reading in ordinal info.
     *
     * @param rs the result set with a select of the ordinal info.
     * @param ordinalInfosPerParent the put map putting them per the parent id, for later update.
     * @return the ordinalInfo
     * @throws SQLException on SQL errors
     */
    private static OrdinalInfo fetchInfo(ResultSet rs, Map<Long, Map<Long, OrdinalInfo>> ordinalInfosPerParent)
            throws SQLException {
        // Read the parent and element ids
        final Long parentId = Long.valueOf(rs.getLong(1));
        final Map<Long, OrdinalInfo> parentMap = CollectionUtil.getMap(ordinalInfosPerParent, parentId, 0);
        final Long elementId = Long.valueOf(rs.getLong(2));
        // Imported and existing rows for the same parent and element share one OrdinalInfo,
        // because the info is looked up before a new one is made.
        OrdinalInfo info = parentMap.get(elementId);
        if (info == null) {
            info = new OrdinalInfo( elementId );
            parentMap.put( elementId, info );
        }
        return info;
    }

    /** Reads in ordinals from the staging tables
     *
     * @param rs the result set with a select of the ordinal data
     * @param ordinalInfosPerParent the put map putting them per the parent id, for later update.
     * @throws SQLException on SQL errors
     */
    private void readImportedOrdinals(ResultSet rs, Map<Long, Map<Long, OrdinalInfo>> ordinalInfosPerParent,
                                      String logText) throws SQLException {
        int index = 0;
        long time = System.currentTimeMillis() - 1000;
        while (rs.next()) {
            final int i = ++index;
            time = tell(time, () -> logText + " (" + i + ')');
            final OrdinalInfo info = fetchInfo(rs, ordinalInfosPerParent);
            // Columns 3 to 6 must match the select order of the imported-ordinals statement.
            info.setImported(rs.getInt(3), rs.getByte(4), rs.getString(5), rs.getByte(6));
        }
    }

    /** Reads in ordinals from the real tables
     *
     * @param queryExistingOrdinal the sql to execute
     * @param ordinalInfosPerParent the put map putting them per the parent id, for later update.
     * @throws SQLException on SQL errors
     */
    private void readExistingOrdinals(IDbSqlLogging queryExistingOrdinal,
                                      Map<Long, Map<Long, OrdinalInfo>> ordinalInfosPerParent, String logText) throws SQLException {
        int done = 0;

        final Set<Long> parentIds = CollectionUtil.newSet(ordinalInfosPerParent.size());
        for (Map.Entry<Long, Map<Long, OrdinalInfo>> entry : ordinalInfosPerParent.entrySet()) {
            // Only parents with at least one used child are queried for their existing ordinals.
            if (hasUsed(entry.getValue().values())) {
                parentIds.add(entry.getKey());
            }
        }

        // Find the existing items to these children
        final List<List<Long>> list = QueryUtil.partition( parentIds, 1000 );
        // Find the ordinal
        try (PreparedStatement pStmt = prepareStatement(queryExistingOrdinal)) {
            for (List<Long> parentList : list) {
                // The loop below reads exactly 1000 entries, so parents must hold at least 1000
                // ids.
                final List<Long> parents = QueryUtil.enlarge(parentList, 1000);
                // The existing-ordinals statement has exactly 1000 parameter placeholders.
                for (int i = 0; i < 1000; i++) {
                    pStmt.setLong(i + 1, parents.get(i).longValue());
                }
                try (ResultSet rs = pStmt.executeQuery()) {
                    // The counter carries across chunks, so the progress numbers keep rising.
                    done = readExistingOrdinals(rs, ordinalInfosPerParent, logText, done);
                }
            }
        }
    }

    /** Reads in ordinals from the real tables
     *
     * @param rs the result set with a select of the ordinal data
     * @param ordinalInfosPerParent the put map putting them per the parent id, for later update.
     * @param initialDone the already done objects
     * @return the done objects including those read here
     * @throws SQLException on SQL errors
     */

    private int readExistingOrdinals(ResultSet rs, Map<Long, Map<Long, OrdinalInfo>> ordinalInfosPerParent,
                                     String logText, int initialDone) throws SQLException {
        int done = initialDone;
        long time = System.currentTimeMillis() - 1000;
        while (rs.next()) {
            final int i = ++done;
            time = tell(time, () -> logText + " (" + i + ')');
            final OrdinalInfo info = fetchInfo(rs, ordinalInfosPerParent);
            // Existing rows carry only three values after the ids, with no sixth column.
            info.setExisting(rs.getInt(3), rs.getByte(4), rs.getString(5));
        }
        return done;
    }

    /** Writes back the ordinals to the real tables
     *
     * @param sqlOrdinal the SQL to update a single ordinal,
     *          with two parameters: new ordinal, element id
     * @param ordinalInfos the lines with ordinals to update
     * @throws SQLException on SQL errors
     */
    private void writeBackOrdinals(String sqlOrdinal, Collection<Map<Long, OrdinalInfo>> ordinalInfos)
            throws SQLException {
        int cnt = 0;
        try (PreparedStatement stmtOrdinal = conn.prepareStatement(sqlOrdinal)) {

            // Write the changed ordinals back
            for (Map<Long, OrdinalInfo> infos : ordinalInfos) {
                final Collection<OrdinalInfo> children = infos.values();
                // Has some of these changed?
                if (hasUsed(children)) {
                    // We for sure have to write the modified ordinals back
                    cnt = writeBackOrdinalsBatched(cnt, stmtOrdinal, children);
                }
            }
            // Sends the remaining updates, which number fewer than 100.
            stmtOrdinal.executeBatch(); // final push
        }
    }

    private static int writeBackOrdinalsBatched(int cntOriginal, PreparedStatement stmtOrdinal, Collection<OrdinalInfo> infos)
            throws SQLException {
        int cnt = cntOriginal;
        // Loop over *all* new infos and write back the updates, iff they had been imported and their ordinal
        // changed.
        for (OrdinalInfo info : infos) {
            cnt += writeBackIfNeeded(stmtOrdinal, info);
            // The batch is sent every 100 updates. The count carries across parents, so small
            // parents share batches.
            if (cnt >= 100) {
                cnt = 0;
                stmtOrdinal.executeBatch();
            }
        }
        return cnt;
    }

    private static int writeBackIfNeeded(PreparedStatement stmtOrdinal, OrdinalInfo info) throws SQLException {
        // Elements that were not imported are never updated, even if their ordinal was
        // recalculated.
        if (!info.isImported()) {
            // This element is not imported. No work required!
            return 0;
        }
        final int ordinal = info.getOrdinal();
        // Only an ordinal that differs from the imported one is written.
        final boolean importedOrdinalChanged = ordinal != info.getImportedOrdinal();
        if (!importedOrdinalChanged) {
            // Ordinal was unchanged. No further work required!
            return 0;
        }
        // Change the ordinal of this item
        stmtOrdinal.setInt(1, ordinal);
        stmtOrdinal.setLong(2, info.getElementId());
        stmtOrdinal.addBatch();
        return 1;
    }



}
