/*
 * Applies structural changes found during a model import to the stored model: it moves elements,
 * converts element kinds, deletes obsolete elements and renames elements. convertElements first
 * runs two marking statements and moves elements under their new parents, creating missing parent
 * rows directly with SQL. It then runs the kind conversions through the refactor API and records
 * every touched element id in a shared set, which is written out as a branch/version update after
 * moving and again at the end. doFinalRefactorings deletes obsolete elements and then renames.
 * Each refactor call returns a SaveContext that is saved through the change API, and soft locks
 * are checked before the changes of each batch are saved.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.FullNameModelAPIFetcher;
import de.vw.exam.server.bo.modelling.modelapi.api.HasRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.model.IElement;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql2Merge;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql4Refactor;
import de.vw.exam.server.bo.modelling.modelimporter.util.BadItem;
import de.vw.exam.server.bo.modelling.modelimporter.util.ConvertElementData;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportMap;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.IdGeneratorUtil;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.core.hibernate.SecondLevelCacheUtil;
import de.vw.exam.server.data.core.signature.ExamSignature;
import de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.data.design.so.gen.ChangeLogEntrySO;
import de.vw.exam.server.data.design.so.gen.impl.GenFactoryImpl;
import de.vw.exam.server.data.design.util.SOConverter;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.SyslogCode;
import de.vw.exam.shared.common.util.datatypes.Pair;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * monitor, conn and dbKind, and the helpers go, prepareStatement, executeQuery, nextTask and
 * checkCancel, are not declared here, so they come from DBWorker.
 */
public class ModelImportRefactorer extends DBWorker
{
	/**
	 * Logging
	 */
	protected static final ExamLogger LOGGER = ExamLogger.getLogger(ModelImportRefactorer.class);

	/**
	 * All three model APIs come from the one HasRefactorModelAPI passed to the constructor. rApi
	 * computes refactorings as SaveContexts, changeModelApi persists those contexts, and modelAPI
	 * looks up elements and builds full-name fetchers.
	 */
	private final IRefactorModelAPI rApi;
	private final IChangeModelAPI changeModelApi;
	private final IModelAPI modelAPI;
	private final AuthAccess authAccess;

	/**
	 * Default signature generator, used to sign serialized columns of parent rows inserted by
	 * createParentSimple and createParentFromImportData when signatures are enabled.
	 */
	private final SignatureGenerator signatureGenerator;

	/**
	 * Passes monitor, connection and database kind to DBWorker, then reads the model APIs out of
	 * hasRefactorModelAPI once so every later call works against the same instances.
	 */
	public ModelImportRefactorer(IJobProgressMonitor monitor, ConnectionWrapper conn, DatabaseKind dbKind, HasRefactorModelAPI hasRefactorModelAPI, AuthAccess authAccess) throws GeneralSecurityException, IOException
	{
		super(monitor, conn, dbKind);
		modelAPI = hasRefactorModelAPI.modelAPI();
		rApi = hasRefactorModelAPI.refactorModelAPI();
		changeModelApi = hasRefactorModelAPI.changeModelAPI();
		this.authAccess = authAccess;
		signatureGenerator = SignatureGenerator.getDefault();
	}

	/**
	 * The order of steps is fixed. The marking statements run before any FIND query, and moves
	 * come before conversions. affectedElements is flushed into the branch/version update once
	 * after moving and once after the last conversion. importMap is used only to name domains in
	 * move errors, refactor is passed only to moveElementsTo, and mayDelete only reaches the
	 * parameter container conversion.
	 */
	public void convertElements(ImportMap importMap, boolean mayDelete, boolean refactor) throws SQLException
	{
		go(null, ESql2Merge.MARK_CORE_USED);
		go(null, ESql2Merge.MARK_FOR_MOVE);
		final Set<Long> affectedElements = CollectionUtil.newSet(0);
		doMove(affectedElements, importMap, refactor);
		updateBranchVersionNewOld(affectedElements);
		// A fresh statement is prepared for each use: the same query serves classes/interfaces and
		// parameter containers with different kind parameters, and it is run again after operation
		// implementations have been converted.
		try (PreparedStatement pStmt = prepareStatement(ESql4Refactor.FIND_CONVERTED_ELEMENTVERSIONS))
		{
			doConvertClassesAndInterfaces(affectedElements, pStmt);
		}
		doConvertOperationImplementations(affectedElements);
		try (PreparedStatement pStmt = prepareStatement(ESql4Refactor.FIND_CONVERTED_ELEMENTVERSIONS))
		{
			doConvertParameterContainer(affectedElements, mayDelete, pStmt);
		}
		doConvertTestflows(affectedElements);
		updateBranchVersionNewOld(affectedElements);
	}

