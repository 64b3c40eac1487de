/*
 * Imports a model file into the current model's database through temporary import tables.
 * importContents drives the whole run: it prepares the tables, loads the file, maps element ids,
 * and sets up the version pickers. It then runs the config, worker, refactorer and importability
 * steps in a fixed order, writes the productive data and change log, and removes the temporary
 * data. Every step shares the inherited connection, database kind and progress monitor. The
 * private helpers merge operation argument lists, repair test campaign links to model configs, and
 * ask the user about domains that are missing.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelimporter.config.CDomainVersion;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelConfig;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelExport;
import de.vw.exam.server.bo.modelling.modelimporter.loader.TemporaryTablesLoader;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql1TmpLoader;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql2Merge;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql3Importability;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql4Refactor;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESqlAddOrUpdateData;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportElem;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportMap;
import de.vw.exam.server.bo.modelling.modelimporter.util.MergeArgumentsData;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.data.core.base.Batcher;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.design.po.authorization.devel.UserUtil;
import de.vw.exam.server.data.design.po.dao.structure.XmModelDomainPODao;
import de.vw.exam.server.data.design.po.dao.structure.XmVersionConfigPODao;
import de.vw.exam.server.data.design.po.xml.ModifyTestCampaignSOXML;
import de.vw.exam.server.data.design.so.gen.RelationSO;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.data.design.so.op.impl.OpFactoryImpl;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.common.constants.EnquiryIds;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ecore.xml.FastXMLProcessor;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

public class ModelImporter extends DBWorker {
    /**
     * Session id that includes the model; it selects the entity manager provider, builds the
     * AuthChange and is the key for every cache clear.
     */
    private final String sessionId;
    private final HasRefactorModelAPI hasRefactorModelAPI;
    private final IVersionConfigAPI vcAPI;
    private final AuthChange authChange;
    /**
     * Converts operation argument XML to OpOperationSO objects and back while argument lists are
     * merged.
     */
    private final FastXMLProcessor xmlProcessor = new FastXMLProcessor();
    private static final ExamLogger LOGGER = ExamLogger.getLogger(ModelImporter.class);
    /**
     * Short aliases for the two relation kinds an operation argument can carry: its enum type and
     * its default literal.
     */
    private static final RelationKind TYPE_ENUM = RelationKind.TYPE_IS_ENUM;
    private static final RelationKind OP_ARG_DEF_REF = RelationKind.OPERATION_ARGUMENT_DEFAULT_VALUE_REFERS;

    public ModelImporter(HasRefactorModelAPI hasRefactorModelAPI, IVersionConfigAPI vcAPI, IJobProgressMonitor monitor) {
        // The connection comes from createCurrentConnection, and the database kind is resolved
        // from the current model name, both at construction time.
        super(monitor, createCurrentConnection(), DatabaseKindUtil.getDbKind(CallerContext.getCurrentModelName()), LOGGER, ImportLogCode.IMPORT);
        this.sessionId = CallerContext.getSessionIdWithModel();
        this.hasRefactorModelAPI = hasRefactorModelAPI;
        this.vcAPI = vcAPI;
        this.authChange = new AuthChange(this.sessionId);
    }

    /**
     * Runs the full import of one file; each later step reads tables or maps filled by an earlier
     * one, so the calls below must keep their order.
     */
    public void importContents(File file, ImportParameters params) {
        this.monitor.start(231);
        boolean mayDelete = params.isMayDelete();
        boolean refactor = !params.doNotRefactor();
        IExamEntityManagerProvider emp = ExamEntityManagerProvider.getInstance(this.sessionId);
        javax.persistence.EntityManager em = emp.getCurrentEntityManager();
        // The ids of every existing version config and model domain are added to params from the
        // entity manager before any temporary table is loaded.
        params.getAllVersionConfigIds().addAll(XmVersionConfigPODao.INSTANCE.getAllIds(em));
        params.getAllModelDomainIds().addAll(XmModelDomainPODao.INSTANCE.getAllIds(em));
        // The creation time of the current entity manager is the single timestamp passed to the
        // loader, the config importer, the config worker and the change log producer.
        long txTime = emp.getCurrentEntityManagerCreationTime();
        String userAndDomain = this.authChange.getCurrentUserFullName();
        boolean isImportInLatest = params.isImportInLatest();
        try {
            prepareTemporaryTables();
            TemporaryTablesLoader loader = new TemporaryTablesLoader(this.monitor, this.conn, this.dbKind);
            // loadTables fills the temporary tables from the file; the loader then supplies the
            // old-to-new element id map, the embedded relations, the model export and the ignored
            // ids that the later steps use.
            List<Long> newIds = loader.loadTables(userAndDomain, txTime, file);
            Map<Long, Long> elementIdMap = loader.getMappedElementIds();
            setElementIdMap(elementIdMap);
            EnumMap<Col, Map<Long, long[]>> embeddedRelationsPerColumn = loader.getEmbeddedRelationsFoundPerColumn();
            CModelExport modelExport = loader.getModelExport();
            params.setModelExport(modelExport);
            params.setExportedBefore48(loader.isFileBefore48());
            Set<Long> ignoredElementIds = loader.getIgnoredElementIds();
            // When the loader converted any SECRET confidentiality, the user is asked with that
            // count, and the acceptance is written to syslog under the current user.
            if (0 < loader.getCountMapConfidentialityFromSecret()) {
                String count = String.valueOf(loader.getCountMapConfidentialityFromSecret());
                this.monitor.askUser(EnquiryIds.CONFIDENTIALITY_SECRET_REPLACED, new String[] {count});
                ExamLogger.syslogInfo(SyslogCode.CONFIDENTIALITY_SECRET_REPLACED,
                                    "The user %s imported %s SECRET Elements and accepted that their Confidentiality is converted to CONFIDENTIAL",
                                    UserUtil.getSyslog(this.authChange.getCurrentUser()), count);
            }

            loader = null; //let GC do its work
            // An import into latest registers the latest writeable main-branch pickers; any other
            // import persists the picker ids instead.
            if (isImportInLatest) {
                patchCurrentConfigAsAllLatestWriteable();
            } else {
                persistPickerIds(true);
            }
            ModelConfigImporter imp = new ModelConfigImporter(this.hasRefactorModelAPI, this.vcAPI, this.monitor, txTime);
            // Baselines that the model export would add are checked before any worker changes the
            // data.
            imp.checkAddingBaselines(modelExport);

            ModelImportWorker worker = new ModelImportWorker(this.monitor, this.conn, this.dbKind);
            worker.setElementIdMap(elementIdMap);
            ModelImportRefactorer refactorer = new ModelImportRefactorer(this.monitor, this.conn, this.dbKind, this.hasRefactorModelAPI, this.authChange);
            refactorer.setElementIdMap(elementIdMap);
            ModelConfigWorker configWorker = new ModelConfigWorker(this.monitor, this.conn, this.dbKind, this.vcAPI, txTime);
            long currentModelConfigurationId = CallerContext.getModelConfigurationId();
            // The version config lines of the current configuration are saved before the import
            // changes them. The second saveVersionConfigLines call collects the lines as the import
            // left them, and then the saved ones are restored. That collect-then-restore order must stay.
            List<de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO> savedLines = configWorker
            .saveVersionConfigLines(currentModelConfigurationId);
            configWorker.createImportedDomains(this.sessionId, params, this.authChange, this.hasRefactorModelAPI);
            // The steps below fill in the import map in order: domains are processed, shared blobs
            // are added, elements are converted, and then actions, used versions and disallowed
            // imports are decided.
            ImportMap importMap = worker.processModellDomains(isImportInLatest, elementIdMap.size());
            refactorer.go(null, ESqlAddOrUpdateData.ADD_SHAREDBLOB);
            refactorer.convertElements(importMap, mayDelete, refactor);
            Set<Long> publishedDeletedElements = worker.decideAction();
            worker.decideUsedImportVersions(mayDelete);
            worker.markDisallowedImport(isImportInLatest);
            ImportabilityChecker checker = new ImportabilityChecker(this.conn, this.monitor, this.dbKind);
            checker.setElementIdMap(elementIdMap);
            // Checks rights and importability against the new ids, embedded relations, import map,
            // published deleted elements and ignored ids; the checker reference is dropped right
            // after.
            checker.checkRightsAndImportability(this.hasRefactorModelAPI.modelAPI(), newIds, mayDelete, embeddedRelationsPerColumn, importMap,
                            publishedDeletedElements, ignoredElementIds);
            checker = null;
            embeddedRelationsPerColumn = null; //let GC do its work
            // Missing domains are reported only for an import that is not into latest and only
            // when params does not suppress the question.
            if (!isImportInLatest && !params.isDontAskIfModelDomainMissing()) {
                informUserAboutMissingDomains(modelExport);
            }
            processTestCampaignModelConfigs(importMap);
            // The cache is cleared after the productive import and again after the final
            // refactorings, so neither step leaves stale cached elements for the next one.
            importProductive(userAndDomain, txTime, mayDelete, publishedDeletedElements);
            clearCache(this.sessionId);
            refactorer.doFinalRefactorings(params.getElementsDeleted());
            clearCache(this.sessionId);
            // The import id map is exported only when the file carried a model export.
            if (modelExport != null) {
                configWorker.exportImportIdMap(params.getIdMap());
            }
            params.getConfigLinePOs().addAll(configWorker.saveVersionConfigLines(currentModelConfigurationId));
            configWorker.restoreVersionConfigLines(currentModelConfigurationId, savedLines);
            cleanupTables();
        } catch (RuntimeException | SQLException | java.io.IOException | java.security.GeneralSecurityException
                        | InterruptedException e) {
            // On any failure the error is logged and the cache cleared. A ServerFaultException is
            // rethrown unchanged, an SQLException is converted by ConnectionWrapper, and every
            // other exception is wrapped in a ServerInternalErrorException.
            LOGGER.error(ImportLogCode.IMPORT, e, "%s", e.getMessage());
            clearCache(this.sessionId);

            if (e instanceof ServerFaultException) {
                throw (ServerFaultException)e;
            } else if (e instanceof SQLException) {
                throw ConnectionWrapper.convertException((SQLException)e);
            } else {
                throw new ServerInternalErrorException(e.getMessage(), null, e);
            }
        } finally {
            try {
                // Closes the connection's shared statement on success and on failure; a failing
                // close is only printed.
                this.conn.getStatement().close();
            } catch (SQLException e) {
                // details not interesting
                e.printStackTrace();
            }
        }
    }

    /**
     * Prepares the import tables for the database kind. On PostgreSQL the session schema is first
     * set to the connection's schema, and then the tables are either cleared or created, depending
     * on whether temporary table data will be published. On Oracle they are cleared. Other kinds
     * run no script, and all kinds then publish the temporary table data.
     */
    private void prepareTemporaryTables() throws SQLException, java.io.IOException {
        if (this.dbKind == DatabaseKind.POSTGRESQL) {
            String schemaName = this.conn.getSchema();
            this.conn.getStatement().execute("SET SCHEMA '" + schemaName + "'");
            if (TemporaryTables.willPublishTemporaryTableData()) {
                executeScriptLineByLine("/clearImportTablesPostgreSQL.sql", false);
            } else {
                executeScriptLineByLine("/createImportTablesPostgreSQL.sql", false);
            }
        } else if (this.dbKind == DatabaseKind.ORACLE) {
            executeScriptLineByLine("/clearImportTablesOracle.sql", true);
        }
        TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
    }

    /**
     * Copies the latest writeable pickers of the main branch to the database and registers them, together with the
     * non versioned picker, in the caller context.
     */
    private void patchCurrentConfigAsAllLatestWriteable() throws SQLException {
        try (PreparedStatement pStmtLatest = prepareStatement(ESql2Merge.TT_INSERT_MAIN_BRANCH_LATEST_VERSIONPICKER);
                        PreparedStatement pStmtFetchPicker = prepareStatement(ESql2Merge.FETCH_MAIN_BRANCH_VERSIONPICKER)) {
            // The latest main-branch pickers are inserted first, so the fetch below finds them;
            // the fetch is bound to "W" for writeable pickers.
            pStmtLatest.executeUpdate();
            pStmtFetchPicker.setString(1, "W");
            try (ResultSet rs = pStmtFetchPicker.executeQuery()) {
                while (rs.next()) {
                    Long domainId = rs.getLong("domainid");
                    long id = rs.getLong("id");
                    int targetBranchId = rs.getInt("targetbranchid");
                    // Each fetched row becomes a LATEST picker that is marked writeable and has
                    // the row's domain and target branch.
                    VersionPicker picker = new VersionPicker(id, targetBranchId, domainId, VersionPickerKind.LATEST, true);
                    CallerContext.addVersionPicker(picker);
                }
            }
            // Also add the non versioned picker
            long nonVersionedPickerId = getElementId("defa1174-d1c4-3700-0000-000000000000");
            VersionPicker picker =
                            new VersionPicker(nonVersionedPickerId, 1, null, VersionPickerKind.NON_VERSIONED, true);
            CallerContext.addVersionPicker(picker);
        }
    }


    /**
     * Updates the ModelConfig references of the imported Test Campaigns. ModelConfigs referenced by a Test Campaign that
     * do not exist after import are reported to the user and added again as imported elements.
     */
    public void processTestCampaignModelConfigs(ImportMap importMap) {
        try {
            // Collect all ModelConfig IDs
            Set<Long> modelConfigIds = CollectionUtil.newSet(0);
            // Ids of every model config that exists after the import; any referenced id that is
            // not in this set counts as a dead link.
            try (ResultSet rs = executeQuery(ESql4Refactor.FETCH_ALL_MODELCONFIG_IDS)) {
                while (rs.next()) {
                    modelConfigIds.add(rs.getLong("id"));
                }
            }

            Set<Long> deadLinks = CollectionUtil.newSet(0);
            Set<String> campaignNamesWithDeadLinks = CollectionUtil.newSet(0);
            // Fetch all imported TestCampaign Implementations
            try (ResultSet rs = executeQuery(ESql4Refactor.FETCH_IMPORTTESTCAMPAIGN_IMPLEMENTATIONS);) {
                processTestCampaignModelConfigs(rs, campaignNamesWithDeadLinks, deadLinks, modelConfigIds, importMap);
            }

            // With no dead links the user is not asked and nothing is inserted.
            if (deadLinks.isEmpty()) {
                return;
            }
            // Campaign names are sorted before being joined, so the question lists them in a
            // stable order.
            List<String> campaignNamesSorted = CollectionUtil.newList(campaignNamesWithDeadLinks);
            Collections.sort(campaignNamesSorted);
            String names = StringUtil.concat(campaignNamesSorted);
            this.monitor.askUser(EnquiryIds.TESTCAMPAIGN_CONTAINS_MODELCONFIG_DEADLINK, new String[] {names});
            // We have found some DeadLinks pointing to ModelConfigs which do not exist after import.
            // We put those ModelConfigs again in the imported element table.
            int batched = 0;
            try (PreparedStatement pStmtInsertElement = prepareStatement(ESql2Merge.INSERT_IMPORTED_ELEMENT);) {
                // Each dead-link id is inserted as an imported element of kind
                // VERSION_CONFIGURATION; the count returned by Batcher is passed into each next
                // call, and a closing executeBatch runs after the loop.
                for (Long id : deadLinks) {
                    pStmtInsertElement.setInt(1, ElementKind.VERSION_CONFIGURATION.getValue());
                    pStmtInsertElement.setLong(2, id);
                    batched =
                                    Batcher.addBatchAndExecute(batched, 100, pStmtInsertElement);
                }
                batched = Batcher.executeBatch(batched, 0, pStmtInsertElement);
            }
        } catch (SQLException e) {
            // An SQL failure is logged, the cache is cleared, and the error is rethrown as a
            // ServerInternalErrorException.
            LOGGER.error(ImportLogCode.IMPORT, e, "%s", e.getMessage());
            clearCache(this.sessionId);

            throw new ServerInternalErrorException(e.getMessage(), null, e);
        }
    }

    /**
     * For each imported test campaign implementation row, this rewrites the serialized
     * implementation and adds or deletes its model config relations. It also gathers referenced
     * model config ids that do not exist, together with the names of the campaigns that hold them.
     */
    private void processTestCampaignModelConfigs(ResultSet rs, Set<String> campaignNamesWithDeadLinks, Set<Long> deadLinks, Set<Long> modelConfigIds,
                    ImportMap importMap)
                    throws SQLException {
        // Updates the implementations and their relations, and gathers the referenced ModelConfig IDs that do not exist.
        Set<Long> removed = CollectionUtil.newSet(0);
        Set<Long> contained = CollectionUtil.newSet(0);
        while (rs.next()) {
            String xml = rs.getString("implser");
            long fromId = rs.getLong("elementid");
            String campaignName = rs.getString("thename");
            // Every implementation row must have an ImportElem with a known new domain id;
            // otherwise Checks.requireNonNull throws and the whole import fails.
            ImportElem elem = Checks.requireNonNull(importMap.getElement(fromId), "ImportElem missing");
            // A new domain id of 0 makes inDomain false; any other id makes it true.
            boolean inDomain = Checks.requireNonNull(elem.getNewDomainId(), "DomainId unknown") != 0;
            // The removed and contained sets passed in are read afterwards as the ids to unlink
            // and to link for this campaign.
            String processed = ModifyTestCampaignSOXML.addRemoveModelConfigsFromXml(xml, removed, contained, inDomain, 0L);
            for (Long modelConfigId : contained) {
                if (modelConfigIds.contains(modelConfigId)) {
                    continue;
                }
                // A contained id that is missing from modelConfigIds is a dead link; a campaign
                // with a null name still adds its dead links but adds no name.
                deadLinks.add(modelConfigId);
                if (campaignName != null) {
                    campaignNamesWithDeadLinks.add(campaignName);
                }
            }
            // Objects.equals also covers a null implementation XML, so the XML is written only
            // when processing really changed it.
            boolean isUpdated = !Objects.equals(xml, processed);
            // Skips an unchanged row without writing anything.
            if (!isUpdated && removed.isEmpty() && contained.isEmpty()) {
                continue;
            }
            try (PreparedStatement pStmtUpdateImpl = prepareStatement(ESql4Refactor.UPDATE_IMPORTTESTCAMPAIGN_IMPL);
                            PreparedStatement pStmtAddRel = prepareStatement(ESql1TmpLoader.INSERT_IMPORTRELATION);
                            PreparedStatement pStmtDelRel = prepareStatement(ESql1TmpLoader.DELETE_IMPORTRELATION);
                            ) {
                if (isUpdated) {
                    pStmtUpdateImpl.setString(1, processed);
                    pStmtUpdateImpl.setLong(2, fromId);
                    pStmtUpdateImpl.executeUpdate();
                }
                int batched = 0;
                // The campaign id and relation kind are the same for every relation of this row,
                // so they are bound once and only the target id changes inside each loop.
                pStmtDelRel.setLong(1, fromId);
                pStmtDelRel.setLong(2, RelationKind.TEST_CAMPAIGN_REFERS_VERSION_CONFIG.getValue());
                // Relations to removed ids are deleted before relations to contained ids are
                // inserted, both with the TEST_CAMPAIGN_REFERS_VERSION_CONFIG kind.
                for (Long id : removed) {
                    pStmtDelRel.setLong(3, id);
                    batched = Batcher.addBatchAndExecute(batched, 100, pStmtDelRel);
                }
                batched = Batcher.executeBatch(batched, 0, pStmtDelRel);

                pStmtAddRel.setLong(1, fromId);
                pStmtAddRel.setLong(2, RelationKind.TEST_CAMPAIGN_REFERS_VERSION_CONFIG.getValue());
                for (Long id : contained) {
                    pStmtAddRel.setLong(3, id);
                    batched = Batcher.addBatchAndExecute(batched, 100, pStmtAddRel);
                }
                batched = Batcher.executeBatch(batched, 0, pStmtAddRel);
            }
        }
    }

    /**
     * Only PostgreSQL needs cleanup here. It unlinks the large objects of shared blobs marked
     * found=1 and then deletes every shared blob row, ignoring failures of either statement. The
     * table is dropped only when temporary data is not published; every other database kind does
     * nothing.
     */
    private void cleanupTables() throws SQLException {
        switch (this.dbKind) {
            case POSTGRESQL:
                Statement stmt = this.conn.getStatement();
                try {
                    stmt.execute("SELECT lo_unlink(b.content) FROM xmimportsharedblob b WHERE b.found=1");
                } catch (SQLException e) {
                    // ignored
                }
                try {
                    stmt.execute("DELETE FROM xmimportsharedblob");
                } catch (SQLException e) {
                    // ignored
                }
                if (!TemporaryTables.willPublishTemporaryTableData()) {
                    stmt.execute("DROP TABLE IF EXISTS xmimportsharedblob");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes the imported data into the productive tables. Argument merging runs first, so the
     * change log producer already holds the relations to ignore before it runs last. Signatures
     * are computed next, followed by the add-or-update statements, the element pickers and the
     * domain relations.
     */
    private void importProductive(String userAndDomain, long txTimeStamp, boolean mayDelete, Set<Long> publishedDeletedElements)
                    throws SQLException, java.io.IOException, java.security.GeneralSecurityException, InterruptedException {
        this.monitor.beginTask("Loading...");
        DBWorker dbWorker = new DBWorker(this.monitor, this.conn, this.dbKind);
        ChangeLogEntriesProducer cleProducer = new ChangeLogEntriesProducer(this.conn, this.monitor, this.dbKind);
        mergeOpArguments(mayDelete, cleProducer);
        new SignatureMaker(this.conn, this.dbKind, this.monitor).calculateSignatures();
        dbWorker.go(null, ESqlAddOrUpdateData.getStatements());

        try (PreparedStatement pStmt = prepareStatement(ESql2Merge.ADD_ELEMENT_PICKER_IF_USED);) {
            // Each statement takes eight ids. When fewer remain, the last id read fills the
            // remaining slots: with 10 ids, the first call gets ids 1 to 8 and the second gets 9
            // and then 10 seven times.
            for (Iterator<Long> it = publishedDeletedElements.iterator(); it.hasNext();) {
                long id = 0;
                for (int i = 1; i <= 8; ++i) {
                    if (it.hasNext()) {
                        id = it.next();
                    }
                    pStmt.setLong(i, id);
                }
                pStmt.executeUpdate();
            }
        }
        // Model domain relations are copied first, and then any missing ones are added.
        dbWorker.go(null, ESql2Merge.COPY_MODEL_DOMAIN_RELATIONS);
        dbWorker.go(null, ESql2Merge.ADD_MISSING_MODEL_DOMAIN_RELATIONS);

        cleProducer.go(userAndDomain,
                        txTimeStamp);
    }

    /**
     * Collects the operations whose existing arguments are not all in the import. When deletion is
     * allowed, it only records the unchanged argument relations with the change log producer.
     * Otherwise it merges each argument list and writes it back, using three prepared statements
     * that are shared across all operations.
     */
    private void mergeOpArguments(boolean mayDelete, ChangeLogEntriesProducer cleProducer) throws SQLException, java.io.IOException {
        List<MergeArgumentsData> list = CollectionUtil.newList(0);
        try (ResultSet rs = executeQuery(ESql4Refactor.COLLECT_ARGUMENTS_TO_MERGE);) {
            while (rs.next()) {
                fetchModifiedArgumentLists(rs, list);
            }
        }
        if (mayDelete) {
            for (MergeArgumentsData data : list) {
                compareArgumentRelations(data, cleProducer);
            }
            return;
        }
        try (PreparedStatement pStmtOp = prepareStatement(ESql4Refactor.UPDATE_OP_ARGUMENTS);
                        PreparedStatement pStmtOpDecl = prepareStatement(ESql4Refactor.UPDATE_OPDECL_ARGUMENTS);
                        PreparedStatement pStmtKeepRel = prepareStatement(ESql2Merge.KEEP_RELATION);) {
            for (MergeArgumentsData data : list) {
                mergeOpArguments(data, pStmtOp, pStmtOpDecl, pStmtKeepRel, cleProducer);
            }
        }
    }

    /**
     * Compares the imported argument list ("newa") with the existing one ("olda") for one row.
     * Only when some existing arguments are missing from the import is a MergeArgumentsData
     * recorded; for example, existing [a,b] and imported [a] record b as an argument to be
     * deleted.
     */
    private void fetchModifiedArgumentLists(ResultSet rs, List<MergeArgumentsData> list) throws SQLException, java.io.IOException {
        String importArgsXML = rs.getString("newa");
        OpOperationSO importOperationSO = convertArgsXML(importArgsXML);
        String existingArgsXML = rs.getString("olda");
        OpOperationSO existingOperation = convertArgsXML(existingArgsXML);
        List<OpArgumentSO> existingArgs = existingOperation.getArgs();
        List<OpArgumentSO> remainingArgs = CollectionUtil.newList(existingArgs);
        remainingArgs.removeAll(importOperationSO.getArgs());
        if (!remainingArgs.isEmpty()) {
            long operationID = rs.getLong("id");
            int decl = rs.getInt("decl");
            MergeArgumentsData data =
                            new MergeArgumentsData(operationID, decl != 0, importOperationSO, existingArgs, remainingArgs);
            list.add(data);
        }
    }

    /**
     * Lazily built serialization of an empty OpOperationSO; convertArgsXML uses it in place of
     * null or empty argument XML.
     */
    private String defaultImportOperation = null;

    /**
     * Always returns an operation. Null or empty XML is parsed as an empty operation, and a parse
     * result of null makes Checks.requireNonNull throw.
     */
    private OpOperationSO convertArgsXML(String rawImportArgsXML) throws java.io.IOException {
        String importArgsXML = rawImportArgsXML;
        if (importArgsXML == null || importArgsXML.isEmpty()) {
            if (this.defaultImportOperation == null) {
                OpOperationSO importOperation = OpFactoryImpl.eINSTANCE.createOpOperationSO();
                this.defaultImportOperation = new SOConverter().doSerializeSO(importOperation);
            }
            importArgsXML = this.defaultImportOperation;
        }
        OpOperationSO importOperation = (OpOperationSO)this.xmlProcessor.convertToEObject(importArgsXML);
        return Checks.requireNonNull(importOperation);
    }

    /**
     * Used when deletion is allowed. Every enum-type or default-literal relation of an imported
     * argument that also exists on an existing argument is passed to the change log producer as an
     * ignored relation, so it is not logged as a change.
     */
    private static void compareArgumentRelations(MergeArgumentsData data, ChangeLogEntriesProducer cleProducer) {
        Set<RelationSO> existingRelations = CollectionUtil.newSet(0);
        List<OpArgumentSO> existingArgs = data.getExistingArgs();
        for (OpArgumentSO arg : existingArgs) {
            addRelations(arg, existingRelations);
        }
        long from = data.getOperationID();
        List<OpArgumentSO> importArgs = data.getImportOperation().getArgs();
        for (OpArgumentSO arg : importArgs) {
            String id = arg.getEnumType();
            if (!id.isEmpty()) {
                RelationSO relationSO = ChangeLogEntriesProducer.createRelationSO(TYPE_ENUM, id);
                if (existingRelations.contains(relationSO)) {
                    cleProducer.addIgnoredRelation(from, TYPE_ENUM, IdUtil.asVAL(id));
                }
            }
            id = arg.getDefaultLiteral();
            if (!id.isEmpty()) {
                RelationSO relationSO = ChangeLogEntriesProducer.createRelationSO(OP_ARG_DEF_REF, id);
                if (existingRelations.contains(relationSO)) {
                    cleProducer.addIgnoredRelation(from, OP_ARG_DEF_REF, IdUtil.asVAL(id));
                }
            }
        }
    }

    /**
     * Inserts the existing arguments that are missing in {@link MergeArgumentsData#getImportOperation()} next to their
     * neighbours from {@link MergeArgumentsData#getExistingArgs()}, so they keep their relative position. Deleted arguments
     * that still could not be placed are appended. The merged argument list is written back, and the relations (to an enum
     * or literal value) of kept arguments are stored as relations to keep and passed to the change log producer.
     */
    private void mergeOpArguments(MergeArgumentsData data, PreparedStatement pStmtOp, PreparedStatement pStmtOpDecl, PreparedStatement pStmtKeepRel,
                    ChangeLogEntriesProducer cleProducer)
                    throws SQLException, java.io.IOException {
        OpOperationSO importOperationSO = data.getImportOperation();
        List<OpArgumentSO> toBeDeletedArgs = data.getToBeDeletedArgs();
        List<OpArgumentSO> importArgs = importOperationSO.getArgs();
        List<OpArgumentSO> existingArgs = data.getExistingArgs();
        Set<RelationSO> ignoredRelations = CollectionUtil.newSet(0);
        // A single pass can place an argument only when a neighbour is already in the import list,
        // so passes repeat until nothing changes. With existing [a,b,c,d] and import [d], the
        // first pass inserts c before d, the second inserts b, the third inserts a, and the fourth
        // finds no change.
        while (mergeOpArguments(importArgs, existingArgs, ignoredRelations)) {
            // redo
        }
        // Arguments that are still unplaced, because neither neighbour ever appeared, are appended
        // at the end, and their relations are kept.
        for (OpArgumentSO missing : toBeDeletedArgs) {
            if (!importArgs.contains(missing)) {
                importArgs.add(missing);
                addRelations(missing, ignoredRelations);
            }
        }
        // Declarations and operations are updated with different statements; both take the merged
        // XML and then the operation id.
        PreparedStatement pStmt = data.isDeclaration() ? pStmtOpDecl : pStmtOp;
        pStmt.setString(1, this.xmlProcessor.convertToXml(importOperationSO));
        long from = data.getOperationID();
        pStmt.setLong(2, from);
        pStmt.executeUpdate();
        LOGGER.debug(ImportLogCode.DBG, "Argument-List merged for Operation:" + from);
        pStmtKeepRel.setLong(1, from);
        // Each kept relation is stored as a relation to keep and is also registered as ignored
        // with the change log producer, with its target converted by IdUtil.asVAL.
        for (RelationSO relSO : ignoredRelations) {
            RelationKind kind = relSO.getRelationKind();
            long to = IdUtil.asVAL(relSO.getToElementId());
            pStmtKeepRel.setInt(2, kind.getValue());
            pStmtKeepRel.setLong(3, to);
            pStmtKeepRel.executeUpdate();
            cleProducer.addIgnoredRelation(from, kind, to);
        }
    }

    /**
     * Runs one merge pass and returns true when it inserted anything. A matched argument keeps its
     * enum-type and default-literal relations when those values are equal to the imported ones. A
     * missing argument is inserted right after its previous neighbour when that neighbour is in
     * the import list, or otherwise right before its next neighbour. With existing [a,b,c] and
     * import [a,c], b is inserted at index 1, which gives [a,b,c].
     */
    private static boolean mergeOpArguments(List<OpArgumentSO> importArgs, List<OpArgumentSO> existingArgs,
                    Set<RelationSO> ignoredRelations) {
        boolean changed = false;
        // size is read once before the loop, and it stays valid because only importArgs grows
        // during the pass.
        int size = existingArgs.size();
        for (int i = 0; i < size; i++) {
            OpArgumentSO existingArg = existingArgs.get(i);
            int index = importArgs.indexOf(existingArg);
            if (index >= 0) {
                OpArgumentSO importedArg = importArgs.get(index);
                String id = existingArg.getEnumType();
                if (id.equals(importedArg.getEnumType())) {
                    addRelation(ignoredRelations, id, TYPE_ENUM);
                }
                id = existingArg.getDefaultLiteral();
                if (id.equals(importedArg.getDefaultLiteral())) {
                    addRelation(ignoredRelations, id, OP_ARG_DEF_REF);
                }
            } else {
                if (i > 0) {
                    OpArgumentSO prev = existingArgs.get(i - 1);
                    index = importArgs.indexOf(prev);
                    if (index >= 0) {
                        importArgs.add(index + 1, existingArg);
                        addRelations(existingArg, ignoredRelations);
                        changed = true;
                        // Once the argument is placed after its previous neighbour, the
                        // next-neighbour check is skipped, so the argument is not inserted twice.
                        continue;
                    }
                }
                if (i < size - 1) {
                    OpArgumentSO next = existingArgs.get(i + 1);
                    index = importArgs.indexOf(next);
                    if (index >= 0) {
                        importArgs.add(index, existingArg);
                        addRelations(existingArg, ignoredRelations);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private static void addRelations(OpArgumentSO added, Set<RelationSO> relations) {
        addRelation(relations, added.getEnumType(), TYPE_ENUM);
        addRelation(relations, added.getDefaultLiteral(), OP_ARG_DEF_REF);
    }

    /**
     * An empty target id adds no relation, so arguments without an enum type or default literal
     * contribute nothing.
     */
    private static void addRelation(Set<RelationSO> relations, String toId, RelationKind kind) {
        if (!toId.isEmpty()) {
            RelationSO relationSO = ChangeLogEntriesProducer.createRelationSO(kind, toId);
            relations.add(relationSO);
        }
    }

    /**
     * Returns without asking when there is no export or no model config. Otherwise it lists every
     * new domainless package whose mapped id belongs to one of the export's domains, formatted as
     * "name (uuid)" and sorted.
     */
    private void informUserAboutMissingDomains(CModelExport modelExport) throws SQLException {
        if (modelExport == null) {
            return;
        }
        CModelConfig config = modelExport.getModelConfig();
        if (config == null) {
            return;
        }
        Set<Long> mappedDomainIds = CollectionUtil.newSet(100);
        addAllDomainIds(config, mappedDomainIds);
        List<String> missingDomains = CollectionUtil.newList(0);
        try (PreparedStatement pStmt = prepareStatement(ESql3Importability.FETCH_NEW_DOMAINLESS_PKGS);) {
            try (ResultSet rs = pStmt.executeQuery()) {
                while (rs.next()) {
                    if (mappedDomainIds.contains(rs.getLong("idmapped"))) {
                        missingDomains.add(String.format("%s (%s)", rs.getString("thename"), rs.getString("uuid")));
                    }
                }
            }
        }
        if (!missingDomains.isEmpty()) {
            Collections.sort(missingDomains);
            String missingDomainInfo;
            // At most 15 entries are shown: with 20 missing domains, the first 15 sorted lines are
            // followed by "... (5 more)".
            int omittedDomainsCount = missingDomains.size() - 15;
            if (omittedDomainsCount > 0) {
                missingDomainInfo =
                                String.join("\n", missingDomains.subList(0, 15));
                missingDomainInfo += String.format("\n... (%d more)", omittedDomainsCount);
            } else {
                missingDomainInfo = String.join("\n", missingDomains);
            }
            this.monitor.askUser(EnquiryIds.MISSING_DOMAINS, new String[] {missingDomainInfo});
        }
    }

    /**
     * Walks the parent configs recursively and adds their domain ids before the config's own
     * mapped domain ids.
     */
    private void addAllDomainIds(CModelConfig config, Set<Long> mappedDomainIds) {
        for (CModelConfig parent : config.getParents()) {
            addAllDomainIds(parent, mappedDomainIds);
        }
        for (CDomainVersion domain : config.getDomains()) {
            mappedDomainIds.add(domain.getMappedDomainID());
        }
    }

}
