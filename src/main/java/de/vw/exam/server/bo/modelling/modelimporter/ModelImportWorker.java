/*
 * Prepares the model import merge by running fixed SQL statements from the merge statement set
 * over the import tables, in the order each public method lists them. processModellDomains loads
 * the imported elements and the model domains into an ImportMap and works out each element's new
 * domain, branch and version in memory. It then writes back only the values that differ from the
 * database. decideAction, markDisallowedImport and decideUsedImportVersions run further statement
 * sequences that set actions and mark rows. Every method uses the connection, database kind and
 * monitor held by DBWorker.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql2Merge;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESqlChangedFeatures;
import de.vw.exam.server.bo.modelling.modelimporter.util.BadItem;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportAction;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportElem;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportMap;
import de.vw.exam.server.bo.modelling.modelimporter.util.MergeOrdinalData;
import de.vw.exam.server.bo.modelling.modelimporter.util.ModelDomainInfo;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works on the tables as defined in the SQL2Merge SQL enum.
 */
public class ModelImportWorker extends DBWorker {

   protected static final ExamLogger LOGGER = ExamLogger.getLogger(ModelImportWorker.class);

   /**
    * The monitor, connection and database kind are kept by DBWorker; this class reuses them to
    * publish temporary table data, to look up SQL text and to build MergeOrdinalData.
    */
   public ModelImportWorker(IJobProgressMonitor monitor, ConnectionWrapper conn, DatabaseKind dbKind) {
      super(monitor, conn, dbKind);
   }

   /**
    * Returns the ImportMap after domains, branches and versions have been written back;
    * expectedElementCount only sizes the map, and isSystemUser skips the configuration check.
    */
   public ImportMap processModellDomains(boolean isSystemUser, int expectedElementCount) throws SQLException {
      // Runs before the import map is loaded, so the fetches below see the rows as this statement
      // left them.
      go(null, ESql2Merge.SET_BRANCH_VERSION_NEW_OLD_DELETED);

      ImportMap importMap = new ImportMap(expectedElementCount);
      // Maps a wanted parent id to the imported elements that want that parent; elements with a
      // wanted parent of 0 are not entered.
      Map<Long, Set<ImportElem>> childrenMap = CollectionUtil.newMap(0);
      loadImportMap(importMap, childrenMap);
      fillDomainIds(importMap, childrenMap);
      // The count is used only in the debug message at the end.
      int cnt = executeUpdate(0, ESql2Merge.KEEP_ELEMENTKIND_OF_MODEL_DOMAINS);
      go(null, ESql2Merge.SET_ELEMENTKIND_FROM_VERSION);
      // For a non-system user a missing domain throws here, before any of the domain, branch or
      // version updates below are run.
      if (!isSystemUser) {
         checkDomainsAreInConfig(importMap);
      }
      // The statement takes the domain id in three places and runs once, unbatched, for each model
      // domain flagged as mentioned in the import.
      try (PreparedStatement pStmt = prepareStatement(ESql2Merge.UPDATE_DOMAINID_RECURSIVELY);) {
         for (ModelDomainInfo domain : importMap.getModelDomains()) {
            if (domain.isMentionedInImport()) {
               long domainIdVal = domain.getDomainIdVal();
               pStmt.setLong(1, domainIdVal);
               pStmt.setLong(2, domainIdVal);
               pStmt.setLong(3, domainIdVal);
               pStmt.executeUpdate();
            }
         }
         TemporaryTables.publishTemporaryTableData(conn.getStatement());
      }
      go(null, ESql2Merge.UPDATE_VERSIONID_FOR_NONVERSIONED);

      // reread domain, branch and version of the imported elements
      try (PreparedStatement pStmt = prepareStatement(ESql2Merge.FETCH_IMPORTED_AGAIN);) {
         try (ResultSet rs = pStmt.executeQuery();) {
            while (rs.next()) {
               // Rows whose element id is not in the map are ignored.
               ImportElem elem = importMap.getElement(rs.getLong(1));
               if (elem == null) {
                  continue;
               }
               // These overwrite the values read at load time, so the comparison below is made
               // against the database state after the recursive domain update.
               elem.setDomainId(rs.getLong(2));
               elem.setBranchId(rs.getInt(3));
               elem.setVersionId(rs.getInt(4));
            }
         }
      }
      // Counts the rows added since the batch was last executed.
      int batchParts = 0;
      try (PreparedStatement pStmt = prepareStatement(ESql2Merge.UPDATE_IMPORTED);) {
         for (ImportElem importElem : importMap.getElements()) {
            Long newDomainId = importElem.getNewDomainId();
            // A null new domain is treated like 0, which means no domain is wanted.
            long newDomain = newDomainId == null ? 0 : newDomainId.longValue();
            int branchId = importElem.getNewBranchId();
            int versionId = importElem.getNewVersionId();
            // An element is skipped when each wanted value is 0 or already equal to the current
            // one; for example, with new domain 0, wanted branch 3 equal to the current branch 3
            // and version 0, nothing is written.
            if ((newDomain == 0 || importElem.getDomainId() == newDomain) && (branchId == 0 || importElem.getBranchId() == branchId)
                  && (versionId == 0 || importElem.getVersionId() == versionId)) {
               continue;
            }
            // A wanted domain of 0 is written as SQL NULL rather than as 0.
            if (newDomain == 0) {
               pStmt.setNull(1, Types.BIGINT);
            }
            else {
               pStmt.setLong(1, newDomain);
            }
            // A wanted branch or version of 0 keeps the current value.
            pStmt.setInt(2, branchId == 0 ? importElem.getBranchId() : branchId);
            pStmt.setInt(3, versionId == 0 ? importElem.getVersionId() : versionId);
            pStmt.setLong(4, importElem.getElementIdVal());
            pStmt.addBatch();
            ++batchParts;

            // The counter is checked after it is incremented, so each batch runs once 101 rows
            // have been added.
            if (batchParts > 100) {
               batchParts = 0;
               pStmt.executeBatch();
               TemporaryTables.publishTemporaryTableData(conn.getStatement());
            }
         }
         // Sends the remaining rows, which may be none.
         pStmt.executeBatch();
         TemporaryTables.publishTemporaryTableData(conn.getStatement());
      }

      LOGGER.debug(ImportLogCode.DBG, "Updated PackagePOs that should stay ModelDomains: " + cnt + ". All affected ModelDomains: "
            + importMap.modelDomainCount());
      return importMap;
   }