	/**
	 * Runs UPDATE_BRANCH_VERSION_NEW_OLD over the collected ids in groups of eight bind values,
	 * then clears the set so the next phase starts empty. With 10 ids, the first execution binds
	 * ids 1 to 8 and the second binds ids 9 and 10, with id 10 repeated into the remaining six
	 * slots. An empty set skips both the statement and the publish.
	 */
	private void updateBranchVersionNewOld(Set<Long> affectedElements) throws SQLException
	{
		if (affectedElements.isEmpty())
			return;

		final String sql = ESql2Merge.UPDATE_BRANCH_VERSION_NEW_OLD.get(dbKind);
		try (PreparedStatement pStmtUpdate = conn.prepareStatement(sql))
		{
			for (Iterator<Long> it = affectedElements.iterator(); it.hasNext();)
				executeUpdateWithMultipleLongs(pStmtUpdate, 8, it);
		}
		affectedElements.clear();
		TemporaryTables.publishTemporaryTableData(conn.getStatement());
	}

	/**
	 * Binds up to limit ids from the iterator into parameters 1..limit and executes once. A short
	 * group is padded with its last id, so every parameter is bound. For ids a, b, c and limit 8,
	 * slot 1 gets a, slot 2 gets b, and slots 3 to 8 all get c. The caller must ensure
	 * it.hasNext() is true on entry, because it.next() is called unconditionally.
	 */
	private static void executeUpdateWithMultipleLongs(final PreparedStatement pStmtUpdate, final int limit, final Iterator<Long> it) throws SQLException
	{
		Long id = it.next();
		for (int i = 1; i < limit; i++)
		{
			pStmtUpdate.setLong(i, id);
			if (it.hasNext())
				id = it.next();
		}
		pStmtUpdate.setLong(limit, id);
		pStmtUpdate.executeUpdate();
	}

	/**
	 * Adds the key set of the context's element map to affectedElements even when nothing is
	 * saved; saveOnImport runs only when ctx.isEmpty() is false.
	 */
	private void collectAffectedElementsAndSaveOnImport(Set<Long> affectedElements, SaveContext ctx)
	{
		affectedElements.addAll(ctx.getUnmodifiableElements().keySet());
		if (!ctx.isEmpty())
			changeModelApi.saveOnImport(CallerContext.getSessionIdWithModel(), ctx);
	}

	/**
	 * Fetches IMPLEMENTATION and INTERFACE rows from the converted-versions query. An empty result
	 * returns before any soft lock check. Soft locks are checked for the whole batch before the
	 * first conversion. Each element is then converted with its own convertClass call, and its
	 * context is saved and the temporary data published before the next element.
	 */
	private void doConvertClassesAndInterfaces(final Set<Long> affectedElements, final PreparedStatement pStmt) throws SQLException
	{
		monitor.beginTask("Fetching classes or interfaces to convert...");
		final Set<Long> poIds = CollectionUtil.newSet(0);
		final List<ConvertElementData> toRefactor = fetchConvertElementData(pStmt, ElementKind.IMPLEMENTATION.getValue(), ElementKind.INTERFACE.getValue(), poIds);

		if (toRefactor.isEmpty())
			return;
		checkSoftLock(poIds);

		LOGGER.debug(ImportLogCode.DBG, "Classes/Interfaces to be converted: " + toRefactor.size());
		monitor.beginTask("Converting " + toRefactor.size() + " Classes or Interfaces...");
		String sessionId = CallerContext.getSessionIdWithModel();
		for (ConvertElementData data : toRefactor)
		{
			SaveContext ctx = rApi.convertClass(sessionId, data.getNewElementKind(), data.getElementId());
			collectAffectedElementsAndSaveOnImport(affectedElements, ctx);
			TemporaryTables.publishTemporaryTableData(conn.getStatement());
		}
	}

	/**
	 * Same flow as the class/interface conversion, but for PARAMETER_SET and PARAMETER_CLASS rows.
	 * Each call receives a one-element id list, and mayDel is forwarded unchanged to
	 * convertParameterContainer.
	 */
	private void doConvertParameterContainer(final Set<Long> affectedElements, final boolean mayDel, final PreparedStatement pStmt) throws SQLException
	{
		monitor.beginTask("Fetching ParameterGroups or ParameterClasses to convert...");

		final Set<Long> poIds = CollectionUtil.newSet(0);
		final List<ConvertElementData> toRefactor = fetchConvertElementData(pStmt, ElementKind.PARAMETER_SET.getValue(), ElementKind.PARAMETER_CLASS.getValue(), poIds);
		if (toRefactor.isEmpty())
			return;
		checkSoftLock(poIds);
		LOGGER.debug(ImportLogCode.DBG, "ParameterGroups/Classes to be converted: " + toRefactor.size());
		monitor.beginTask("Converting " + toRefactor.size() + " ParameterGroups or ParameterClasses...");
		String sessionId = CallerContext.getSessionIdWithModel();
		for (ConvertElementData d : toRefactor)
		{
			List<Long> ids = Collections.singletonList(d.getElementId()); // TODO convert method, then data should contain elementId
			SaveContext ctx = rApi.convertParameterContainer(sessionId, d.getNewElementKind(), ids, mayDel);
			collectAffectedElementsAndSaveOnImport(affectedElements, ctx);
			TemporaryTables.publishTemporaryTableData(conn.getStatement());
		}
	}

