/*
 * Imports the model domains listed in an import's model export as package elements, then links
 * them into the current model configuration. For each exported domain it inserts and checks the
 * parent package chain and checks any existing element's kind. Domains with no version yet get a
 * new package version with signed fields and access rights, and all of these are saved in one call
 * to the version-config API. It then gives each domain a LATEST version picker and a config line,
 * writes branch ids into the config tree, and rewrites domain-to-domain relations with change log
 * entries. The public createImportedDomains must run first, because it sets the per-run fields
 * (existingDomains, parentHierarchy, modelAPI, params, sessionId) that every later step reads.
 * Separate public methods copy the temporary import-id map into an ImportIdMap, and snapshot or
 * put back a configuration's config lines.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.SaveVersionUtil;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.AssignSubjectData;
import de.vw.exam.server.bo.modelling.modelapi.api.change.ModelDomainData;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelimporter.config.CDomainVersion;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelConfig;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelDomain;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelExport;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql2Merge;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql4Refactor;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.common.util.ImportIdMap;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.core.signature.ExamSignature;
import de.vw.exam.server.data.design.po.IdUtilPO;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.dao.structure.XmElementPODao;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmElementPO;
import de.vw.exam.server.data.design.po.structure.XmElementVersionPO;
import de.vw.exam.server.data.design.po.structure.XmPackagePO;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.po.types.IdVersionConfigLine;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.GenMeta;
import de.vw.exam.server.data.design.so.gen.RelationSO;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.EnumPresentationUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

public class ModelConfigWorker extends DBWorker {

	protected static final ExamLogger LOGGER = ExamLogger.getLogger(ModelConfigWorker.class);
	
	/**
	 * Serialized empty tag set stored as the stereotype values of each newly created domain
	 * version; because every new domain uses this same text, poolSignature signs it only once.
	 */
	public static final String EMPTY_STEREOVAL_SER = "<tag:TAG xmlns:tag=\"http://tag.so.design.data.server.exam.vw.de\"/>\n";

	private static final String E_CANNOT_CONVERT = "Cannot convert Element %s of type %s to ModelDomain";
	private static final String E_DETAILS_NOT_AVAIL = "Details not available for ModelDomain %s";
	private static final String E_PARSE_PARENTS = "Cannot parse parent hierarchy of ModelDomain %s";

	/**
	 * Rights given to the "everyone" circle on a new domain; the model_officers group and circle
	 * get MODEL_OFFICER_RIGHTS, which adds write and admin.
	 */
	private static final EnumSet<AuthRight> EVERYONE_RIGHTS = EnumSet.of(AuthRight.VISIBLE, AuthRight.READABLE);
	private static final EnumSet<AuthRight> MODEL_OFFICER_RIGHTS = EnumSet.of(
		AuthRight.VISIBLE, AuthRight.READABLE, AuthRight.WRITABLE, AuthRight.ADMIN);

	/**
	 * Used to save the new domains on import and to read the branch ids of existing domains when
	 * the config may be extended.
	 */
	protected final IVersionConfigAPI vcAPI;
	protected final SignatureGenerator signatureGen;
	/**
	 * Cache from signed text to its signature. createImportedDomains does not clear it, so it is
	 * kept across runs on the same worker.
	 */
	protected final Map<String, ExamSignature> signatures = CollectionUtil.newMap(0);
	/**
	 * Timestamp written into every change log entry created by this worker.
	 */
	protected final long txTime;
	/**
	 * Mapped ids of exported domains that already had element-kind rows when this run started.
	 * existsVersion fills it, and it decides where a domain's target branch comes from and whether
	 * its config line is touched.
	 */
	private final Set<Long> existingDomains = CollectionUtil.newSet(0);
	/**
	 * Package chain built from each domain's parent ids; it is handed to saveModelDomainsOnImport
	 * and replaced at the start of each run.
	 */
	private ParentHierarchy parentHierarchy = new ParentHierarchy();
	private IModelAPI modelAPI;
	/**
	 * Parameters of the current run. Later steps read the model export, mayExtendConfig, mayDelete
	 * and the set of all model domain ids from it.
	 */
	protected ImportParameters params;
	private String sessionId;

	public ModelConfigWorker(IJobProgressMonitor monitor, ConnectionWrapper conn, DatabaseKind dbKind,
			IVersionConfigAPI vcAPI, long txTime) {
		super(monitor, conn, dbKind);
		this.vcAPI = vcAPI;
		this.txTime = txTime;
		// A failure to get the default generator is only logged. signatureGen then stays null, and
		// the public entry point does nothing for the whole life of this worker.
		SignatureGenerator gen = null;
		try {
			gen = SignatureGenerator.getDefault();
		} catch (GeneralSecurityException | IOException e) {
			logger.error(logCode, e, "SignatureGenerator not available");
		}
		signatureGen = gen;
	}

	/**
	 * Does nothing unless the parameters carry a model export and a signature generator exists;
	 * otherwise it resets the per-run state and runs the full import of domains, pickers and
	 * relations.
	 */
	public void createImportedDomains(
			String theSessionId, ImportParameters theParams, AuthAccess auth, HasRefactorModelAPI hasRefactorModelAPI)
	throws SQLException, GeneralSecurityException {
		// Read into a local so that the null check and the call below use the same reference.
		SignatureGenerator signGen = signatureGen;
		if (theParams.getModelExport() != null && signGen != null) {
			// Clears per-run state so ids from an earlier import on this worker do not leak into
			// this one; the signature cache is kept on purpose.
			existingDomains.clear();
			parentHierarchy = new ParentHierarchy();
			modelAPI = hasRefactorModelAPI.modelAPI();
			params = theParams;
			sessionId = theSessionId;

			createImportedDomains(auth, signGen); // TTFETCHIMPORTEDVERSION
		}
	}

	/**
	 * Works in three phases: build or check each domain and collect the new ones, save them in one
	 * call, then add pickers and config lines and reconcile relations. Any
	 * ImportNotPossibleException stops the run at the domain that caused it.
	 */
	private void createImportedDomains(final AuthAccess auth, final SignatureGenerator signGen)
	throws SQLException, ImportNotPossibleException, GeneralSecurityException {
		final CModelExport modelExport = params.getModelExport();
		// With no exported domains, no pickers, config lines or relations are touched either.
		if (0 == modelExport.getModelDomains().length) {
			return;
		}
		// Circle and group ids are looked up by name once and reused for the rights of every new
		// domain.
		final int everyoneCircleId = auth.getCircleByName("everyone").getId();
		final int modelOffCircleId = auth.getCircleByName("model_officers").getId();
		final int modelOffGroupId = auth.getGroupByName("model_officers").getId(); // TODO check "model_officers"
		final List<ModelDomainData> newDomains = CollectionUtil.newList(0);
		for (CModelDomain domain: modelExport.getModelDomains()) {
			long mappedDomainId = domain.getMappedId();
			final String domainXmlId = IdUtil.asXML(mappedDomainId);
			final ElementKind domainKind = domain.getElementKind();
			// Parents are checked and inserted before this domain's own checks, so a chain that
			// lies inside an existing domain aborts the import first.
			createParentElements(mappedDomainId, domain);
			// Also rejects an existing element whose kind is not a model domain kind, and records
			// existing domains in existingDomains.
			final boolean existsVersion = existsVersion(mappedDomainId, domainXmlId);
			// The temporary-table row for the mapped id supplies uuid, name, parent and
			// description; if there is no row, the import stops with E_DETAILS_NOT_AVAIL.
			try (final PreparedStatement pStmtFetchImportedVersion = prepareStatement(ESql2Merge.TT_FETCH_IMPORTED_VERSION)) {
				pStmtFetchImportedVersion.setLong(1, mappedDomainId);
				final ResultSet rs = pStmtFetchImportedVersion.executeQuery();
				if (rs.next()) {
					final String uuid = rs.getString("uuid");
					final String theName = rs.getString("thename");
					// JDBC getLong yields 0 for a SQL NULL, so a missing parent arrives here as 0
					// rather than null.
					final Long parentId = rs.getLong("parentid");
					final String descrser = StringUtil.asNull(rs.getString("descrser"));
					final XmPackagePO p = new XmPackagePO();
					// The new version id is built from the mapped domain id, 0 and 1; its element
					// id is read back just below as the id of a new element.
					p.setId(new IdObjBranchVersion(mappedDomainId, 0, 1));
					// Temporary-table data is published before the element is looked up through
					// this session's entity manager.
					TemporaryTables.publishTemporaryTableData(conn.getStatement());
					final EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
					XmElementPO e = new XmElementPODao().find(em, mappedDomainId);
					// Without an element row, an unsaved element is built from the temporary-table
					// uuid and the exported kind. An existing element must be one of the package
					// variants, or the import stops.
					if (null == e) {
						e = new XmElementPO();
						e.setId(p.getId().getElementId());
						e.setUuid(uuid);
						e.setElementKind(domainKind);
					} else if (!ElementKindUtil.PACKAGE_VARIANTS.contains(e.getElementKind())) {
						final String emsg = String.format(
								E_CANNOT_CONVERT, domainXmlId, EnumPresentationUtil.getEnglishText(e.getElementKind()));
						throw new ImportNotPossibleException(emsg, null);
					}
					// Only domains with no version yet get a new version, signed fields and
					// rights; existing domains skip to the element-kind update below.
					if (!existsVersion) {
						final XmElementVersionPO v = new XmElementVersionPO();
						v.setId(p.getId());
						v.setElement(e);
						p.setElementVersion(v);
						p.setElementKind(domainKind);
						p.setName(theName);
						p.setParentId(parentId);
						setSignedFields(p, signGen, descrser);
						newDomains.add(addModelDomainData(p, everyoneCircleId, modelOffGroupId, modelOffCircleId));
					}
					// The import-version row of every exported domain, new or existing, gets the
					// kind given by the export.
					try (final PreparedStatement pStmtUpdateImportVersionElementKind = prepareStatement(ESql2Merge.TT_UPDATE_IMPORTVERSION_ELEMENTKIND)) {
						pStmtUpdateImportVersionElementKind.setLong(1, domainKind.getValue());
						pStmtUpdateImportVersionElementKind.setLong(2, mappedDomainId);
						pStmtUpdateImportVersionElementKind.executeUpdate();
					}
				} else {
					throw new ImportNotPossibleException(String.format(E_DETAILS_NOT_AVAIL, domainXmlId), null);
				}
			}
		}
		// All new domains are saved together with the collected parent chain. The returned
		// elements are keyed by PO id, and those keys are the "new domain" ids used from here on.
		final List<IElement> list = vcAPI.saveModelDomainsOnImport(sessionId, newDomains, parentHierarchy);

		final Map<Long, IElement> newDomainMap = CollectionUtil.newMap(list.size());
		list.forEach(it -> newDomainMap.put(it.getPOId(), it));
		// Published again so the picker and relation queries that follow run after the newly saved
		// domains.
		TemporaryTables.publishTemporaryTableData(conn.getStatement());

		// Needs newDomainMap to know which domains got fresh versions and on which branch.
		addPickerAndUpdateDomains(newDomainMap);

		// Only the key set is passed; it decides between CREATE and MODIFY change entries and
		// whether a domain needs a new version before its relations change.
		setDomain2DomainRelations(newDomainMap.keySet(), auth);
	}

	private void setSignedFields(final XmPackagePO p, final SignatureGenerator signGen, final String descrser)
	throws GeneralSecurityException {
		// The description and the stereotype values are each stored next to the pooled signature
		// of that same text.
		p.setDescriptionSerialized(descrser);
		p.setDescriptionSha1(poolSignature(signGen, descrser));
		p.setStereoValuesSerialized(EMPTY_STEREOVAL_SER);
		p.setStereoValuesSha1(poolSignature(signGen, EMPTY_STEREOVAL_SER));
	}

	/**
	 * Each new domain gets three rights entries (everyone circle read-only, model_officers group
	 * and circle full) and is placed in both circles.
	 */
	private static ModelDomainData addModelDomainData(
			final XmPackagePO p, final int everyoneCircleId,
			final int modelOffGroupId, final int modelOffCircleId) {
		final ModelDomainData mdData = new ModelDomainData(p);
		mdData.addRightsData(new AssignSubjectData(everyoneCircleId, EVERYONE_RIGHTS));
		mdData.addRightsData(new AssignSubjectData(modelOffGroupId, MODEL_OFFICER_RIGHTS));
		mdData.addRightsData(new AssignSubjectData(modelOffCircleId, MODEL_OFFICER_RIGHTS));
		mdData.addCircleId(everyoneCircleId);
		mdData.addCircleId(modelOffCircleId);
		return mdData;
	}

	/**
	 * Runs FETCH_EXISTING_ELEMENTKIND for the domain. Any row means a version exists, so the
	 * domain is added to existingDomains, and each row's kind must be a model domain kind. With no
	 * rows it returns false and records nothing.
	 */
	private boolean existsVersion(long domainId, final String domainXmlId) throws SQLException, ImportNotPossibleException {
		boolean existsVersion = false;
		try (final PreparedStatement pStmtFetchExistingKind = prepareStatement(ESql2Merge.FETCH_EXISTING_ELEMENTKIND)) {
			pStmtFetchExistingKind.setLong(1, domainId);
			final ResultSet rs = pStmtFetchExistingKind.executeQuery();
			while (rs.next()) {
				existsVersion = true;
				final ElementKind elementKind = ElementKind.get(rs.getInt("elementkind"));
				if (!ElementKindUtil.MODEL_DOMAINS.contains(elementKind)) {
					final String emsg = String.format(
							E_CANNOT_CONVERT, domainXmlId, EnumPresentationUtil.getEnglishText(elementKind));
					throw new ImportNotPossibleException(emsg, null);
				}
				existingDomains.add(domainId);
			}
		}
		return existsVersion;
	}

	/**
	 * Signs a text once and reuses the result. For example, the first new domain signs
	 * EMPTY_STEREOVAL_SER, and every later domain, in this run or a later one, takes it from the
	 * map.
	 */
	private String poolSignature(final SignatureGenerator signGen, final String value) throws GeneralSecurityException {
		ExamSignature result = signatures.get(value);
		if (null == result) {
			result = signGen.generateSignature(value, StandardCharsets.UTF_8);
			signatures.put(value, result);
		}
		return result.getSignature();
	}

	/**
	 * Works in two passes over the parent ids. The first validates every id before the second
	 * inserts any, so a rejected chain leaves no parent of this domain inserted.
	 */
	private void createParentElements(final long mappedDomainId, final CModelDomain domain)
	throws SQLException, ImportNotPossibleException {
		final long[] mappedParentIds = domain.getParentHierarchy();
		try (final PreparedStatement pStmtQueryIsInDomain = prepareStatement(ESql2Merge.QUERY_IS_IN_DOMAIN)) {
			for (long mappedParentId: mappedParentIds) {
				// A zero parent id counts as an unparsable hierarchy.
				if (0L == mappedParentId) {
					throw new ImportNotPossibleException(String.format(E_PARSE_PARENTS, IdUtil.asXML(mappedDomainId)), null);
				}
				checkParentIsNoModelDomain(pStmtQueryIsInDomain, mappedParentId, domain.getRawId(), mappedDomainId);
			}
		}
		// Each parent is inserted as a PACKAGE element and chained to the one before it. For
		// parents [10, 20, 30], 10 is added with null as predecessor, 20 with 10, and 30 with 20.
		try (final PreparedStatement pStmtInsertElement = prepareStatement(ESql2Merge.INSERT_IMPORTED_ELEMENT)) {
			Long previousID = null;
			// The kind is bound once outside the loop, since only the element id changes per row.
			pStmtInsertElement.setInt(1, ElementKind.PACKAGE.getValue());
			for (long mappedParentId: mappedParentIds) {
				final Long mappedParentID = mappedParentId;
				pStmtInsertElement.setLong(2, mappedParentId);
				pStmtInsertElement.executeUpdate();
				parentHierarchy.addElement(mappedParentID, null, previousID, null, ElementKind.PACKAGE, false);
				previousID = mappedParentID;
			}
		}
	}

	/**
	 * Aborts the import if QUERY_IS_IN_DOMAIN places the parent inside an already existing domain;
	 * the message names the imported domain and the existing one.
	 */
	private static void checkParentIsNoModelDomain(final PreparedStatement pStmtQueryIsInDomain,
			final long mappedParentId, final String rawDomainId, final long mappedDomainId)
	throws SQLException, ImportNotPossibleException {
		pStmtQueryIsInDomain.setLong(1, mappedParentId);
		try (final ResultSet rs = pStmtQueryIsInDomain.executeQuery()) {
			if (rs.next()) {
				final String existingDomainId = rs.getString("domainId");
				final String existingDomainName = rs.getString("thename");
				// A null name of the existing domain is printed as empty text so the message never
				// shows "null".
				final String msg = "Attempt to import ModelDomain " + rawDomainId + "(I" + mappedDomainId 
						+ ") as child element of an existing ModelDomain "
						+ (null == existingDomainName ? "" : existingDomainName) + "(I" + existingDomainId + ")";
				throw new ImportNotPossibleException(msg, null);
			}
		}
	}

	/**
	 * Returns early only when nothing was saved and extending is off. Otherwise it builds
	 * domain2Branch, registers all exported ids, updates the config tree, then fetches and links a
	 * picker for each exported domain before persisting the collected picker ids.
	 */
	private void addPickerAndUpdateDomains(final Map<Long, IElement> newDomainMap) throws SQLException {
		final boolean mayExtendConfig = params.isMayExtendConfig();
		if (newDomainMap.isEmpty() && !mayExtendConfig) {
			return;
		}
		// domain2Branch is a map from "mapped domain id" to the version (BranchId) of this domain.
		final Map<Long, IdObjBranchVersion> domain2Branch = CollectionUtil.newMap(newDomainMap.size());
		for (Map.Entry<Long, IElement> entry: newDomainMap.entrySet()) {
			domain2Branch.put(entry.getKey(), entry.getValue().getVersion().getId());
		}
		final CModelExport modelExport = params.getModelExport();
		final CModelDomain[] modelDomains = modelExport.getModelDomains();
		// Runs before the config tree and pickers are updated, so existing domains get their
		// branch id too.
		if (mayExtendConfig) { // MODELCONFIGMODUS
			extendCfgWithExistingDomains(domain2Branch, modelDomains);
		}
		final List<Long> pickerIds = CollectionUtil.newList(0);
		// Every exported domain id goes into the run's set of model domain ids; modifyRelations
		// later inserts only relations whose target is in this set.
		for (CModelDomain domain: modelDomains) {
			params.getAllModelDomainIds().add(domain.getMappedID());
		}

		updateCDomainVersions(modelExport.getModelConfig(), domain2Branch);

		// Both statements are prepared once and reused for every domain in the loop.
		try (final PreparedStatement pStmtFetchPickerId = prepareStatement(ESql2Merge.FETCH_VERSIONPICKER_ID);
				final PreparedStatement pStmtUpdateImportIdMap = prepareStatement(ESql2Merge.TT_UPDATE_IMPORTIDMAP)) {
			for (CModelDomain domain: modelDomains) {
				addPickerForDomain(pickerIds, domain2Branch, pStmtFetchPickerId, pStmtUpdateImportIdMap, domain);
			}
		}
		// Receives only the ids of pickers that FETCH_VERSIONPICKER_ID actually found.
		persistPickerIds(pickerIds);
	}

	/**
	 * Adds existing domains that have exactly one branch. For example, domain 5 with branches [3]
	 * gets an id built from 5, 3 and 0, while domain 6 with branches [3, 4] is skipped.
	 */
	private void extendCfgWithExistingDomains(final Map<Long, IdObjBranchVersion> domain2Branch, final CModelDomain[] domains) {
		
		final List<Long> domainIds = CollectionUtil.newList(domains.length);
		for (CModelDomain domain: domains) {
			domainIds.add(domain.getMappedID());
		}
		final Map<Long, List<Integer>> domainBranchIds = vcAPI.getDomainBranchIds(sessionId, domainIds);
		for (Map.Entry<Long, List<Integer>> entry: domainBranchIds.entrySet()) {
			final List<Integer> branches = entry.getValue();
			// A domain with no branch or with several is left out, since no single branch can be
			// picked for it.
			if (1 != branches.size()) {
				continue;
			}
			final Long domainId = entry.getKey();
			final IdObjBranchVersion id = new IdObjBranchVersion(domainId, branches.get(0), 0);
			// putIfAbsent keeps the branch of a version saved in this run over the one read back
			// here.
			domain2Branch.putIfAbsent(domainId, id);
		}
	}

	/**
	 * Writes the known branch into every CDomainVersion of this config and, recursively, of all
	 * its parent configs. Domains missing from the map keep the branch they had.
	 */
	private static void updateCDomainVersions(final CModelConfig modelConfig, final Map<Long, IdObjBranchVersion> domain2Branch) {
		for (CDomainVersion domain: modelConfig.getDomains()) {
			final Long domainId = domain.getMappedDomainID();
			final IdObjBranchVersion id = domain2Branch.get(domainId);
			if (null != id) {
				domain.setBranchId(id.getBranchId());
			}
		}
		for (CModelConfig parent: modelConfig.getParents()) {
			updateCDomainVersions(parent, domain2Branch);
		}
	}

	/**
	 * "Connects" every ModelDomain with a single VersionPickerId.
	 * 
	 * @param pickerIds gets all VersionPickerIds added (output)
	 * @param domain2Branch the mapping from mapped ModelDomain Id to the version for this ModelDomain (input)
	 * @param pStmtFetchVersionPickerId select statement to fetch the VersionPickerId (input)
	 * @param pStmtUpdateImportIdMap update statement for field VERSIONPICKERID (output)
	 * @param domain - current ModelDomain (input)
	 * @throws SQLException any error
	 */
	private void addPickerForDomain(final List<Long> pickerIds,
			final Map<Long, IdObjBranchVersion> domain2Branch,
			final PreparedStatement pStmtFetchVersionPickerId,
			final PreparedStatement pStmtUpdateImportIdMap,
			final CModelDomain domain) throws SQLException {
		// Looks up the LATEST picker of the domain on its target branch and passes the result row
		// on, so a missing picker just adds nothing.
		final Long currentModelConfigId = CallerContext.getModelConfigurationId();
		final Long domainID = domain.getMappedID();
		final int targetBranchId;
		targetBranchId = checkForTargetBranchId(domainID, domain2Branch, domain, currentModelConfigId);
		pStmtFetchVersionPickerId.setInt(1, targetBranchId);
		pStmtFetchVersionPickerId.setString(2, VersionPickerKind.LATEST.getLiteral()); // DBField VERSIONPICKERKIND
		pStmtFetchVersionPickerId.setLong(3, domainID); // DBField ELEMENTID
		try (final ResultSet rs = pStmtFetchVersionPickerId.executeQuery()) {
			addPickerToModelConfig(
					pStmtUpdateImportIdMap, rs, pickerIds, currentModelConfigId, domainID);
		}
	}

	/**
	 * Checks for the target branch id to be evaluated for a specific ModelDomain.
	 * For an already existing ModelDomain the branch of its VersionPicker is used; if there is
	 * neither a VersionPicker nor a known branch for it, an exception is thrown.
	 * 
	 * @param domainID current ModelDomain id
	 * @param domain2Branch mapping from ModelDomain id to version (calculated from caller of this function)
	 * @param domain current ModelDomain
	 * @param currentModelConfigId id of the current ModelConfiguration (used in the error message)
	 * @return the target branch for this ModelDomain.
	 */
	private int checkForTargetBranchId(final Long domainID, final Map<Long, IdObjBranchVersion> domain2Branch,
			final CModelDomain domain, final Long currentModelConfigId) {
		// An existing domain uses the branch of the picker already in the caller context, if any,
		// and otherwise the branch from domain2Branch. A new domain always reads domain2Branch,
		// which holds its just-saved version.
		final IdObjBranchVersion domainVersion;
		if (this.existingDomains.contains(domainID)) {
			final VersionPicker versionPickerForDomain = CallerContext.getVersionPickerForDomain(domainID);
			if (null != versionPickerForDomain) {
				return versionPickerForDomain.getTargetBranchId(); // early return!
			}
			domainVersion = domain2Branch.get(domainID);
			if (null == domainVersion) {
				String msg = "Current ModelConfiguration (I%s) does not contain ModelDomain %s(I%s)";
				msg = String.format(msg, currentModelConfigId, domain.getRawId(), domainID);
				throw new ImportNotPossibleException(msg, null);
			}
		} else {
			domainVersion = domain2Branch.get(domainID);
		}
		return domainVersion.getBranchId();
	}

	/**
	 * With no picker row the domain gets neither a picker id nor a config line. Otherwise the
	 * picker's own target branch updates the import id map. A config line is added and the picker
	 * is registered in the caller context only for new domains, or for all domains when extending.
	 */
	private void addPickerToModelConfig(
			final PreparedStatement pStmtUpdateImportIdMap, final ResultSet rs, final List<Long> pickerIds,
			final Long currentConfigId, final Long domainID) throws SQLException {
		if (!rs.next()) {
			return;
		}
		final long pickerId = rs.getLong("id");
		// This is the branch stored on the picker row, not the one computed in
		// checkForTargetBranchId, and it is what goes into the import id map.
		final int targetBranchId = rs.getInt("targetbranchid");
		pickerIds.add(pickerId);
		// The SQL takes the branch at two positions, so it is bound twice.
		pStmtUpdateImportIdMap.setLong(1, targetBranchId);
		pStmtUpdateImportIdMap.setLong(2, targetBranchId);
		pStmtUpdateImportIdMap.setLong(3, domainID);
		pStmtUpdateImportIdMap.executeUpdate();

		final boolean extendConfig = params.isMayExtendConfig();
		if (!this.existingDomains.contains(domainID) || extendConfig) {
			addPickerToModelConfig(currentConfigId, pickerId, true, domainID, extendConfig);
			final VersionPicker p = new VersionPicker(
					pickerId, targetBranchId, domainID, VersionPickerKind.LATEST, true);
			// Registering the picker lets later getVersionPickerForDomain calls in this run find
			// it, such as baseline mapping and change log entries.
			CallerContext.addVersionPicker(p);
		}
	}

	/**
	 * Inserts a ModelConfigLine record. If mayExtendConfig is set, an already existing ModelConfigLine
	 * of the given ModelDomain is overwritten instead, if there is one.
	 */
	protected void addPickerToModelConfig(
			final long mappedConfigId, final long pickerId, final boolean isWritable, final long domainId,
			final boolean mayExtendConfig) throws SQLException {
		if (mayExtendConfig) { // MODELCONFIGMODUS
			// overwrite existing ModelConfigLine
			try (final PreparedStatement pStmtUpdate = prepareStatement(ESql2Merge.UPDATE_MODELCONFIGLINE)) {
				// Parameters 1 to 5 carry the new line values, with pickerId and config id each
				// bound twice as the SQL requires; parameter 6 picks the domain's line.
				pStmtUpdate.setLong(1, isWritable ? 1 : 0);
				pStmtUpdate.setLong(2, pickerId);
				pStmtUpdate.setLong(3, mappedConfigId);
				pStmtUpdate.setLong(4, pickerId);
				pStmtUpdate.setLong(5, mappedConfigId);
				pStmtUpdate.setLong(6, domainId);
				// An update count above zero means a line for this domain was overwritten; zero
				// falls through to a plain insert.
				if (0 < pStmtUpdate.executeUpdate()) {
					return; // EARLY RETURN
				}
			}
		}
		try (final PreparedStatement pStmtInsert = prepareStatement(ESql2Merge.ADD_MODELCONFIGLINE)) {
			pStmtInsert.setLong(1, mappedConfigId);
			pStmtInsert.setLong(2, mappedConfigId);
			// The third insert value is always 0 here.
			pStmtInsert.setLong(3, 0);
			pStmtInsert.setLong(4, pickerId);
			pStmtInsert.setLong(5, isWritable ? 1 : 0);
			pStmtInsert.setLong(6, mappedConfigId);
			pStmtInsert.setLong(7, domainId);
			pStmtInsert.executeUpdate();
		}
	}

	/**
	 * Copies every row of the temporary import-id map into idMap; with no rows, idMap is left
	 * unchanged.
	 */
	public void exportImportIdMap(final ImportIdMap idMap) throws SQLException {
		try (final PreparedStatement pStmtFetchImportIdMap = prepareStatement(ESql2Merge.TT_FETCH_IMPORTIDMAP)) {
			try (final ResultSet rs = pStmtFetchImportIdMap.executeQuery()) {
				while (rs.next()) {
					idMap.add(rs.getLong("id"), rs.getLong("idmapped"),
							rs.getShort("elementkind"), rs.getLong("domainid"), rs.getString("uuid"));
				}
			}
		}
	}

	/**
	 * Takes a snapshot of a configuration's lines as POs so that restoreVersionConfigLines can
	 * write them back. SQL errors are wrapped in ImportNotPossibleException, which is unchecked,
	 * since the public entry point calls a method that declares it without declaring it itself.
	 */
	public List<XmVersionConfigLinePO> saveVersionConfigLines(final long configId) {
		final List<XmVersionConfigLinePO> configLinePOs = CollectionUtil.newList(0);
		try (PreparedStatement pStmtFetchModelConfigLines = prepareStatement(ESql2Merge.FETCH_MODELCONFIGLINES)) {
			pStmtFetchModelConfigLines.setLong(1, configId);
			try (ResultSet rs = pStmtFetchModelConfigLines.executeQuery()) {
				while (rs.next()) {
					final XmVersionConfigLinePO linePO = new XmVersionConfigLinePO();
					// Keeps each line's own local id and lock value so the restore puts back
					// exactly these rows.
					linePO.setId(new IdVersionConfigLine(configId, rs.getShort("localid")));
					linePO.setLockv(rs.getShort("lockv"));
					linePO.setPickerId(rs.getLong("pickerid"));
					linePO.setWritable(rs.getBoolean("iswritable"));
					configLinePOs.add(linePO);
				}
			}
		} catch (final SQLException e) {
			throw new ImportNotPossibleException("Cannot save original State of XMVERSIONCONFIGLINE", e);
		}
		return configLinePOs;
	}

	/**
	 * Deletes every line of configId and reinserts the given POs. Each row goes under the config
	 * id stored in its PO, which equals configId when the list came from
	 * saveVersionConfigLines(configId).
	 */
	public void restoreVersionConfigLines(final long configId, final List<XmVersionConfigLinePO> configLinePOs) {
		try (PreparedStatement pStmtDeleteModelConfigLines = prepareStatement(ESql2Merge.DELETE_MODELCONFIGLINES);
			PreparedStatement pStmtInsertModelConfigLine = prepareStatement(ESql2Merge.INSERT_MODELCONFIGLINE)) {
			pStmtDeleteModelConfigLines.setLong(1, configId);
			pStmtDeleteModelConfigLines.executeUpdate();
			for (XmVersionConfigLinePO linePO: configLinePOs) {
				// Binds the PO values one to one into the columns of INSERT_MODELCONFIGLINE; the
				// writable flag is stored as 1 or 0.
				pStmtInsertModelConfigLine.setLong(1, linePO.getId().getConfigId());
				pStmtInsertModelConfigLine.setShort(2, linePO.getId().getLocalId());
				pStmtInsertModelConfigLine.setShort(3, linePO.getLockv());
				pStmtInsertModelConfigLine.setLong(4, linePO.getPickerId());
				pStmtInsertModelConfigLine.setInt(5, linePO.isWritable() ? 1 : 0);
				pStmtInsertModelConfigLine.executeUpdate();
			}
		} catch (final SQLException e) {
			throw new ImportNotPossibleException("Could not restore saved XMVERSIONCONFIGLINE", e);
		}
	}

	/**
	 * 
	 * @param rawDomainId only needed for enhanced error message
	 * @param mappedDomainID used to fetch the target branch in case of a system baseline
	 * @param unmappedBaselineId the raw baseline, which must be VAL mapped, if it is not a system-
	 *        baseline.
	 * @param knownTargetBranchId the known target branch id (can be 0, if the caller has not
	 *        determined the targetbranchId
	 * @param idMap the map of IDs
	 * @return the mapped BaselineId
	 * @throws SQLException
	 */
	protected Long getMappedBaselineId(final String rawDomainId, final Long mappedDomainID, 
			final String unmappedBaselineId, final int knownTargetBranchId, ImportIdMap idMap)
	throws SQLException {
		// Maps a baseline reference: a null one aborts the import, the four system letters become
		// a picker id of that kind on a branch, and any other value is looked up in idMap.
		if (null == unmappedBaselineId) {
			throw new ImportNotPossibleException("Baseline-ID could not be mapped", null);
		}
		switch (unmappedBaselineId) {
		case "N": // LATEST_DOCUMENT
		case "W": // ACTIVE_WS
		case "L": // LATEST
		case "P": // TARGET_BRANCH
			// The branch is the caller's known one, otherwise that of the domain's picker in the
			// caller context. For example, "L" with knownTargetBranchId 0 and a picker on branch 7
			// fetches the "L" picker of branch 7.
			int branchId = knownTargetBranchId;
			if (0 == branchId) {
				final VersionPicker vp = CallerContext.getVersionPickerForDomain(mappedDomainID);
				if (null != vp) {
					branchId = vp.getTargetBranchId();
				}
			}
			// Neither the caller nor the caller context gave a branch, so the system baseline
			// cannot be resolved.
			if (0 == branchId) {
				String msg = "Branch not defined for Baseline " + unmappedBaselineId + " of ModelDomain "
						+ rawDomainId + "(I" + mappedDomainID + ")";
				throw new ImportNotPossibleException(msg, null);
			}
			return getMappedSystemBaselineId(mappedDomainID, unmappedBaselineId, branchId);
		default: // not a system baseline, mapped via idmap
			// Whatever idMap returns for the raw id is passed back unchanged.
			return idMap.getIDMapped(unmappedBaselineId);
		}
	}

	/**
	 * Fetches the picker of the given kind for the domain on the branch; if there is no row, the
	 * import stops.
	 */
	private Long getMappedSystemBaselineId(final long mappedDomainId, final String pickerKind, final int targetBranchId)
			throws SQLException, ImportNotPossibleException {
		try (final PreparedStatement pStmtFetchVersionPickerId = prepareStatement(ESql2Merge.FETCH_VERSIONPICKER_ID);) {
			pStmtFetchVersionPickerId.setInt(1, targetBranchId);
			pStmtFetchVersionPickerId.setString(2, pickerKind); // DBField VERSIONPICKERKIND
			pStmtFetchVersionPickerId.setLong(3, mappedDomainId); // DBField ELEMENTID
			try (final ResultSet rs = pStmtFetchVersionPickerId.executeQuery();) {
				if (rs.next()) {
					return Long.valueOf(rs.getLong("id"));
				}
			}
		}
		throw new ImportNotPossibleException("Baseline-ID could not be mapped", null);
	}

	/**
	 * Loads every exported domain, works out the relation changes for each, and creates a latest
	 * version for changed domains that existed before the run. It then rewrites their relations,
	 * writes one change log entry per changed domain, and publishes the temporary data.
	 */
	private void setDomain2DomainRelations(Set<Long> newDomainIds, final AuthAccess auth) throws SQLException {

		final CModelDomain[] domains = params.getModelExport().getModelDomains();
		final List<Long> exportedDomainIds = CollectionUtil.newList(domains.length);
		for (CModelDomain modelDomain: domains) {
			exportedDomainIds.add(modelDomain.getMappedID());
		}
		// processRelations needs these loaded elements, and it fails for any exported domain that
		// cannot be found with a version.
		final Map<Long, IElement> exportedDomains = modelAPI.getElementsById(exportedDomainIds);

		// This map ("Domain to ModifiedRelations") collects the information, which ModelDomain
		// needs its relations modified.
		final Map<IElementVersionPO, List<List<RelationSO>>> domainsWithChangedRelations = CollectionUtil.newMap(0);
		final Set<IElementVersionPO> domainsRequiringNewVersion = CollectionUtil.newSet(0);
		processRelations(
				domainsWithChangedRelations, domainsRequiringNewVersion, domains, newDomainIds, exportedDomains);

		// Returns the ids of elements that got a new version; these set the new-version flag of
		// their change log entries.
		final Set<Long> modifiedElements = new SaveVersionUtil().createLatestVersionsPO(domainsRequiringNewVersion);

		// Looked up once and bound into every domain relation row inserted for this run.
		final long nonVersionedPickerId = getElementId("defa1174-d1c4-3700-0000-000000000000");
		final String userAndDomain = auth.getCurrentUserFullName();
		for (Map.Entry<IElementVersionPO, List<List<RelationSO>>> entry: domainsWithChangedRelations.entrySet()) {
			final IElementVersionPO toBeChangedPO = entry.getKey();
			final List<List<RelationSO>> createDeleteRels = entry.getValue();

			// Index 0 holds the relations to create and index 1 those to delete, as packed by
			// processRelations.
			modifyRelations(toBeChangedPO.getId(), nonVersionedPickerId,
					createDeleteRels.get(0), createDeleteRels.get(1), params.getAllModelDomainIds());

			final Long domainId = toBeChangedPO.getDomainId();
			// Domains saved in this run are logged as CREATE; domains that existed before are
			// logged as MODIFY.
			final XmChangeKind changeKind = newDomainIds.contains(domainId) ? XmChangeKind.CREATE : XmChangeKind.MODIFY;
			final boolean isNewVersion = modifiedElements.contains(domainId);
			createChangeLogEntry(exportedDomains.get(domainId), changeKind, isNewVersion, createDeleteRels, userAndDomain);
		}
		TemporaryTables.publishTemporaryTableData(conn.getStatement());
	}

	/**
	 * Walks through all exported ModelDomains and finds out, which ones have relations, which must be
	 * changed. Adds the latest versions of those which are not new to domainsRequiringNewVersion,
	 * so that this change will cause a version.
	 */
	private void processRelations(final Map<IElementVersionPO, List<List<RelationSO>>> domainsWithChangedRelations,
			final Set<IElementVersionPO> domainsRequiringNewVersion, final CModelDomain[] domains,
			final Set<Long> newDomainIds, final Map<Long, IElement> exportedDomains)
	throws ImportNotPossibleException, NonExistentVersionException, SQLException {
		// Every exported domain must be found with a version, or the import stops naming the
		// current configuration. Domains with relation changes are collected, and those not saved
		// in this run are also marked for a new version.
		for (CModelDomain modelDomain: domains) {
			final Long mappedDomainID = modelDomain.getMappedID();
			final IElement domain = exportedDomains.get(mappedDomainID);
			if ((null == domain) || !domain.hasVersion()) {
				String msg = "Current ModelConfiguration \"%s\" (I%s) does not contain ModelDomain %s(I%s)";
				msg = String.format(msg, CallerContext.getCurrentModelConfigurationName(),
						CallerContext.getModelConfigurationId(), modelDomain.getRawId(), mappedDomainID);
				throw new ImportNotPossibleException(msg, null);
			} else {
				final IElementVersionPO domainVersion = domain.getIElementVersionPO();
				final IdObjBranchVersion iobv = domainVersion.getId();

				final List<RelationSO> creRels = CollectionUtil.newList(0);
				final List<RelationSO> delRels = CollectionUtil.newList(0);
				// creRels and delRels are filled by the call and then packed in that order, which
				// every later reader relies on.
				if (hasDomainRelationChanged(iobv, modelDomain, params.isMayDelete(), creRels, delRels)) {
					domainsWithChangedRelations.put(domainVersion, Arrays.asList(creRels, delRels));
					if (!newDomainIds.contains(mappedDomainID)) {
						domainsRequiringNewVersion.add(domainVersion);
					}
				}
			}
		}
	}

	/**
	 * Checks for changed domain relations. The list parameters will be filled with the relations,
	 * which shall be created or deleted.
	 */
	private boolean hasDomainRelationChanged(final IdObjBranchVersion iobv, final CModelDomain domain, final boolean mayDelete,
			final List<RelationSO> createdRels, final List<RelationSO> deletedRels)
	throws SQLException {
		// Compares the domain's current targets with the export's references. With current {A, B}
		// and refs [B, C], C is created, B is kept, and A is deleted only if mayDelete is set. It
		// returns true when either list is non-empty.
		final Map<Long, RelationSO> existingRelations = CollectionUtil.newMap(0);
		try (final PreparedStatement pStmtFetchRelTarget = prepareStatement(ESql2Merge.FETCH_EXISTING_RELATION_TARGET)) {
			try (ResultSet rs = fetchExistingRelationTargets(pStmtFetchRelTarget, iobv);) {
				while (rs.next()) {
					final RelationSO relationSO = GenMeta.FACTORY.createRelationSO();
					relationSO.setRelationKind(RelationKind.DOMAIN_TO_DOMAIN);
					relationSO.setToElementId(IdUtil.asXML(rs.getLong("toelementid")));
					existingRelations.put(rs.getLong("toelementid"), relationSO);
				}
			}
		}
		// A target listed twice in the export that is not yet related is added to createdRels
		// twice, since the map of current targets is not updated on a create.
		for (Long mappedToDomainID: domain.getDomainRefs()) {
			if (!existingRelations.containsKey(mappedToDomainID)) {
				final RelationSO relationSO = GenMeta.FACTORY.createRelationSO();
				relationSO.setRelationKind(RelationKind.DOMAIN_TO_DOMAIN);
				relationSO.setToElementId(IdUtil.asXML(mappedToDomainID));
				createdRels.add(relationSO);
			} else {
				existingRelations.remove(mappedToDomainID);
			}
		}
		// Without mayDelete, stale relations are kept and alone never count as a change.
		if (!existingRelations.isEmpty() && mayDelete) {
			deletedRels.addAll(existingRelations.values());
		}
		if (!(createdRels.isEmpty() && deletedRels.isEmpty())) {
			return true;
		}
		return false;
	}

	/**
	 * Selects the DOMAIN_TO_DOMAIN relations that start from exactly this element version.
	 */
	private static ResultSet fetchExistingRelationTargets(PreparedStatement pStmtFetchRelTarget, final IdObjBranchVersion iobv)
	throws SQLException {
		pStmtFetchRelTarget.setLong(1, iobv.getElementId()); // DBField FROMELEMENTID
		pStmtFetchRelTarget.setInt(2, iobv.getBranchId()); // DBField FROMBRANCHID
		pStmtFetchRelTarget.setInt(3, iobv.getVersionId()); // DBField FROMVERSIONID
		// The relation kind must match the one bound in deleteRelations and
		// insertRelation.
		pStmtFetchRelTarget.setLong(4, RelationKind.DOMAIN_TO_DOMAIN.getValue()); // DBField RELATIONKIND
		return pStmtFetchRelTarget.executeQuery();
	}

	/**
	 * Applies deletions first, then inserts. A created relation is written only if its target is
	 * among this run's model domain ids and has an element-kind row; other targets are skipped
	 * without error.
	 */
	private void modifyRelations(final IdObjBranchVersion iobv, final long nonVersionedPickerId,
			final List<RelationSO> createdRelations, final List<RelationSO> deletedRelations,
			final Set<Long> modelDomainIds)
	throws SQLException {
		try (PreparedStatement pStmtFetchElementKind = prepareStatement(ESql2Merge.FETCH_EXISTING_ELEMENTKIND)) {
			try (PreparedStatement pStmtDeleteDomainRelation = prepareStatement(ESql2Merge.DELETE_DOMAIN_RELATION)) {
				try (PreparedStatement pStmtDeleteRelation = prepareStatement(ESql2Merge.DELETE_RELATION)) {
					try (PreparedStatement pStmtInsertRelation = prepareStatement(ESql2Merge.INSERT_RELATION)) {
						try (PreparedStatement pStmtInsertDomainRelation = prepareStatement(ESql2Merge.INSERT_DOMAIN_RELATION)) {
							deleteRelations(pStmtDeleteDomainRelation, pStmtDeleteRelation, iobv, deletedRelations);
							for (RelationSO relation: createdRelations) {
								final long toDomainId = IdUtil.asVAL(relation.getToElementId());
								// The element-kind statement is reused here only as an existence
								// test for the target.
								if (modelDomainIds.contains(toDomainId) && hasElementVersion(pStmtFetchElementKind, toDomainId)) {
									insertRelation(pStmtInsertRelation, iobv, toDomainId);
									insertDomainRelation(iobv, nonVersionedPickerId, pStmtInsertDomainRelation, toDomainId);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For each deleted target, removes both the domain relation row and the DOMAIN_TO_DOMAIN
	 * relation row for this version.
	 */
	private static void deleteRelations(PreparedStatement pStmtDeleteDomainRelation,
			PreparedStatement pStmtDeleteRelation, final IdObjBranchVersion iobv,
			final List<RelationSO> deletedRelations) throws SQLException {
		for (RelationSO relation: deletedRelations) {
			final long toDomainId = IdUtil.asVAL(relation.getToElementId());
			pStmtDeleteDomainRelation.setLong(1, iobv.getElementId()); // DBField FROMELEMENTID
			pStmtDeleteDomainRelation.setLong(2, iobv.getBranchId()); // DBField FROMBRANCHID
			pStmtDeleteDomainRelation.setLong(3, iobv.getVersionId()); // DBField FROMVERSIONID
			pStmtDeleteDomainRelation.setLong(4, toDomainId); // DBField TOELEMENTID
			pStmtDeleteDomainRelation.executeUpdate();

			pStmtDeleteRelation.setLong(1, iobv.getElementId()); // DBField FROMELEMENTID
			pStmtDeleteRelation.setLong(2, iobv.getBranchId()); // DBField FROMBRANCHID
			pStmtDeleteRelation.setLong(3, iobv.getVersionId()); // DBField FROMVERSIONID
			pStmtDeleteRelation.setLong(4, RelationKind.DOMAIN_TO_DOMAIN.getValue()); // DBField RELATIONKIND
			pStmtDeleteRelation.setLong(5, toDomainId); // DBField TOELEMENTID
			pStmtDeleteRelation.executeUpdate();
		}
	}

	private static boolean hasElementVersion(final PreparedStatement pStmtFetchExistingElementKind,
			final long toDomainId) throws SQLException {
		pStmtFetchExistingElementKind.setLong(1, toDomainId); // DBField ELEMENTID
		try (ResultSet rs = pStmtFetchExistingElementKind.executeQuery()) {
			// Any row means the element has at least one version.
			return rs.next();
		}
	}

	/**
	 * Binds the same five values at positions 1 to 5 and again at 6 to 10, because the SQL uses
	 * each value twice.
	 */
	private static void insertRelation(final PreparedStatement pStmtInsertRelation,
			final IdObjBranchVersion iobv, final long toDomainId) throws SQLException {
		pStmtInsertRelation.setLong(1, iobv.getElementId()); // DBField FROMELEMENTID
		pStmtInsertRelation.setLong(2, iobv.getBranchId()); // DBField FROMBRANCHID
		pStmtInsertRelation.setLong(3, iobv.getVersionId()); // DBField FROMVERSIONID
		pStmtInsertRelation.setLong(4, RelationKind.DOMAIN_TO_DOMAIN.getValue()); // DBField RELATIONKIND
		pStmtInsertRelation.setLong(5, toDomainId); // DBField TOELEMENTID
		// The second half repeats the first five bindings in the same order.
		pStmtInsertRelation.setLong(6, iobv.getElementId()); // DBField FROMELEMENTID
		pStmtInsertRelation.setLong(7, iobv.getBranchId()); // DBField FROMBRANCHID
		pStmtInsertRelation.setLong(8, iobv.getVersionId()); // DBField FROMVERSIONID
		pStmtInsertRelation.setLong(9, RelationKind.DOMAIN_TO_DOMAIN.getValue()); // DBField RELATIONKIND
		pStmtInsertRelation.setLong(10, toDomainId); // DBField TOELEMENTID
		pStmtInsertRelation.executeUpdate();
	}

	/**
	 * As in insertRelation, the five values are bound twice; the fifth is the picker id looked up
	 * in setDomain2DomainRelations.
	 */
	private static void insertDomainRelation(final IdObjBranchVersion iobv, final long nonVersionedPickerId,
			final PreparedStatement pStmtInsertDomainRelation, final long toDomainId)
	throws SQLException {
		pStmtInsertDomainRelation.setLong(1, iobv.getElementId()); // DBField FROMELEMENTID
		pStmtInsertDomainRelation.setLong(2, iobv.getBranchId()); // DBField FROMBRANCHID
		pStmtInsertDomainRelation.setLong(3, iobv.getVersionId()); // DBField FROMVERSIONID
		pStmtInsertDomainRelation.setLong(4, toDomainId);
		pStmtInsertDomainRelation.setLong(5, nonVersionedPickerId);
		pStmtInsertDomainRelation.setLong(6, iobv.getElementId()); // DBField FROMELEMENTID
		pStmtInsertDomainRelation.setLong(7, iobv.getBranchId()); // DBField FROMBRANCHID
		pStmtInsertDomainRelation.setLong(8, iobv.getVersionId()); // DBField FROMVERSIONID
		pStmtInsertDomainRelation.setLong(9, toDomainId);
		pStmtInsertDomainRelation.setLong(10, nonVersionedPickerId);
		pStmtInsertDomainRelation.executeUpdate();
	}

	/**
	 * Builds a change log entry from the domain's parent, uuid, kind, name, picker and relation
	 * lists, serializes it, and inserts it under a new id with the change kind, version id, txTime
	 * and user. An IOException raised here is wrapped in ImportNotPossibleException.
	 */
	private void createChangeLogEntry(final IElement modelDomain, final XmChangeKind changeKind,
			final boolean newVersion, final List<List<RelationSO>> createDeleteRels, final String user)
	throws SQLException {
		final ChangeLogEntrySO prop = GenMeta.FACTORY.createChangeLogEntrySO();
		prop.setParentElementId(IdUtil.asXML(modelDomain.getParentId()));
		prop.setElementUUID(modelDomain.getUuid());
		prop.setElementKind(modelDomain.getElementKind());
		prop.setOriginalName(modelDomain.getName());

		// The picker id is recorded only when the caller context has a picker for the domain, for
		// example one added by addPickerToModelConfig.
		final VersionPicker domainPicker = CallerContext.getVersionPickerForDomain(modelDomain.getDomainId());
		if (null != domainPicker) {
			prop.setVersionPickerId(IdUtil.asXML(domainPicker.getId()));
		}

		prop.getCreatedRelations().addAll(createDeleteRels.get(0));
		prop.getDeletedRelations().addAll(createDeleteRels.get(1));
		// "00," marks that a new version was created for the domain; otherwise the field stays
		// empty.
		prop.setChangedElementVersionFeatures(newVersion ? "00," : "");
		try {
			try (PreparedStatement stmt = prepareStatement(ESql4Refactor.ADD_CHANGE_LOG_ENTRY)) {
				// A new entry id comes from the session's id generator for the change log PO
				// class.
				final long nextId = IdGeneratorUtil.generateNextId(sessionId, XmChangeLogEntryPO.class);
				stmt.setLong(1, nextId);
				stmt.setString(2, changeKind.getLiteral());
				final IdObjBranchVersion id = modelDomain.getVersion().getId();
				stmt.setLong(3, id.getElementId());
				stmt.setInt(4, id.getBranchId());
				stmt.setInt(5, id.getVersionId());
				// The serialized entry goes into a single string column; txTime and the user's
				// full name follow it.
				stmt.setString(6, new SOConverter().doSerializeSO(prop));
				stmt.setLong(7, txTime);
				stmt.setString(8, user);
				stmt.executeUpdate();
				ExamLogger.syslogDebug(SyslogCode.EDIT_ELEMENT,
						"%s on %s by %s", changeKind.getName(), IdUtilPO.asXML(id), user);
			}
		} catch (final IOException e) {
			throw new ImportNotPossibleException("Could not create ChangeLogEntry", e);
		}
	}

}