   /**
    * For each model domain id, the element query is run first; only when it returns a row is the
    * domain checked against the current model configuration, and domains that fail are collected.
    */
   private void checkDomainsAreInConfig(ImportMap importMap) throws SQLException {
      Long configId = CallerContext.getModelConfigurationId();

      List<Long> errIds = new ArrayList<Long>();
      try (PreparedStatement modelConfigStat = prepareStatement(ESql2Merge.QUERY_IS_MODELDOMAIN_PART_OF_MODELCONFIG);) {
         try (PreparedStatement isReferencedStat = prepareStatement(ESql2Merge.QUERY_IS_ELEMENT_REFERENCED);) {

            for (Long id : importMap.getModelDomainIds()) {
               isReferencedStat.setLong(1, id);
               try (ResultSet rs = isReferencedStat.executeQuery()) {
                  if (rs.next()) {
                     modelConfigStat.setLong(1, configId);
                     modelConfigStat.setLong(2, id);
                     try (ResultSet inConfig = modelConfigStat.executeQuery()) {
                        if (!inConfig.next()) {
                           errIds.add(id);
                        }
                     }
                  }
               }
            }
         }
      }

      if (errIds.isEmpty()) {
         return;
      }
      // Sorted so the ids appear in ascending order in the reported item.
      Collections.sort(errIds);
      // All failing ids go into one BadItem.
      Set<BadItem> badItems = Collections.singleton(new BadItem("%s").addModelIds(errIds));
      String msg = String.format("Current ModelConfiguration (I%s) does not contain every affected ModelDomain", configId);
      // The method only returns normally when no domain failed.
      throw createImportNotPossibleException(msg, badItems);
   }