	/**
	 * Binds the two kinds to parameters 1 and 2 and reads elementid and elementkind from each row.
	 * implAs is fixed at 0 for these rows. Every element id also adds its PO form to poIds.
	 * Because poIds is a set, a repeated element yields two list entries but only one soft lock
	 * check.
	 */
	private static List<ConvertElementData> fetchConvertElementData(final PreparedStatement pStmt, final int elementKind1, final int elementKind2, final Set<Long> poIds) throws SQLException
	{
		final List<ConvertElementData> toRefactor = CollectionUtil.newList(0);
		pStmt.setInt(1, elementKind1);
		pStmt.setInt(2, elementKind2);
		try (ResultSet rs = pStmt.executeQuery())
		{
			while (rs.next())
			{
				final long elementId = rs.getLong("elementid");
				final int elementKind = rs.getInt("elementkind");
				toRefactor.add(new ConvertElementData(elementId, elementKind, 0));
				poIds.add(IdUtil.asPO(elementId));
			}
		}
		return toRefactor;
	}

	/**
	 * Unlike the parameterised fetch, this query takes no parameters. The kind is fixed to
	 * OPERATION_IMPLEMENTATION, and the implas column supplies the target implementation type.
	 * Each row adds to both the list and poIds, so testing poIds for emptiness is the same as
	 * testing the list.
	 */
	private void doConvertOperationImplementations(final Set<Long> affectedElements) throws SQLException
	{
		monitor.beginTask("Counting operation implementations to convert...");
		final List<ConvertElementData> toRefactor = CollectionUtil.newList(0);
		Set<Long> poIds = CollectionUtil.newSet(0);

		try (ResultSet rs = executeQuery(ESql4Refactor.FIND_CONVERTED_OPERATION_IMPLEMENTATIONS))
		{
			while (rs.next())
			{
				final long elementId = rs.getLong("elementid");
				final int implAs = rs.getInt("implas");
				ConvertElementData data = new ConvertElementData(elementId, ElementKind.OPERATION_IMPLEMENTATION.getValue(), implAs);
				toRefactor.add(data);
				poIds.add(IdUtil.asPO(elementId));
			}
		}
		if (poIds.isEmpty())
			return;
		checkSoftLock(poIds);

		final String sessionId = CallerContext.getSessionIdWithModel();
		LOGGER.debug(ImportLogCode.DBG, "Operation implementations to be converted: " + toRefactor.size());
		monitor.beginTask("Converting " + toRefactor.size() + " operations...");
		for (ConvertElementData d : toRefactor)
		{
			// One convertOperationImplType call per row, taking the ids held by the data object
			// and its implAs value.
			SaveContext ctx = rApi.convertOperationImplType(sessionId, d.getElementIds(), d.getImplAs());
			collectAffectedElementsAndSaveOnImport(affectedElements, ctx);
			TemporaryTables.publishTemporaryTableData(conn.getStatement());
		}
	}

	/**
	 * Loads test flows with their element kind and implas value, checks soft locks for all of
	 * them, then converts each through convertTestFlows, saving and publishing after each one.
	 */
	private void doConvertTestflows(final Set<Long> affectedElements) throws SQLException
	{
		monitor.beginTask("Counting TestFlows to convert...");
		final List<ConvertElementData> toRefactorTestFlows = CollectionUtil.newList(0);
		final Set<Long> poIds = CollectionUtil.newSet(0);

		try (ResultSet rs = executeQuery(ESql4Refactor.FIND_CONVERTED_TESTFLOWS))
		{
			while (rs.next())
			{
				final long elementId = rs.getLong("elementid");
				final int elementKind = rs.getInt("elementkind");
				final int implAs = rs.getInt("implas");
				toRefactorTestFlows.add(new ConvertElementData(elementId, elementKind, implAs));
				poIds.add(IdUtil.asPO(elementId));
			}
			LOGGER.debug(ImportLogCode.DBG, "TestFlows to be converted: " + toRefactorTestFlows.size());
		}
		if (poIds.isEmpty())
			return;
		checkSoftLock(poIds);
		String sessionId = CallerContext.getSessionIdWithModel();
		for (ConvertElementData data : toRefactorTestFlows)
		{
			ElementKind kind = data.getNewElementKind();
			SaveContext ctx = rApi.convertTestFlows(sessionId, kind, data.getImplDgm(), data.getElementIds());
			collectAffectedElementsAndSaveOnImport(affectedElements, ctx);
			TemporaryTables.publishTemporaryTableData(conn.getStatement());
		}
	}

	/**
	 * Deletes before renaming. Deleted ids are appended in XML form to the caller's list. The
	 * affectedElements set gathered here is not passed to updateBranchVersionNewOld.
	 */
	public void doFinalRefactorings(List<String> elementsDeleted) throws SQLException
	{
		monitor.beginTask("Moving 'lost' Objects of Core...");
		Set<Long> affectedElements = CollectionUtil.newSet(0);

		elementsDeleted.addAll(doDeleteStuff(affectedElements));
		doRename(affectedElements);
	}

