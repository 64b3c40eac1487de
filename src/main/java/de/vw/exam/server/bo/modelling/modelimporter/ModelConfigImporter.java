package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.authorization.impl.AuthChange;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.checker.VersionConfigInheritanceChecker;
import de.vw.exam.server.bo.modelling.modelapi.impl.versionconfig.VersionConfigPOAccessor;
import de.vw.exam.server.bo.modelling.modelimporter.config.CBaseline;
import de.vw.exam.server.bo.modelling.modelimporter.config.CDomainVersion;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelConfig;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelDomain;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelExport;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql2Merge;
import de.vw.exam.server.common.modelling.util.NameCreatorUtil;
import de.vw.exam.server.common.modelling.versioning.PublishHandler;
import de.vw.exam.server.common.util.ImportIdMap;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.xml.ModifyVersioningDocSOXML;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;
import de.vw.exam.server.data.design.so.schema.devel.SchemaParametersSOUtil;
import de.vw.exam.server.data.design.util.SOGetterSetter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.exception.ServerFaultException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.converter.XmlJavaStringConverter;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtilBranch;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model configuration merging, see {@link ModelConfigWorker}.
 */
public class ModelConfigImporter extends ModelConfigWorker
{
  /** Current session ID. */
  private final String    sessionId = CallerContext.getSessionIdWithModel();

  /** The change model API of the general model context. */
  private final IChangeModelAPI  changeModelApi;

  /** The model service API of the general model context. */
  private final IModelAPI  modelAPI;

  /** The access to user rights APF of the general user context. */
  private final AuthChange authChange;

  /** Flag if versioning is activated in model. */
  private final boolean   versioningActive;


  /**
   * Constructor.
   * @param api Model API.
   * @param vcAPI Versioning and configuration API.
   * @param mon Progress monitor
   * @param txTime Transaction time
   */
  public ModelConfigImporter(HasRefactorModelAPI api, IVersionConfigAPI vcAPI, IJobProgressMonitor mon, long txTime)
  {
    this(api.modelAPI(), api.changeModelAPI(), vcAPI, mon, txTime);
  }

  /**
   * Constructor.
   * @param modelAPI Model API. 
   * @param changeModelAPI Import model API.
   * @param vcAPI Versioning and configuration API.
   * @param monitor Progress monitor
   * @param txTime Transaction time
   */
  public ModelConfigImporter(IModelAPI modelAPI, IChangeModelAPI changeModelAPI,
      IVersionConfigAPI vcAPI, IJobProgressMonitor monitor, long txTime)
  {
    super(monitor, createCurrentConnection(), DatabaseKindUtil.getDbKind(CallerContext.getCurrentModelName()), vcAPI, txTime);
    this.modelAPI = modelAPI;
    this.changeModelApi = changeModelAPI;

    // sessionId is set by its field initializer right after the super call, so it is already
    // available here.
    this.authChange = new AuthChange(this.sessionId);

    XmSchemaPO schemaPO = modelAPI.getSchema();
    SchemaParametersSO schemaSO = SOGetterSetter.getSchemaParametersSO(schemaPO);
    // The versioning flag is read once from the schema at construction, and later schema changes
    // are not seen.
    this.versioningActive = SchemaParametersSOUtil.getVersioningActiveFlag(schemaSO);
  }


  /**
   * Checks whether baselines cannot be created during import.
   * @param modelExport The data to be imported.
   */
  public void checkAddingBaselines(CModelExport modelExport)
  {
    // This check runs only when the model has versioning active. A null export passes.
    if (modelExport == null || !this.versioningActive)
      return;
    
    for (CModelDomain modelDomain : modelExport.getModelDomains())
      checkAddingBaseline(modelDomain);
  }

  /**
   * Checks whether a baseline cannot be created during import.
   * @param domain The data of a Domain.
   */
  private void checkAddingBaseline(CModelDomain domain)
  {
    if (domain == null)
      return;
    
    CBaseline baseline = domain.getBaseline();
    String baselineKind = baseline.getBaselineKind();
    // Only baselines without a kind are created by the import, so only those are checked.
    if (baselineKind != null)
      return;
    
    Long mappedDomainID = domain.getMappedID();
    VersionPicker vp = CallerContext.getVersionPickerForDomain(mappedDomainID);
    // A domain with no version picker in the caller context is not checked.
    if (vp == null)
      return;
    
    List<IdObjBranchVersion> elementIds = vcAPI.getContainedPOs(sessionId,
        IdUtil.asPOList0(mappedDomainID), null, true, IdUtil.asPOList0(vp.getId()));
    Map<Long, List<Long>> domainMap = CollectionUtil.newMap(0);
    domainMap.put(mappedDomainID, IdUtilPO.versionAsPOList0(elementIds));
    Map<Long, Integer> branchMap = CollectionUtil.newMap(0);
    branchMap.put(mappedDomainID, IdUtilBranch.asPO(vp.getTargetBranchId()));

    // A non-empty result means that some element in the domain differs from its latest published
    // version, so the baseline would miss changes and the import is refused.
    if (!vcAPI.compareLatest(sessionId, domainMap, branchMap).isEmpty())
    {
      String msg = "Cannot create Baseline " + baseline.getName() + " in Domain "
          + domain.getRawId() + "(I" + mappedDomainID
          + "). Domain contains Elements that are not published";
      throw new ImportNotPossibleException(msg, null);
    }
  }