   /**
    * Fills the map from two queries: imported elements with twelve columns each, then model
    * domains with five columns each.
    */
   private void loadImportMap(ImportMap importMap, Map<Long, Set<ImportElem>> childrenMap) throws SQLException {
      try (PreparedStatement stat = prepareStatement(ESql2Merge.FETCH_IMPORTED);) {
         try (ResultSet rs = stat.executeQuery();) {
            while (rs.next()) {
               ImportElem importElem = new ImportElem(rs.getLong(1));
               importElem.setAction(rs.getString(2));
               importElem.setOldBranchId(rs.getInt(3));
               importElem.setBranchId(rs.getInt(4));
               importElem.setOldVersionId(rs.getInt(5));
               importElem.setVersionId(rs.getInt(6));
               importElem.setWantedParentId(rs.getLong(7));
               importElem.setExistingDomainId(rs.getLong(8));
               // Column 9 must equal exactly 1; columns 10 and 11 count as true when non-zero.
               importElem.setIsImportedAsCore(rs.getInt(9) == 1);
               importElem.setIsElementExisting(rs.getLong(10) != 0);
               importElem.setIsDomain(rs.getLong(11) != 0);
               // For this fixed identifier the new domain is preset to 0; being non-null, it is
               // passed over by the second pass of fillDomainIds.
               if ("8ca8b602-9ebf-4ade-b64a-012d1023cfd8".equals(rs.getString(12))) {
                  importElem.setNewDomainId(Long.valueOf(0));
               }
               // Every element loaded here is marked imported, which decides the root test in
               // fillDomainIds.
               importElem.setIsImported(true);
               importMap.addElement(importElem);
               // A wanted parent of 0 means no parent, so the element is not entered in the
               // children map.
               if (importElem.getWantedParentIdVal() != 0) {
                  Set<ImportElem> children = CollectionUtil.getSet(childrenMap, importElem.getWantedParentId(), 0);
                  children.add(importElem);
               }
            }
         }
      }

      try (ResultSet rs = executeQuery(ESql2Merge.FETCH_MODEL_DOMAINS)) {
         while (rs.next()) {
            long modelDomainId = rs.getLong(1);
            if (modelDomainId == 0) {
               // root
               continue;
            }
            ModelDomainInfo modelDomainInfo = new ModelDomainInfo(modelDomainId);
            modelDomainInfo.setName(rs.getString(2));
            // A non-zero third column marks the domain as mentioned, which selects it for the
            // recursive domain update.
            modelDomainInfo.setIsMentionedInImport(rs.getLong(3) != 0);
            modelDomainInfo.setPickerBranchId(rs.getInt(4));
            modelDomainInfo.setPickerKind(rs.getString(5));
            importMap.addModelDomain(modelDomainInfo);
         }
      }
   }

   /**
    * Sets all imported elements to Domain. Uses the branches and versions of the ModelDomains.
    */
   private static void fillDomainIds(ImportMap importMap, Map<Long, Set<ImportElem>> childrenMap) {
      // These can be seen as a root domain (versionID of the elements does not matter)
      for (ImportElem root : importMap.getElements()) {
         // Because every element from loadImportMap is marked imported, only elements flagged as
         // domains pass this test and act as roots.
         if (!root.isDomain() && root.isImported()) {
            continue;
         }
         Long domainId = root.getElementId();
         // The root's own id is used as the domain id, with the branch recorded for that model
         // domain.
         int branchId = importMap.getModelDomainBranchId(domainId);
         fillDomainIdInChildren(childrenMap, root, domainId, branchId);
      }
      // For all others without new domainID: use the existing domainID or the parent's new domainID, recursively
      Set<Long> seen = CollectionUtil.newSet(0);
      for (ImportElem importElem : importMap.getElements()) {
         // The second pass handles only elements that the root pass left without a new domain.
         if (importElem.getNewDomainId() != null) {
            continue;
         }
         // The visited set is cleared for each starting element, so it only guards the chain of
         // parents followed from that one element.
         seen.clear();
         fillDomainId(importMap, childrenMap, seen, importElem);
      }
   }

   /**
    * Resolves one element's new domain, following wanted parents upward when needed; an element
    * already visited in this chain returns at once and is left unchanged.
    */
   private static void fillDomainId(ImportMap importMap, Map<Long, Set<ImportElem>> childrenMap, Set<Long> seen, ImportElem importElem) {
      boolean isNew = seen.add(importElem.getElementId());
      if (!isNew) {
         return;
      }
      Long domainId;
      // An existing element with a non-zero existing domain keeps it, mapped through the model
      // domain info when one is recorded for that id.
      if (importElem.isElementExisting() && importElem.getExistingDomainId() != 0) {
         domainId = importElem.getExistingDomainId();
         ModelDomainInfo modelDomain = importMap.getModelDomain(domainId);
         if (modelDomain != null) {
            domainId = modelDomain.getDomainId();
         }
      }
      else {
         Long parentId = importElem.getWantedParentId();
         ImportElem parentElem = importMap.getElement(parentId);
         // A parent outside the import leaves the element's new domain null, so UPDATE_IMPORTED
         // treats it as no domain wanted.
         if (parentElem == null) {
            return;
         }
         domainId = parentElem.getNewDomainId();
         // The parent is resolved first; if it is still null, for example when the chain loops
         // back, the domain falls back to 0.
         if (domainId == null) {
            fillDomainId(importMap, childrenMap, seen, parentElem);
            domainId = parentElem.getNewDomainId();
            if (domainId == null) {
               domainId = 0L;
            }
         }
      }
      setNewDomainAndBranchId(importElem, importMap, domainId);
   }