	/**
	 * Honors cancellation first. A single deleteElements call covers all fetched ids. The soft
	 * lock check uses the version ids from the returned context rather than idsToDelete, and it
	 * runs before the context is saved. DELETE_RELATIONS runs even when nothing was deleted.
	 * Returns the XML ids, possibly an empty list.
	 */
	private List<String> doDeleteStuff(Set<Long> affectedElements) throws SQLException
	{
		checkCancel();
		monitor.beginTask("Deleting obsolete objects (counting)...");
		List<String> idsToDelete = CollectionUtil.newList(0);
		String sql = ESql4Refactor.FETCH_DELETED_ELEMENTS.get(dbKind);
		try (Statement stmt = conn.getStatement();)
		{
			// The result set is closed together with its Statement when the try block ends, as
			// JDBC requires.
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next())
				idsToDelete.add(IdUtil.asXML(rs.getLong(1)));
		}
		if (!idsToDelete.isEmpty())
		{
			LOGGER.debug(ImportLogCode.DBG, "MayDelete: Elements for refactor_delete: " + idsToDelete);
			monitor.beginTask("Deleting " + idsToDelete.size() + " obsolete Elements, refactoring...");
			String sessionId = CallerContext.getSessionIdWithModel();
			SaveContext ctx = rApi.deleteElements(sessionId, idsToDelete, NullProgressMonitor.INSTANCE);

			Collection<Long> poIds = ctx.getVersionsToDelete();
			checkSoftLock(poIds);

			LOGGER.debug(ImportLogCode.DBG, "POs to delete from CONTEXT: " + idsToDelete.toString());

			// The count of modified SO data entries is shown only in the progress message
			// alongside the deletion count.
			int size = ctx.getUnmodifiableModifySOData().size();
			String msg = "Committing " + idsToDelete.size() + " deleted and " + size + " refactored Elements...";
			monitor.beginTask(msg);
			collectAffectedElementsAndSaveOnImport(affectedElements, ctx);

			TemporaryTables.publishTemporaryTableData(conn.getStatement());
		}
		// Now reestablish DB Integrity.
		try (Statement stmt = conn.getStatement())
		{
			// Runs after any deletion has been saved, and its update count is logged only at debug
			// level.
			final int cnt = stmt.executeUpdate(ESql4Refactor.DELETE_RELATIONS.get(dbKind));
			LOGGER.debug(ImportLogCode.DBG, "MayDelete: Essential relations deleted: " + cnt);
			TemporaryTables.publishTemporaryTableData(stmt);
		}
		return idsToDelete;
	}

	/**
	 * Groups moved elements by their new parent. If nothing moved, it returns before creating
	 * parents and without publishing temporary data.
	 */
	private void doMove(final Set<Long> affectedElements, ImportMap importMap, final boolean refactor) throws SQLException
	{
		final Map<String, List<String>> forRefactorMove = CollectionUtil.newMap(0);
		final Map<String, Integer> childKinds = CollectionUtil.newMap(0);

		if (!collectForRefactorMove(forRefactorMove, childKinds))
			return;
		createParentsAndMoveViaApi(affectedElements, forRefactorMove, childKinds, importMap, refactor);
		TemporaryTables.publishTemporaryTableData(conn.getStatement());
	}

	/**
	 * Groups child XML ids under their parent's XML id and records each child's kind. Rows
	 * (p1,c1), (p1,c2) and (p2,c3) give {p1:[c1,c2], p2:[c3]} and the kinds of c1, c2 and c3.
	 * Returns false when no rows were found.
	 */
	private boolean collectForRefactorMove(final Map<String, List<String>> forRefactorMove, final Map<String, Integer> childKinds) throws SQLException
	{
		IDbSqlLogging sqlLogging = ESql4Refactor.FIND_MOVED_ELEMENTS;
		nextTask(1, sqlLogging.logText());

		try (ResultSet rs = conn.getStatement().executeQuery(sqlLogging.get(dbKind)))
		{
			while (rs.next())
			{
				String parent = IdUtil.asXML(rs.getLong("parentid"));
				String child = IdUtil.asXML(rs.getLong("elementid"));
				int childKind = rs.getInt("elementkind");
				CollectionUtil.getList(forRefactorMove, parent, 0).add(child);
				childKinds.put(child, childKind);
			}
			LOGGER.debug(ImportLogCode.DBG, sqlLogging.logText() + ": " + forRefactorMove.toString());
		}
		return !forRefactorMove.isEmpty();
	}

	/**
	 * Works in two passes. The first creates any missing parent and checks every group for domain
	 * changes, collecting the errors. The second calls moveElementsTo for each group, but only if
	 * no group reported an error, so a single domain change blocks all moves with one combined
	 * exception.
	 */
	private void createParentsAndMoveViaApi(final Set<Long> affectedElements, final Map<String, List<String>> forRefactorMove, final Map<String, Integer> childKinds, ImportMap importMap,
			final boolean refactor) throws SQLException
	{
		List<BadItem> errors = CollectionUtil.newList(0);
		for (Map.Entry<String, List<String>> e : forRefactorMove.entrySet())
		{
			List<String> toMove = e.getValue();
			// choose a (one) parentKind that matches this kind of child. Same for all children. Parent created on the fly below
			Integer childKindValue = childKinds.get(toMove.get(0));
			ElementKind parentKind = null;
			// A missing kind value leaves childKind null.
			ElementKind childKind = childKindValue != null ? ElementKind.get(childKindValue) : null; // NOSONAR
			Set<ElementKind> parentKinds = ElementKindUtil.getDirectContainerTypesPO(childKind);

			// A parent kind is fixed only when exactly one direct container type fits; otherwise
			// it stays null, and createParent then builds the parent from import data.
			if (parentKinds != null && parentKinds.size() == 1)
				parentKind = parentKinds.iterator().next();

			long parentId = IdUtil.asVAL(e.getKey());
			// When parents were inserted by plain SQL, the second-level cache for the model and
			// the entity manager are cleared, so the refactor API does not work from entities
			// cached before those inserts.
			if (createParentHierarchy(affectedElements, parentId, parentKind))
			{
				TemporaryTables.publishTemporaryTableData(conn.getStatement());
				SecondLevelCacheUtil.removeAllElements(CallerContext.getCurrentModelName());
				conn.getEntityManager().clear();
			}
			// Parameter 2 holds the parent for the whole group, and executeToFindErrors binds each
			// child to parameter 1.
			try (PreparedStatement pStmt = prepareStatement(ESql4Refactor.CHECK_DOMAIN_CHANGE))
			{
				pStmt.setLong(2, parentId);
				executeToFindErrors(pStmt, toMove, errors, importMap);
			}
		}
		if (!errors.isEmpty())
		{
			throw createImportNotPossibleException(ESql4Refactor.CHECK_DOMAIN_CHANGE.logText(), errors);
		}
		String sessionId = CallerContext.getSessionIdWithModel();
		NullProgressMonitor mon = NullProgressMonitor.INSTANCE;

		for (Map.Entry<String, List<String>> e: forRefactorMove.entrySet())
		{
			SaveContext ctx = rApi.moveElementsTo(sessionId, e.getKey(), e.getValue(), false, refactor, mon);
			LOGGER.debug(ImportLogCode.DBG, "POs modified: " + ctx.getUnmodifiableModifyElements().size());
			collectAffectedElementsAndSaveOnImport(affectedElements, ctx);
		}
	}

	/**
	 * Every row the check returns is one error: column 1 is the new domain id and column 2 the old
	 * one, both turned into domain names through the import map. The %s placeholder is kept in the
	 * message text for BadItem.
	 */
	private static void executeToFindErrors(final PreparedStatement pStmt, final List<String> toMove, final List<BadItem> errors, ImportMap importMap) throws SQLException
	{
		for (String elmt : toMove)
		{
			long elementId = IdUtil.asVAL(elmt);
			pStmt.setLong(1, elementId);
			try (ResultSet rs = pStmt.executeQuery())
			{
				while (rs.next())
				{
					long domainId = rs.getLong(1);
					long oldDomainId = rs.getLong(2);
					String oldDomain = ImportabilityChecker.modelDomain(importMap, oldDomainId);
					String newDomain = ImportabilityChecker.modelDomain(importMap, domainId);
					errors.add(new BadItem("%s from " + oldDomain + " to " + newDomain, elementId));
				}
			}
		}
	}

	/**
	 * Returns false without writing anything when the parent already exists as a container with a
	 * version. Otherwise it first recurses to the grandparent from FETCH_FOR_ONE_CHANGE_LOG_ENTRY
	 * with no kind, so ancestors are created before the parent, then creates the parent and marks
	 * it affected. If parent P is missing and grandparent G is versioned, the recursive call
	 * returns false and only P is created. The recursion stops at a versioned ancestor or when the
	 * query finds no row.
	 */
	private boolean createParentHierarchy(final Set<Long> affectedElements, final long parentId, final ElementKind parentKind) throws SQLException
	{
		boolean hasElement = false;
		Map<Long, IElement> elementsById = modelAPI.findElementsById(Collections.singleton(parentId), ElementKindUtil.getContainerTypesPO(), false);
		IElement parentElement = elementsById.get(parentId);
		if (parentElement != null)
		{
			if (parentElement.hasVersion())
				return false;
			hasElement = true;
		}
		try (PreparedStatement pStmtFetchForCLE = prepareStatement(ESql4Refactor.FETCH_FOR_ONE_CHANGE_LOG_ENTRY))
		{
			pStmtFetchForCLE.setLong(1, parentId);

			try (ResultSet rs = pStmtFetchForCLE.executeQuery())
			{
				if (rs.next())
				{
					long grandParentId = rs.getLong("parentid");
					createParentHierarchy(affectedElements, grandParentId, null);
				}
			}
		}
		createParent(hasElement, parentId, parentKind);
		affectedElements.add(parentId);
		return true;
	}

	/**
	 * Prepares all five statements up front. An existing element without a version is updated in
	 * place with its id bound to both parameters; otherwise a new element row is added. Then
	 * FIRST_VERSION runs. For an existing element, CHANGE_BRANCH runs only when VERSION_INCREMENT
	 * changed a row. Finally the version rows, version picking and change log entry are created.
	 */
	private void createParent(final boolean hasElement, final long elementId, final ElementKind kind) throws SQLException
	{
		try (PreparedStatement pStmtAddElement = prepareStatement(ESql4Refactor.ADD_ELEMENT))
		{
			try (PreparedStatement pStmtUpdateElement = prepareStatement(ESql4Refactor.UPDATE_ELEMENT))
			{
				try (PreparedStatement pStmtFirstVersion = prepareStatement(ESql4Refactor.FIRST_VERSION))
				{
					try (PreparedStatement pStmtVersionIncrement = prepareStatement(ESql4Refactor.VERSION_INCREMENT))
					{
						try (PreparedStatement pStmtChangeBranch = prepareStatement(ESql4Refactor.CHANGE_BRANCH))
						{
							if (hasElement) // correct element infos
							{
								pStmtUpdateElement.setLong(2, elementId);
								setIdAndExecute(pStmtUpdateElement, 1, elementId);
							}
							else
								//create new one
							{
								setIdAndExecute(pStmtAddElement, 1, elementId);
							}
							setIdAndExecute(pStmtFirstVersion, 1, elementId);
							if (hasElement && 0 < setIdAndExecute(pStmtVersionIncrement, 1, elementId))
							{
								setIdAndExecute(pStmtChangeBranch, 1, elementId);
							}
						}
					}
				}
			}
		}
		final boolean shouldGenerateSignatures = signatureGenerator.shouldGenerateSignatures();

		// A null kind, or a detail kind other than INTERFACE, goes to the import-data path.
		// INTERFACE and all non-detail kinds take the simple path.
		if (kind == null || (ElementKindUtil.DETAIL_KINDS.contains(kind) && ElementKind.INTERFACE != kind))
			createParentFromImportData(elementId, shouldGenerateSignatures);
		else
			createParentSimple(elementId, kind, shouldGenerateSignatures);
		createParentVersioningCLE(elementId);
	}

	/**
	 * Inserts the version row with the known kind in parameter 1 and the id in parameter 2. The
	 * stereotype and description signatures are written only when that insert added a row and
	 * signing is enabled. Interfaces also get a dummy interface row.
	 */
	private void createParentSimple(final long elementId, final ElementKind elementKind, final boolean shouldGenerateSignatures) throws SQLException
	{
		try (PreparedStatement pStmtAddElementVersion = prepareStatement(ESql4Refactor.ADD_ELEMENTVERSION))
		{
			try (PreparedStatement pStmtAddDummyInterface = prepareStatement(ESql4Refactor.ADD_DUMMY_INTERFACE))
			{
				pStmtAddElementVersion.setShort(1, (short) elementKind.getValue());
				if (0 < setIdAndExecute(pStmtAddElementVersion, 2, elementId) && shouldGenerateSignatures)
				{
					createSignature(elementId, "XMELMTVERSION", "stereovalser", "stereovalsha1");
					createSignature(elementId, "XMELMTVERSION", "descrser", "descrsha1");
				}
				if (ElementKind.INTERFACE == elementKind)
				{
					setIdAndExecute(pStmtAddDummyInterface, 1, elementId);
				}
			}
		}
	}

	/**
	 * The version row is inserted with a NULL kind, then the enum, interface, mapping class,
	 * package and test suite inserts are each executed in turn. Each may affect zero rows. A test
	 * suite row gets its meta signature only when the insert added one.
	 */
	private void createParentFromImportData(final long elementId, final boolean shouldGenerateSignatures) throws SQLException
	{
		try (PreparedStatement pStmtAddElementVersion = prepareStatement(ESql4Refactor.ADD_ELEMENTVERSION))
		{
			try (PreparedStatement pStmtAddEnum = prepareStatement(ESql4Refactor.ADD_ENUM))
			{
				try (PreparedStatement pStmtAddInterface = prepareStatement(ESql4Refactor.ADD_INTERFACE))
				{
					try (PreparedStatement pStmtAddMappingClass = prepareStatement(ESql4Refactor.ADD_MAPPINGCLASS))
					{
						try (PreparedStatement pStmtAddPackage = prepareStatement(ESql4Refactor.ADD_PACKAGE))
						{
							try (PreparedStatement pStmtAddTestSuite = prepareStatement(ESql4Refactor.ADD_TEST_SUITE))
							{
								// element kind unknown: create the parent from the import data where possible
								pStmtAddElementVersion.setNull(1, Types.SMALLINT);
								if (0 < setIdAndExecute(pStmtAddElementVersion, 2, elementId) && shouldGenerateSignatures)
								{
									createSignature(elementId, "XMELMTVERSION", "stereovalser", "stereovalsha1");
									createSignature(elementId, "XMELMTVERSION", "descrser", "descrsha1");
								}
								setIdAndExecute(pStmtAddEnum, 1, elementId);
								setIdAndExecute(pStmtAddInterface, 1, elementId);
								setIdAndExecute(pStmtAddMappingClass, 1, elementId);
								setIdAndExecute(pStmtAddPackage, 1, elementId);
								if (setIdAndExecute(pStmtAddTestSuite, 1, elementId) > 0 && shouldGenerateSignatures)
								{
									createSignature(elementId, "XMELMTTESTSUITE", "metaser", "metasha1");
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tries SHIFT_VERSION_PICKED first and adds a version-picked row only when the shift changed
	 * nothing. It then updates the import id map and reads the element's change log data. A
	 * nonzero olddeleted value means no change log entry is written. Serialization IOExceptions
	 * are rethrown as ImportNotPossibleException.
	 */
	private void createParentVersioningCLE(final long elementId) throws SQLException, ImportNotPossibleException
	{
		try (PreparedStatement pStmtShiftVersionPicked = prepareStatement(ESql4Refactor.SHIFT_VERSION_PICKED))
		{
			try (PreparedStatement pStmtAddVersionPicked = prepareStatement(ESql4Refactor.ADD_VERSION_PICKED))
			{
				try (PreparedStatement pStmtUpdateImportIdMap = prepareStatement(ESql4Refactor.UPDATE_IMPORTIDMAP))
				{
					try (PreparedStatement pStmtFetchForCLE = prepareStatement(ESql4Refactor.FETCH_FOR_ONE_CHANGE_LOG_ENTRY))
					{
						if (0 == setIdAndExecute(pStmtShiftVersionPicked, 1, elementId))
						{
							setIdAndExecute(pStmtAddVersionPicked, 1, elementId);
						}
						setIdAndExecute(pStmtUpdateImportIdMap, 1, elementId);

						String sessionId = CallerContext.getSessionIdWithModel();
						// The creation time of the current entity manager serves as the change log
						// timestamp, so every parent created in one transaction gets the same
						// time.
						long txTime = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManagerCreationTime();
						String userAndDomain = authAccess.getCurrentUserFullName();

						pStmtFetchForCLE.setLong(1, elementId);

						try (ResultSet rs = pStmtFetchForCLE.executeQuery())
						{
							rs.next();
							if (rs.getInt("olddeleted") != 0)
							{
								return; // nothing to do
							}
							createParentAddCLE(elementId, sessionId, txTime, userAndDomain, rs);
						}
						catch (IOException e)
						{
							throw new ImportNotPossibleException("Could not create ChangeLogEntries", e);
						}
					}
				}
			}
		}
	}

	/**
	 * Binds eight values: a new change log id, kind "C", element, branch, version, serialized
	 * properties, time and user. The properties come from the fetched row. A domainId of 0 is
	 * treated as no domain when looking up the version picker, and a picker id is stored only when
	 * a picker is found.
	 */
	private void createParentAddCLE(final long elementId, final String sessionId, final long txTime, final String userAndDomain, final ResultSet rs) throws SQLException, IOException
	{
		try (PreparedStatement pStmtAddCLE = prepareStatement(ESql4Refactor.ADD_CHANGE_LOG_ENTRY))
		{
			final long nextId = IdGeneratorUtil.generateNextId(sessionId, XmChangeLogEntryPO.class);
			pStmtAddCLE.setLong(1, nextId);
			pStmtAddCLE.setString(2, "C");
			pStmtAddCLE.setLong(3, elementId);
			pStmtAddCLE.setInt(4, rs.getInt("branchid"));
			pStmtAddCLE.setInt(5, rs.getInt("versionid"));
			final ChangeLogEntrySO prop = GenFactoryImpl.eINSTANCE.createChangeLogEntrySO();
			prop.setParentElementId(IdUtil.asXML(rs.getLong("parentid")));
			prop.setElementUUID(rs.getString("uuid"));
			prop.setElementKind(ElementKind.get(rs.getInt("elementkind")));
			prop.setOriginalName(rs.getString("thename"));
			final long domainId = rs.getLong("domainId");
			final Long domainIdPO = domainId == 0 ? null : domainId;
			VersionPicker versionPicker = CallerContext.getVersionPickerForDomain(domainIdPO);
			if (versionPicker != null)
				prop.setVersionPickerId(IdUtil.asXML(versionPicker.getId()));
			final String propertiesSerialized = new SOConverter().doSerializeSO(prop);
			pStmtAddCLE.setString(6, propertiesSerialized);
			pStmtAddCLE.setLong(7, txTime);
			pStmtAddCLE.setString(8, userAndDomain);
			pStmtAddCLE.executeUpdate();
			TemporaryTables.publishTemporaryTableData(conn.getStatement());
			ExamLogger.syslogDebug(SyslogCode.EDIT_ELEMENT, "%s on %d by %s", XmChangeKind.CREATE.getName(), elementId, userAndDomain);
		}
	}

	/**
	 * Reads the content column of the version matched through XMIMPORTIDMAP, signs it as UTF-8 and
	 * writes the signature to the signature column of the same branch and version. The table and
	 * column names and the numeric id are formatted into the SQL text. Only the first row is used.
	 * A missing row, or a security or SQL failure, is only logged at debug level and never thrown.
	 */
	private void createSignature(final long elementId, final String tableName, final String contentColumnName, final String signatureColumnName)
	{
		final String selectSql = String.format("select %s,t.branchid,t.versionid from %s t join XMIMPORTIDMAP m on t.elementid=m.idmapped where t.elementid=%d and t.branchid=m.branchid and t.versionid=m.versionid", contentColumnName, tableName, elementId);
		final String updateSql = String.format("update %s set %s=? where elementid=%d and branchid=? and versionid=?", tableName, signatureColumnName, elementId);
		try (PreparedStatement pSelectStmt = conn.prepareStatement(selectSql))
		{
			try (PreparedStatement pUpdateStmt = conn.prepareStatement(updateSql))
			{
				try (ResultSet rs = pSelectStmt.executeQuery())
				{
					if (!rs.next())
					{
						LOGGER.debug(ImportLogCode.DBG, "New parent created by refactor not found! Cannot create Signature.");
						return;
					}
					final ExamSignature signature = signatureGenerator.generateSignature(rs.getString(contentColumnName), StandardCharsets.UTF_8);
					final String sha1 = signature.getSignature();
					pUpdateStmt.setString(1, sha1);
					pUpdateStmt.setLong(2, rs.getLong("branchid"));
					pUpdateStmt.setLong(3, rs.getLong("versionid"));
					pUpdateStmt.executeUpdate();
				}
			}
		}
		catch (GeneralSecurityException | SQLException e)
		{
			LOGGER.debug(ImportLogCode.DBG, "Could not create Signature!", e);
		}
	}

	/**
	 * Returns the update count, which callers use to decide follow-up steps. Temporary table data
	 * is published after every single execution.
	 */
	private int setIdAndExecute(final PreparedStatement pStmt, final int sqlParameterIndex, final long elementId) throws SQLException
	{
		pStmt.setLong(sqlParameterIndex, elementId);
		final int result = pStmt.executeUpdate();
		TemporaryTables.publishTemporaryTableData(conn.getStatement());
		return result;
	}

	/**
	 * Reads the new names from thename and sends one rename call per element, each with a fresh
	 * SaveContext and a one-entry id-to-name map.
	 */
	private void doRename(final Set<Long> affectedElements) throws SQLException
	{
		IDbSqlLogging sqlLogging = ESql4Refactor.FIND_RENAMED_ELEMENTS;
		nextTask(1, sqlLogging.logText());

		List<Pair<String, String>> toRename = CollectionUtil.newList(0);
		try (ResultSet rs = conn.getStatement().executeQuery(sqlLogging.get(dbKind)))
		{
			while (rs.next())
			{
				String strElementid = IdUtil.asXML(rs.getLong("elementid"));
				toRename.add(new Pair<>(strElementid, rs.getString("thename")));
			}
			LOGGER.debug(ImportLogCode.DBG, sqlLogging.logText() + ": " + toRename.toString());
		}
		String sessionId = CallerContext.getSessionIdWithModel();
		for (Pair<String, String> d : toRename)
		{
			Map<String, String> idsToName = Collections.singletonMap(d.getT1(), d.getT2());
			SaveContext ctx = rApi.rename(sessionId, new SaveContext(), idsToName);
			collectAffectedElementsAndSaveOnImport(affectedElements, ctx);
		}
	}

	/**
	 * Looks up the target branch of each PO id with FETCH_BRANCHID, reading one row per id. It
	 * then finds the soft locks on those id/branch pairs, builds full-name fetchers for the locked
	 * ids, and hands all of it to filterSoftLocks with the message "no softlock allowed" and 0.
	 */
	private void checkSoftLock(final Collection<Long> poIds) throws SQLException
	{
		Collection<IdObjBranch> branchIds = CollectionUtil.newList(0);
		try (PreparedStatement pStmt = prepareStatement(ESql4Refactor.FETCH_BRANCHID))
		{
			for (Long poId : poIds)
			{

				pStmt.setLong(1, poId);
				try (ResultSet rs = pStmt.executeQuery())
				{
					rs.next();
					branchIds.add(new IdObjBranch(poId, rs.getInt("targetbranchid")));
				}
			}
		}
		final Map<Long, XmSoftLockPO> softLocks = authAccess.findSoftLock(branchIds);
		Map<Long, IFullNameFetcher> fnFetchers = FullNameModelAPIFetcher.createFullNameFetchers(modelAPI, softLocks.keySet());
		authAccess.filterSoftLocks(softLocks, "no softlock allowed", 0, fnFetchers);
	}

}