  /**
   * Publishes the contents of given domains to the respective target baselines.
   * @param modelExport The model to be imported.
   * @param idMap The mapping table for element IDs.
   * @param configLinePOs Empty list for the ModelConfiguration lines to be imported.
   * @param deleted The Xmi IDs of deleted elements.
   */
  public void publishContents(CModelExport modelExport, ImportIdMap idMap,
      List<XmVersionConfigLinePO> configLinePOs, List<String> deleted)
  {
    PublishHandler pHandler = new PublishHandler(this.sessionId, vcAPI, modelAPI, this.monitor);
    long currentModelConfigurationId = CallerContext.getModelConfigurationId();
    // The current configuration lines are saved and replaced by the imported lines before
    // publishing, so the publish runs against the imported configuration. The saved lines are put
    // back at the end, in every run that returns normally.
    List<XmVersionConfigLinePO> savedLines = saveVersionConfigLines(currentModelConfigurationId);
    restoreVersionConfigLines(currentModelConfigurationId, configLinePOs);
    for (CModelDomain domain : modelExport.getModelDomains())
    {
      String baselineKind = domain.getBaseline().getBaselineKind();
      // Only domains whose baseline kind is null or "P" are published; any other kind is skipped.
      if (baselineKind != null && !"P".equals(baselineKind))
        continue;
      
      Long mappedDomainId = domain.getMappedID();
      
      // first get the platform element IDs of those element for which
      // publishing has been requested
      List<Long> toBePublishedElements = idMap.getIdsInDomain(mappedDomainId);
      
      // next, get element IDs in context of deleted elements (for deletion)
      // and add them as well.
      toBePublishedElements.addAll(IdUtilPO.versionAsPOList0(
          this.modelAPI.getContainedPOs(IdUtil.xmlAsPOList0(deleted), null, true)));
      
      pHandler.publishModelDomain(mappedDomainId, toBePublishedElements, "Published by Import", true);
    }
    // Problems are deleted only when the handler reported elements for them, which avoids a call
    // with an empty list.
    pHandler.checkElements(true);
    if (!pHandler.getElementIdsToDeleteProblemsFor().isEmpty())
      this.changeModelApi.deleteProblemsInCurrentConfig(this.sessionId, pHandler.getElementIdsToDeleteProblemsFor());
    // The caller's list is emptied and refilled with the lines as they stand after publishing, so
    // it leaves this method holding the post-publish state and not the lines that were passed in.
    configLinePOs.clear();
    configLinePOs.addAll(saveVersionConfigLines(currentModelConfigurationId));
    // This must come after the lines above are captured; otherwise configLinePOs would receive the
    // restored original lines instead of the published ones.
    restoreVersionConfigLines(currentModelConfigurationId, savedLines);

    pHandler.persistChangeLogEntries();
  }


  /**
   * Imports Model Configurations.
   * @param modelExport The model to be imported.
   * @param theParams Flags flagging model export characteristics affecting the import.
   * @param configLinePOs The processed ModelConfiguration lines to be imported.
   * @return List with error messages.
   */
  public List<String> importModelConfig(CModelExport modelExport,
      ImportParameters theParams, List<XmVersionConfigLinePO> configLinePOs)
  {
    // params must be set first, because every check and insert below reads it.
    this.params = theParams;
    try
    {
      long currentModelConfigurationId = CallerContext.getModelConfigurationId();
      // This uses the same save, replace and restore pattern as publishContents, so the checks see
      // the imported configuration lines. On an exception the lines are not restored here; the
      // session cache is cleared instead.
      List<XmVersionConfigLinePO> savedLines = saveVersionConfigLines(currentModelConfigurationId);
      restoreVersionConfigLines(currentModelConfigurationId, configLinePOs);

      List<String> errMsg = CollectionUtil.newList(0);
      List<long[]> bases = CollectionUtil.newList(0);
      Set<Long> checkInheritConflicts = CollectionUtil.newSet(0);
      if (checkAddingModelConfig(modelExport.getModelConfig(), errMsg, checkInheritConflicts, null))
      {
        addModelConfig(modelExport.getModelConfig(), bases, true);
        addModelConfigBases(bases);
      }

      checkInheritanceConflicts(checkInheritConflicts, errMsg);
      restoreVersionConfigLines(currentModelConfigurationId, savedLines);
      return errMsg;
    }
    catch (RuntimeException | SQLException e)
    {
      LOGGER.error(ImportLogCode.IMPORT, e, "%s", e.getMessage());
      clearCache(this.sessionId);
      // Server faults are rethrown unchanged. Every other RuntimeException or SQLException is
      // wrapped in a ServerInternalErrorException.
      if (e instanceof ServerFaultException)
        throw (ServerFaultException) e;
      
      throw new ServerInternalErrorException(e.getMessage(), null, e);
    }
    finally
    {
      try
      {
        // The connection's shared statement is closed on every path, both success and failure.
        this.conn.getStatement().close();
      }
      catch (SQLException closeError)
      {
        // Nothing to do - should neither ever occur
        closeError.printStackTrace();
      }
    }
  }