   /**
    * New elements get the branch of their domain and keep their version; updated elements keep
    * their old branch and old version; any other action throws.
    */
   private static void setNewDomainAndBranchId(ImportElem importElem, ImportMap importMap, Long domainId) {
      importElem.setNewDomainId(domainId);

      switch (importElem.getAction()) {
         case NEW_ELEMENT:
            importElem.setNewBranchId(importMap.getModelDomainBranchId(domainId));
            break;
         case UPDATE:
            importElem.setNewBranchId(importElem.getOldBranchId());
            importElem.setNewVersionId(importElem.getOldVersionId());
            break;
         default:
            throw new IllegalStateException("Element State is neither NEW_ELEMENT nor UPDATE " + importElem);
      }
   }

   /**
    * Walks down the children map from a root, setting the domain on each element; new elements get
    * the branch and the default new version only when the branch is non-zero.
    */
   private static void fillDomainIdInChildren(Map<Long, Set<ImportElem>> childrenMap, ImportElem importElem, Long domainId, int newBranchId) {
      importElem.setNewDomainId(domainId);
      if (newBranchId != 0 && importElem.getAction() == ImportAction.NEW_ELEMENT) {
         importElem.setNewBranchId(newBranchId);
         importElem.setNewVersionId(ImportElem.DEFAULT_NEW_VERSIONID);
      }
      Set<ImportElem> set = childrenMap.get(importElem.getElementId());
      if (set == null) {
         return;
      }
      for (ImportElem child : set) {
         if (child.isDomain()) {
            // element is also a domain
            continue;
         }
         fillDomainIdInChildren(childrenMap, child, domainId, newBranchId);
      }
   }

   /**
    * Runs the action statements in a fixed order and returns the ids of published, deleted
    * elements as found before the version increment statements run.
    */
   public Set<Long> decideAction() throws SQLException {
      go(null, ESql2Merge.SET_ACTION_DEADLINK);
      go(null, ESql2Merge.SET_ACTION_NO_DOMAIN);
      go(null, ESql2Merge.SET_ACTION_FIRST_VERSION);

      // Read after the first three action statements, so the set reflects their changes.
      Set<Long> publishedDeletedElements = new HashSet<Long>();
      IDbSqlLogging sqlEnum = ESql2Merge.FETCH_PUBLISHED_DELETED_ELEMENTS;
      try (PreparedStatement fetchPublishedDeletedElements = prepareStatement(sqlEnum);) {
         try (ResultSet rs = fetchPublishedDeletedElements.executeQuery();) {
            while (rs.next()) {
               publishedDeletedElements.add(rs.getLong(1));
            }
         }
      }

      go(null, ESql2Merge.SET_ACTION_VERSION_INCREMENT_ON_PUBLISHED_DELETED);
      go(null, ESql2Merge.SET_ACTION_VERSION_INCREMENT);
      go(null, ESql2Merge.SET_ACTION_CHANGE_BRANCH);
      return publishedDeletedElements;
   }

   /**
    * Repeats the dependency statement with a rising level until it updates no rows, then runs the
    * remaining marking steps in order.
    */
   public void decideUsedImportVersions(boolean mayDelete) throws SQLException {
      // repeat with an increasing level until no more rows are updated
      int updated = 0;
      // The level is increased before each run, so the first run uses 1.
      int highestIsUsed = 0;
      int parameterIndex = 1;
      try (PreparedStatement setUseImport = prepareStatement(ESql2Merge.CHOOSE_DEPENDENT);) {
         do {
            parameterIndex = 1;
            highestIsUsed++;
            // The same level is bound to both parameters.
            setUseImport.setInt(parameterIndex++, highestIsUsed);
            setUseImport.setInt(parameterIndex++, highestIsUsed);

            updated = setUseImport.executeUpdate();
         }
         while (updated > 0);
      }

      go(null, ESql2Merge.CLARIFY_USED);
      // MergeOrdinalData uses the same monitor, connection and database kind.
      new MergeOrdinalData(monitor, conn, dbKind).mergeOrdinals();
      go("Calculating modified fields", ESqlChangedFeatures.getStatements());
      // Obsolete essential relations are marked only when deletion is allowed.
      if (mayDelete) {
         executeUpdate(0, ESql2Merge.MARK_OBSOLETE_ESSENTIAL_RELATIONS);
      }
      go(null, ESql2Merge.IGNORE_UNCHANGED);
      go(null, ESql2Merge.MARK_FOR_REFACTOR_RENAME);
      markObsolete(mayDelete);
      LOGGER.debug(ImportLogCode.DBG, "Preparing Merge completed");
   }

   /**
    * System users skip this marking.
    */
   public void markDisallowedImport(boolean isSystemUser) {
      if (isSystemUser) {
         return;
      }
      go(null, ESql2Merge.SET_ACTION_DISALLOWED);
   }

   /**
    * With deletion allowed, obsolete elements and tag definitions are marked; otherwise
    * conflicting unique relations are; non-essential relations are marked in both cases.
    */
   private void markObsolete(boolean mayDelete) {
      if (mayDelete) {
         markObsoleteElements();
         executeUpdate(0, ESql2Merge.MARK_OBSOLETE_TAGDEFINITIONS);
      }
      else {
         executeUpdate(0, ESql2Merge.MARK_CONFLICTING_UNIQUE_RELATIONS);
      }
      executeUpdate(0, ESql2Merge.MARK_NON_ESSENTIAL_RELATIONS);
   }

   /**
    * Collects core-imported parents in a local map, then inserts the ids of existing children
    * whose parent is in that map into the import delete table.
    */
   private void markObsoleteElements() {
      Map<Long, ImportElem> importMap = CollectionUtil.newMap(0);
      // The statement reference is reassigned before each step, so a failure reports the statement
      // that was running.
      IDbSqlLogging sqlEnum = ESql2Merge.FETCH_CORE_IMPORTED_PARENTS;
      try {
         try (PreparedStatement fetchCoreImportedParents = prepareStatement(sqlEnum);) {
            try (ResultSet rs = fetchCoreImportedParents.executeQuery();) {
               while (rs.next()) {
                  Long id = Long.valueOf(rs.getLong(1));
                  ImportElem ie = getOrAdd(importMap, id);
                  ie.setIsImportedAsCore(true);
                  ie.setIsImported(true);
                  ie.setIsElementExisting(true);
               }
            }
         }
         Set<Long> toBeDeleted = CollectionUtil.newSet(0);
         sqlEnum = ESql2Merge.FETCH_CORE_EXISTING_CHILDREN;
         try (PreparedStatement fetchCoreExistingChildren = prepareStatement(sqlEnum);) {
            try (ResultSet rs = fetchCoreExistingChildren.executeQuery();) {
               while (rs.next()) {
                  Long id = Long.valueOf(rs.getLong(1));
                  Long existingParentid = Long.valueOf(rs.getLong(2));
                  String action = rs.getString(3);
                  // Only children with no action or the action L are considered.
                  if (action != null && !"L".equals(action)) {
                     continue;
                  }
                  ImportElem parent = importMap.get(existingParentid);
                  // Every entry in the map was flagged as core above, so in practice this tests
                  // whether the parent was fetched.
                  if (parent != null && parent.isImportedAsCore()) {
                     toBeDeleted.add(id);
                  }
               }
            }
         }
         // With nothing to delete, the method returns without publishing temporary table data.
         if (toBeDeleted.isEmpty()) {
            return;
         }
         sqlEnum = ESql2Merge.INSERT_IMPORT_DELETE;
         try (PreparedStatement pStmt = prepareStatement(sqlEnum);) {
            int cnt = 0;
            int batchSize = 1000;
            for (Long elementId : toBeDeleted) {
               pStmt.setLong(1, elementId);
               pStmt.addBatch();
               // Sends every full group of 1000 rows; for 2500 ids, batches run at 1000 and 2000
               // and the last 500 run after the loop.
               if (++cnt % batchSize == 0) {
                  pStmt.executeBatch();
               }
            }
            pStmt.executeBatch();
         }
         TemporaryTables.publishTemporaryTableData(conn.getStatement());
      }
      catch (SQLException e) {
         String sql = sqlEnum.get(dbKind);
         throw processSQLException(sqlEnum.logText(), sql, e);
      }
   }

   /**
    * Returns the map entry for the id, creating and storing a new element if none exists.
    */
   private static ImportElem getOrAdd(Map<Long, ImportElem> importMap, Long id) {
      ImportElem ie = importMap.get(id);
      if (ie == null) {
         ie = new ImportElem(id);
         importMap.put(id, ie);
      }
      return ie;
   }
}