  /**
   * Checks whether the data can be merged into the target database.
   * @param mc ModelConfig to be checked.
   * @param errMsg Error messages to be appended.
   * @param checkInheritConflicts Returns the IDs of model configurations to be checked for inheritance conflicts.
   * @param modelConfigNames Optional collection of model configuration names not to be used.
   * @return True, if data can be merged into the target database.
   * @throws SQLException
   */
  private boolean checkAddingModelConfig(CModelConfig mc, List<String> errMsg,
      Set<Long> checkInheritConflicts, Set<String> modelConfigNames) throws SQLException
  {
    // Null and duplicate configurations count as mergeable, and the same rule applies to their
    // parents.
    if (mc == null || mc.isDuplicate())
      return true;

    // modelConfigNames is null only for the root call, so the existing names are read from the
    // database once. That same set is then passed to every parent, so generated names stay unique
    // across the whole parent tree.
    Set<String> effectiveModelConfigNames = fetchModelConfigNames(modelConfigNames);
    Boolean canBeModified = canModelConfigBeModified(mc, modelConfigNames == null);
    // canModelConfigBeModified returns only Boolean.TRUE, Boolean.FALSE or null, so these identity
    // comparisons are exact. Domain versions are checked for new configurations and for unchanged
    // existing ones, but never for one that is being extended.
    if (mc.getDomains().length != 0 && canBeModified != Boolean.TRUE)
    {
      try (PreparedStatement pStmtFetchPicker = prepareStatement(ESql2Merge.FETCH_VERSIONPICKER))
      {
        if (!checkDomainVersions(mc, canBeModified, errMsg, pStmtFetchPicker))
          return false;
      }
    }

    final String msg = "Parent \"%s\" of ModelConfiguration \"%s\" %s(I%s) cannot be created and does not exist.";
    for (CModelConfig parent : mc.getParents())
    {
      if (checkAddingModelConfig(parent, errMsg, checkInheritConflicts, effectiveModelConfigNames))
        continue;
      
      // The first parent that fails stops the check, so only one parent error is reported per
      // configuration.
      errMsg.add(String.format(msg, parent.getName(), mc.getName(), mc.getRawId(), mc.getMappedID()));
      return false;
    }

    // Configurations that are new (null) or being extended (TRUE) are recorded for the inheritance
    // check. Existing configurations that stay unchanged are not.
    if (canBeModified != Boolean.FALSE)
      checkInheritConflicts.add(mc.getMappedID());
    
    // A configuration that does not exist yet gets a free name derived from its own. The name is
    // also added to the set, so a later parent cannot receive the same name. The name is changed
    // on mc before addModelConfig creates the row.
    if (canBeModified == null)
    {
      String uniqueName = NameCreatorUtil.calculateFreeName(mc.getName(), effectiveModelConfigNames);
      mc.setName(uniqueName);
      effectiveModelConfigNames.add(uniqueName);
    }

    return true;
  }

  /**
   * Fetches the ModelConfiguration names from the target database.
   * @param modelConfigNames Optional node set to accept the names.
   * @return Set with names of model configurations.
   * @throws SQLException 
   */
  private Set<String> fetchModelConfigNames(Set<String> modelConfigNames) throws SQLException
  {
    Set<String> effectiveModelConfigNames = modelConfigNames;
    if (effectiveModelConfigNames == null)
    {
      effectiveModelConfigNames = CollectionUtil.newSet(this.params.getAllVersionConfigIds().size());

      try (PreparedStatement pStmt = prepareStatement(ESql2Merge.QUERY_MODELCONFIG_NAMES);
          ResultSet rs = pStmt.executeQuery())
      {
        while (rs.next())
          effectiveModelConfigNames.add(rs.getString(1));
      }
    }
    
    return effectiveModelConfigNames;
  }

  /**
   * Determines whether a given model configuration can be modified
   * by importing additional model domains into it.
   * @param mc Model configuration.
   * @param isRoot True, if mc is the imported model configuration itself and not one of its parents.
   * @return True if config alraady exists and may be extended, false if it already exists but is no supposed to be changed,
   * null, if does not exist
   */
  private Boolean canModelConfigBeModified(CModelConfig mc, boolean isRoot)
  {
    if (!this.params.getAllVersionConfigIds().contains(mc.getMappedID()))
      return null;

    // Only the imported configuration itself may be extended. An existing parent always yields
    // FALSE, even when extending is allowed.
    if (isRoot && this.params.isMayExtendConfig())
    {
      // Extending the configuration of the current caller context is refused with an exception
      // instead of an error message.
      if (CallerContext.getModelConfigurationId() == mc.getMappedId())
      {
        String msg = "Cannot extend the current ModelConfiguration " + mc.getName();
        throw new ImportNotPossibleException(msg, null);
      }
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Estabilishes the base relations of the added model configurations.
   * @param modelConfig Merges the given model configuration into the target database.
   * @param bases Returns the IDs of the base relations.
   * @param isRoot True, if modelConfig is the imported model configuration itself and not one of its parents.
   * @return The database ID of modelConfig.
   * @throws SQLException
   */
  private long addModelConfig(CModelConfig modelConfig, List<long[]> bases, boolean isRoot)
      throws SQLException
  {
    if (modelConfig == null)
      return 0;

    long mappedConfigId = modelConfig.getMappedId();
    if (modelConfig.isDuplicate())
      return mappedConfigId;

    boolean exists = this.params.getAllVersionConfigIds().contains(modelConfig.getMappedID());
    if (isRoot && this.params.isMayExtendConfig() && exists)
    {
      // Extending adds only the pickers for the additional domains. The configuration row itself
      // is not touched.
      extendModelConfigDomains(modelConfig);
    }

    List<long[]> directBases = Collections.emptyList();
    CModelConfig[] parents = modelConfig.getParents();
    if (parents.length != 0)
    {
      directBases = CollectionUtil.newList(parents.length);
      // Parents are added depth-first before this configuration is created, so each (id, baseId)
      // pair already holds the parent's mapped ID.
      for (CModelConfig parent : parents)
        directBases.add(new long[] { mappedConfigId, addModelConfig(parent, bases, false) });
    }

    // An existing configuration keeps its base relations, and its direct bases are dropped. Only
    // new configurations contribute pairs.
    if (exists)
    {
      return mappedConfigId;
    }

    // Pairs are only collected here. addModelConfigBases inserts them after the whole tree has
    // been added, and a parent's pairs come before its child's.
    bases.addAll(directBases);

    // create new model configuration
    createModelConfig(modelConfig);

    return mappedConfigId;
  }

  /**
   * Creates ModelConfiguration.
   * @param modelConfig
   */
  private void createModelConfig(CModelConfig modelConfig) throws SQLException
  {
    long mappedConfigId = modelConfig.getMappedId();
    String userAndDomain = this.authChange.getCurrentUserFullName();
    // Both circles are looked up once per created configuration, before any statement runs.
    int idEveryone = this.authChange.getCircleByName("everyone").getId();
    int idModelOfficer = this.authChange.getCircleByName("model_officers").getId();

    try (PreparedStatement pStmtInsertElement = prepareStatement(ESql2Merge.INSERT_ELEMENT);
        PreparedStatement pStmtUpdateElement = prepareStatement(ESql2Merge.UPDATE_ELEMENT);
        PreparedStatement pStmtInsertModelConfig = prepareStatement(ESql2Merge.INSERT_MODELCONFIG);
        PreparedStatement pStmtDeleteModelConfigLines = prepareStatement(ESql2Merge.DELETE_MODELCONFIGLINES))
    {
      Long unmappedConfigID = Long.valueOf(modelConfig.getRawId());
      ImportIdMap idMap = this.params.getIdMap();
      short elementKind = idMap.getElementKind(unmappedConfigID);
      String uuid = idMap.getUuid(unmappedConfigID);
      insertOrUpdateElement(pStmtInsertElement, pStmtUpdateElement, mappedConfigId,
          elementKind, uuid, 0);

      createModelConfig(pStmtInsertModelConfig, modelConfig, userAndDomain);
      // The "everyone" circle gets visible and readable. The "model_officers" circle also gets
      // writable and admin. All six rows are sent in one batch.
      assignUserRights(mappedConfigId, idEveryone, idModelOfficer);
      // purge ModelConfigLine table for newly inserted ModelConfiguration. 
      // may contain ModelConfiguration lines from the deleted ModelConfiguration having
      // the same ID as the new ModelConfiguration
      pStmtDeleteModelConfigLines.setLong(1, mappedConfigId);
      pStmtDeleteModelConfigLines.executeUpdate();
      addPickersForDomainsToConfig(modelConfig, idMap, this.params.isMayExtendConfig());
    }
  }

  /**
   * Creates ModelConfiguration.
   * @param pStmtInsertModelConfig Prepared statement for inserting ModelConfiguration. 
   * @param modelConfig Data to be merged.
   * @param userAndDomain Name of importing user.
   * @throws SQLException
   */
  private void createModelConfig(PreparedStatement pStmtInsertModelConfig, CModelConfig modelConfig,
      String userAndDomain) throws SQLException
  {
    pStmtInsertModelConfig.setLong(1, modelConfig.getMappedId());
    pStmtInsertModelConfig.setString(2, modelConfig.getName());
    pStmtInsertModelConfig.setString(3, StringUtil.asNull(modelConfig.getGroup()));
    // The same transaction time and user are bound at 4/5 and at 6/7.
    pStmtInsertModelConfig.setLong(4, this.txTime);
    pStmtInsertModelConfig.setString(5, userAndDomain);
    pStmtInsertModelConfig.setLong(6, this.txTime);
    pStmtInsertModelConfig.setString(7, userAndDomain);
    
    StringBuilder descrSer = new StringBuilder(StringUtil.nonNull(modelConfig.getDescription()));
    StringBuilder propSer = new StringBuilder(StringUtil.nonNull(modelConfig.getProperties()));
    // updateConfigSOs works on the two builders in place. Their content, not the original strings,
    // is what gets stored.
    ModifyVersioningDocSOXML.updateConfigSOs(descrSer, propSer, this.params.isExportedBefore48());
    setXmlString(pStmtInsertModelConfig, 8, descrSer.toString());
    setXmlString(pStmtInsertModelConfig, 9, propSer.toString());

    pStmtInsertModelConfig.executeUpdate();
  }

  /**
   * Checks validity of the domain versions associated with the respective model configuration.
   * @param modelConfig The model configuration to be merged into the target database.
   * @param canBeModified 
   * @param errMsg Error messages to be appended.
   * @param pStmtFetchPicker SQL prepared statement for fetching version pickers
   * @return True, if everything is fine.
   * @throws SQLException 
   */
  private boolean checkDomainVersions(CModelConfig modelConfig, Boolean canBeModified,
      List<String> errMsg, PreparedStatement pStmtFetchPicker) throws SQLException
  {
    Set<String> badDomains = CollectionUtil.newSet(0);
    Set<String> badBaselines = CollectionUtil.newSet(0);
    for (CDomainVersion domain : modelConfig.getDomains())
    {
      long domainId = domain.getMappedDomainId();
      VersionPicker vp = CallerContext.getVersionPickerForDomain(domain.getMappedDomainID());
      // A domain with no picker in the caller context is reported only when it is required.
      // Otherwise the baseline check below still runs for it.
      if (vp == null && isDomainRequiredInConfig(domainId, canBeModified))
      {
        badDomains.add(domain.getRawDomainId() + "(I" + domainId + ")");
      }
      else if (domain.getBaselineKind() == null)
      {
        pStmtFetchPicker.setLong(1, domain.getMappedBaselineId());
        try (ResultSet blRs = pStmtFetchPicker.executeQuery();)
        {
          // A missing picker for a new baseline (null kind) is an error only when extending is not
          // allowed.
          if (!blRs.next() && !this.params.isMayExtendConfig())
          {
            badBaselines.add(domain.getRawBaseline() + "(I" + domain.getMappedBaselineId() + ")");
          }
        }
      }
    }

    return checkDomainVersionsForErrors(modelConfig, errMsg, badDomains, badBaselines);
  }

  /**
   * Determines whether an export was performed for a big file where
   * the domain is required in the respective model configuration.
   * @param domainId The ID of a domain.
   * @param canBeModified The flag whether the model configuration can be modified.
   * @return True if required.
   */
  private boolean isDomainRequiredInConfig(long domainId, Boolean canBeModified)
  {
    // When extending is allowed, no domain is required. A new or extendable configuration requires
    // all of its domains.
    if (this.params.isMayExtendConfig())
      return false;
    
    if (canBeModified != Boolean.FALSE)
      return true;
    
    // the canBeModified flag is false if the model config has already existed.
    // Hence, if canBeModified == false, the analyzed model configuration is not modified in the import.
    // This object has been exported for this model configuration.
    // Hence, the domain is part of the exported big file. Thus, if we do not have a representation for
    // the domain, the import must fail.
    for (CModelDomain modelDomain : this.params.getModelExport().getModelDomains())
    {
      if (modelDomain.getMappedId() == domainId)
        return true;
    }
    
    return false;
  }

  /**
   * Errors are detected by this method, if missing domains or baselines were detected in the
   * target database.
   * @param modelConfig The model configuration object.
   * @param errMsg Error messages to be added in case even one error was detected.
   * @param badDomainSet Missing domains. Empty is fine.
   * @param badBaselineSet Missing baselines. Empty is fine.
   * @return True if no error, false in case of errors.
   */ 
  private static boolean checkDomainVersionsForErrors(CModelConfig modelConfig,
      List<String> errMsg, Set<String> badDomainSet, Set<String> badBaselineSet)
  {
    int badDomainsSize = badDomainSet.size();
    int badBaselinesSize = badBaselineSet.size();
    // Both sizes are non-negative, so the OR is zero only when both sets are empty.
    if ((badDomainsSize | badBaselinesSize) == 0)
      return true;

    // The sets are copied and sorted so that the message lists the IDs in a fixed order.
    List<String> badDomains = CollectionUtil.newList(badDomainSet);
    List<String> badBaselines = CollectionUtil.newList(badBaselineSet);
    Collections.sort(badDomains);
    Collections.sort(badBaselines);

    StringBuilder sb = new StringBuilder(100);
    sb.append("ModelConfiguration \"").append(modelConfig.getName()).append("\" ")
    .append(modelConfig.getRawId()).append("(I").append(modelConfig.getMappedId())
    .append(") refers to non existing ");
    int i = 0;
    String separator = (badDomainsSize == 1) ? "domain " : "domains ";
    for (String badDomain : badDomains)
    {
      sb.append(separator).append(badDomain);
      // The counter i is shared with the baseline loop below. At most 8 domains are listed, and
      // baselines fill the list up to 11 entries in total. Example: 10 bad domains and 5 bad
      // baselines list 8 domains and 3 baselines, each list followed by ", ..." as it leaves some out.
      if (++i > 7 && !badDomain.equals(badDomains.get(badDomainsSize - 1)))
      {
        sb.append(", ...");
        break;
      }
      separator = ", ";
    }

    if (badDomainsSize > 0 && badBaselinesSize > 0)
      sb.append(" and to non existing ");

    separator = (badBaselinesSize == 1) ? "baseline " : "baselines ";
    for (String baseline : badBaselines)
    {
      sb.append(separator).append(baseline);
      if (++i > 10 && !baseline.equals(badBaselines.get(badBaselinesSize - 1)))
      {
        sb.append(", ...");
        break;
      }
      separator = ", ";
    }

    sb.append(".");
    errMsg.add(sb.toString());

    return false;
  }

  /** 
   * Checks whether the newly inserted model configurations create conflicts
   * with domain inheritance rules.
   * @param checkInheritConflicts Model configurations to be checked.
   * @param errMsg Errors.
   */
  private void checkInheritanceConflicts(Set<Long> checkInheritConflicts, List<String> errMsg)
  {
    VersionConfigPOAccessor vca = new VersionConfigPOAccessor(this.sessionId);
    
    // check which derived model configurations must be checked
    Set<Long> toCheck = vca.findDescendantVersionConfigIds(checkInheritConflicts);
    // Only descendants with at least two base configurations are kept for checking.
    for (Iterator<Long> it = toCheck.iterator(); it.hasNext();)
    {
      Long descendantId = it.next();
      if (vca.findBaseVersionConfigIds(descendantId).size() <= 1)
        it.remove();
    }
    
    // basePool is shared across all loads so that base configurations common to several
    // descendants are loaded once.
    Map<Long, VersionConfigData> basePool = CollectionUtil.newMap(0);
    for (Long configId : toCheck)
    {
      VersionConfigData configData = vca.loadVersionConfiguration(configId, basePool);
      checkConfig(configData, errMsg);
    }
  }

  /** 
   * Checks for conflicts of a specific model configuration.
   * @param configData Data of the ModelConfiguration to be checked.
   * @param errMsg Errors.
   */
  private static void checkConfig(VersionConfigData configData, List<String> errMsg)
  {
    for (Map.Entry<Long, List<DomainPickerMapping>> entry : configData.getInheritedMappings().entrySet())
    {
      String error = VersionConfigInheritanceChecker.checkForConflictedDomain(configData, entry);
      if (error != null)
        errMsg.add(error);
    }
    
    String error = VersionConfigInheritanceChecker.checkForConflictingEncodings(configData);
    if (error != null)
      errMsg.add(error);
  }

  /**
   * Adds model configuration base relations imported into the target database.
   * @param bases (ID,baseID) for which to add relations to the database.
   * @throws SQLException 
   */
  private void addModelConfigBases(List<long[]> bases) throws SQLException
  {
    if (bases.isEmpty())
      return;

    try (PreparedStatement pStmtInsertModelConfigRel = prepareStatement(ESql2Merge.INSERT_MODELCONFIG_BASE))
    {
      for (long[] array : bases)
      {
        pStmtInsertModelConfigRel.setLong(1, array[0]);
        pStmtInsertModelConfigRel.setLong(2, array[1]);
        pStmtInsertModelConfigRel.executeUpdate();
      }
    }
  }

  /**
   * The model configuration is not created. Hence, only the additional version pickers
   * for the additional domains must be imported.
   * @param modelConfig The model configuration to be extended.
   * @throws SQLException
   */
  private void extendModelConfigDomains(CModelConfig modelConfig) throws SQLException
  {
    addPickersForDomainsToConfig(modelConfig, this.params.getIdMap(), this.params.isMayExtendConfig());
  }

  /**
   * Adds target version pickers to a model configuration. 
   * @param modelConfig Model configuration to be merged.
   * @param idMap Map target IDs to ID of imported objects.
   * @param mayExtendConfig Flag to check whether this is initial create by import or modification.
   * @throws SQLException
   */
  private void addPickersForDomainsToConfig(CModelConfig modelConfig, ImportIdMap idMap, boolean mayExtendConfig)
      throws SQLException
  {
    // Temporary table data is published before the picker lookups and again after the new pickers
    // have been added.
    TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
    long mappedCfgId = modelConfig.getMappedId();
    try (PreparedStatement pStmtFetchVersionPicker = prepareStatement(ESql2Merge.FETCH_VERSIONPICKER))
    {
      for (CDomainVersion domain : modelConfig.getDomains())
      {
        Long domainID = domain.getMappedDomainID();
        long mappedBlId = getMappedBaselineId(domain.getRawDomainId(), domainID, domain.getRawBaseline(), domain.getBranchId(), idMap);
        
        pStmtFetchVersionPicker.setLong(1, mappedBlId);
        try (ResultSet blRs = pStmtFetchVersionPicker.executeQuery())
        {
          // Unlike checkDomainVersions, which reports a missing picker, this loop silently skips a
          // domain whose baseline has no picker.
          if (!blRs.next())
          {
            // ignore domain, if baseline not found
            continue;
          }
        }
        
        addPickerToModelConfig(mappedCfgId, mappedBlId, false, domain.getMappedDomainId(), mayExtendConfig);
      }
    }
    TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
  }

  /**
   * Checks whether element data exists and either inserts or updates the element data information.
   * @param pStmtInsertElement Prepared statement for insert element data.
   * @param pStmtUpdateElement Prepared statement for update element data.
   * @param elementID 
   * @param elementKind 
   * @param uuid 
   * @param domainId 
   * @throws SQLException If (database) operation fails.
   */
  private static void insertOrUpdateElement(PreparedStatement pStmtInsertElement, PreparedStatement pStmtUpdateElement,
      long elementID, long elementKind, String uuid, long domainId) throws SQLException
  {
    pStmtInsertElement.setLong(1, elementID);
    pStmtInsertElement.setLong(2, elementKind);
    pStmtInsertElement.setString(3, uuid);
    // A domainId of 0 is stored as NULL. Model configurations are always passed 0 here, while
    // baselines pass their mapped domain.
    if (domainId == 0)
      pStmtInsertElement.setNull(4, Types.INTEGER);
    else
      pStmtInsertElement.setLong(4, domainId);
    
    pStmtInsertElement.setLong(5, elementID);
    // An update count of 0 from the insert is taken to mean the element row already exists, and
    // that row is then updated with the new kind and domain.
    boolean elementWasAlreadyThere = (pStmtInsertElement.executeUpdate() == 0);
    if (elementWasAlreadyThere)
    {
      // Element already exists ==> update its kind and domain.
      pStmtUpdateElement.setLong(1, elementKind);
      if (domainId == 0)
        pStmtUpdateElement.setNull(2, Types.INTEGER);
      else
        pStmtUpdateElement.setLong(2, domainId);
        
      pStmtUpdateElement.setLong(3, elementID);
      pStmtUpdateElement.executeUpdate();
    }
  }

  /**
   * Replaces unsupported characters and sets the string into a database query.
   * @param pStmt SQL Prepared statement.
   * @param parameterIndex The column index of the parameter to be set by this method.
   * @param input String to be sent.
   * @throws SQLException
   */
  private static void setXmlString(PreparedStatement pStmt, int parameterIndex, String input)
      throws SQLException
  {
    String xml = XmlJavaStringConverter.convertXml2Java(StringUtil.nonNull(input));
    // An input that is null, or empty after conversion, is stored as SQL NULL.
    if (xml.length() == 0)
    {
      pStmt.setNull(parameterIndex, Types.VARCHAR);
    }
    else
    {
      // The length check applies to the converted string, so an 8000-character result is stored
      // with 8001 characters.
      if (xml.length() == 8000)
        xml += " "; // strings of exactly 8000 characters are padded by one blank
      pStmt.setObject(parameterIndex, xml, Types.VARCHAR);
    }
  }

  /**
   * Grants access rights for a given model configuration.
   * @param elementId Given model configuration.
   * @param idEveryone The ID of the standard circle "everyone".
   * @param idModelOfficer The ID of the standard circle "model officers".
   * @throws SQLException
   */
  private void assignUserRights(long elementId, int idEveryone, int idModelOfficer) throws SQLException
  {
    try (PreparedStatement pStmtInsertRights = prepareStatement(ESql2Merge.INSERT_RIGHTS))
    {
      addUserRightBatched(pStmtInsertRights, elementId, AuthRight.VISIBLE, idEveryone);
      addUserRightBatched(pStmtInsertRights, elementId, AuthRight.READABLE, idEveryone);
      addUserRightBatched(pStmtInsertRights, elementId, AuthRight.VISIBLE, idModelOfficer);
      addUserRightBatched(pStmtInsertRights, elementId, AuthRight.READABLE, idModelOfficer);
      addUserRightBatched(pStmtInsertRights, elementId, AuthRight.WRITABLE, idModelOfficer);
      addUserRightBatched(pStmtInsertRights, elementId, AuthRight.ADMIN, idModelOfficer);
      pStmtInsertRights.executeBatch();
    }
  }

  /**
   * Adds user right in batch. Statement is executed after all rights have been added.
   * @param pStmtInsertRights Prepared statement to be extended by the add batch command.
   * @param elementId ID of element having the given right.
   * @param right Right (R,RW,...) given.
   * @param idUserGroupCircle User group ID having the given right
   * @throws SQLException 
   */
  private static void addUserRightBatched(PreparedStatement pStmtInsertRights, long elementId, 
      AuthRight right, int idUserGroupCircle) throws SQLException
  {
    pStmtInsertRights.setLong(1, elementId);
    pStmtInsertRights.setString(2, right.getLiteral());
    pStmtInsertRights.setInt(3, idUserGroupCircle);
    pStmtInsertRights.addBatch();
  }

  /**
   * Creates Baselines: The data of the baseline elements is inserted into the target database and the
   * Baseline gets the element versions of the published version picker of the target branch of the given domain.
   * @param modelExport The model data to be merged.
   * @param idMap The ID map for elements, including baselines.
   */
  public void createBaselines(CModelExport modelExport, ImportIdMap idMap)
  {
    if (modelExport == null || idMap == null)
      return;

    for (CModelDomain domain : modelExport.getModelDomains())
    {
      // Only new baselines (null kind) are created. A domain with no picker in the caller context
      // uses branch 0.
      if (domain == null || domain.getBaseline().getBaselineKind() != null)
        continue;

      CBaseline baseline = domain.getBaseline();
      VersionPicker versionPicker = CallerContext.getVersionPickerForDomain(domain.getMappedID());
      int targetBranchId = (versionPicker == null) ? 0 : versionPicker.getTargetBranchId();
      long mappedBlId = mapBaselineId(domain, idMap, baseline, targetBranchId);
      createBaseline(domain, idMap, mappedBlId, targetBranchId);
    }
  }

  /**
   * Maps the baseline ID from the data to be merged to the database in the currently initialized target database.
   * @param domain Domain to be created. 
   * @param idMap ID map to determine baseline-ids.
   * @param baseline Baseline model to be created.
   * @param targetBranchId The branch selected for the domain.
   * @return The mapped baseline ID
   * @throws ImportNotPossibleException 
   */
  private long mapBaselineId(CModelDomain domain, ImportIdMap idMap, CBaseline baseline, int targetBranchId)
      throws ImportNotPossibleException 
  {
    try
    {
      return getMappedBaselineId(domain.getRawId(), domain.getMappedID(), baseline.getRawBaselineId(), targetBranchId, idMap);
    }
    catch (SQLException sqlException)
    {
      throw new ImportNotPossibleException("Error creating Baseline " + baseline.getName() + " " +
          baseline.getRawBaselineId(), sqlException);
    }
  }

  /**
   * Inserts the data of a baseline into the target database.
   * @param domain Domain to be published.
   * @param idMap Internal Id --> Port ID map.
   * @param mappedBlId Mapped Baseline ID
   * @param targetBranchId Target branch selected for the domain.
   */
  private void createBaseline(CModelDomain domain, ImportIdMap idMap, long mappedBlId, int targetBranchId)
  {
    CBaseline baseline = domain.getBaseline();
    try (PreparedStatement pStmtInsertElement = prepareStatement(ESql2Merge.INSERT_ELEMENT);
        PreparedStatement pStmtUpdateElement = prepareStatement(ESql2Merge.UPDATE_ELEMENT);
        PreparedStatement pStmtFetchVersionPicker = prepareStatement(ESql2Merge.FETCH_VERSIONPICKER);
        PreparedStatement pStmtInsertVersionPicker = prepareStatement(ESql2Merge.INSERT_VERSIONPICKER);
        PreparedStatement pStmtFetchVersionPickerId = prepareStatement(ESql2Merge.FETCH_VERSIONPICKER_ID);)
    {
      Long unmappedBlID = Long.valueOf(baseline.getRawBaselineId());
      long mappedDomainId = domain.getMappedId();
      insertOrUpdateElement(pStmtInsertElement, pStmtUpdateElement, mappedBlId,
          idMap.getElementKind(unmappedBlID), idMap.getUuid(unmappedBlID), mappedDomainId);
      pStmtFetchVersionPicker.setLong(1, mappedBlId);
      try (ResultSet pickerRs = pStmtFetchVersionPicker.executeQuery())
      {
        // The element row is written even when the picker already exists. Only the picker insert
        // and the version copy are skipped.
        if (pickerRs.next())
          return; // version picker of the baseline already exists
      }
      
      doInsertVersionPicker(pStmtInsertVersionPicker, baseline, mappedBlId, targetBranchId, mappedDomainId);
      // The returned ResultSet is left open by fetchVersionPicker and is closed by this try block.
      try (ResultSet pickerIdRs = fetchVersionPicker(targetBranchId, pStmtFetchVersionPickerId, mappedDomainId);)
      {
        // The new baseline receives the element versions of the published ("P") picker of the
        // target branch in its domain. Without such a picker, the baseline stays without copied
        // versions.
        if (pickerIdRs.next())
        {
          long publishedPickerId = pickerIdRs.getLong("id");
          this.vcAPI.copyPickedElementVersions(this.sessionId, publishedPickerId, mappedBlId, null);
        }
      }
    }
    catch (SQLException sqlException)
    {
      throw new ImportNotPossibleException("Error creating Baseline " + baseline.getName() + " " +
          baseline.getRawBaselineId() + "(I" + mappedBlId + ")", sqlException);
    }
  }

  /**
   * Fetches Version pickers.
   * @param targetBranchId Given branch ID.
   * @param pStmtFetchVersionPickerId Prepared statement for fetching version pickers.
   * @param mappedDomainId Given domain ID.
   * @return Result set of the fetched version pickers.
   * @throws SQLException
   */
  private static ResultSet fetchVersionPicker(int targetBranchId,
      PreparedStatement pStmtFetchVersionPickerId, long mappedDomainId) throws SQLException
  {
    pStmtFetchVersionPickerId.setInt(1, targetBranchId);
    pStmtFetchVersionPickerId.setString(2, "P");
    pStmtFetchVersionPickerId.setLong(3, mappedDomainId);
    return pStmtFetchVersionPickerId.executeQuery();
  }

  /**
   * Inserts version pickers for a domain.
   * @param pStmtInsertVersionPicker Prepared statement for version pickers inserts.
   * @param baseline Baseline to be created.
   * @param mappedBlId Mapped ID of baseline
   * @param targetBranchId Target branch selected for Baseline.
   * @param mappedDomainId Given domain ID.
   * @throws SQLException 
   */
  private static void doInsertVersionPicker(PreparedStatement pStmtInsertVersionPicker,
      CBaseline baseline, long mappedBlId, int targetBranchId, long mappedDomainId) throws SQLException
  {
    pStmtInsertVersionPicker.setLong(1, mappedBlId);
    pStmtInsertVersionPicker.setString(2, baseline.getName());
    pStmtInsertVersionPicker.setLong(3, baseline.getCreationDate());
    pStmtInsertVersionPicker.setString(4, baseline.getAuthor());
    pStmtInsertVersionPicker.setInt(5, targetBranchId);
    pStmtInsertVersionPicker.setLong(6, mappedDomainId);
    String descr = ModifyVersioningDocSOXML.updatedPickerDocSO(baseline.getDescription());
    setXmlString(pStmtInsertVersionPicker, 7, descr);
    setXmlString(pStmtInsertVersionPicker, 8, baseline.getProperties());
    pStmtInsertVersionPicker.executeUpdate();
  }
}
