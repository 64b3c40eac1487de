/*
 * Validates staged model-import data against the database before an import is applied, and throws
 * an import-not-possible exception that lists the offending ids. checkRightsAndImportability is
 * the entry point. It first reads every involved element into a map of ElementInfo keyed by
 * element id, and gathers the parent ids that need a write-rights check and any domain errors. It
 * then runs a fixed chain of SQL checks and in-memory checks over that map and over relation maps
 * built from further queries. The checks share one error list. Each check either leaves that list
 * empty or throws, so every later check starts from an empty list.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql3Importability;
import de.vw.exam.server.bo.modelling.modelimporter.util.BadItem;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportMap;
import de.vw.exam.server.bo.modelling.modelimporter.util.RelationsHelper;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;
import de.vw.exam.shared.ws1.basetypes.devel.RelationEndpointUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.annotation.Checks;

/**
 * Check correctness of imported model.
 */
public class ImportabilityChecker extends DBWorker {
	/**
	 * Holds one row of the element query. The in-memory checks look elements up here by id. Most
	 * checks act only on rows whose isUsed is positive; the other rows serve as parents or
	 * relation ends.
	 */
	private static class ElementInfo {
		/**
		 * Compared with element ids to walk the containment chain in analyzeParentHierarchy, and
		 * looked up in checkParentKind to find the parent's kind.
		 */
		long parentId;
		/** may be invalid. */
		long elementId;
		long importId;
		/**
		 * Raw kind code, resolved through ElementKind.get. A null result there is reported by
		 * checkElementKind.
		 */
		short elementKind;
		/**
		 * > 0: moving into domain, =0:element does not exist, < 0: already exists and not
		 * changed
		 */
		byte isUsed;
		/**
		 * First character of the action column, or '0' when that column is empty. It is compared
		 * with character literals in loadElementInfo and checkParentKind.
		 */
		byte action;

		ElementInfo() {
			// nothing
		}

		/**
		 * Used for log output. The sign of isUsed picks one of three labels, and action is cast
		 * back to a char for display.
		 */
		@Override
		public String toString() {
			return "EI(I" + elementId + "(" + importId
					+ (isUsed > 0 ? ") use" : (isUsed < 0 ? ") identisch" : ") skip")) + "="
					+ (char) action + ",type " + elementKind + ", in " + parentId + ")";
		}
	}

	protected static final ExamLogger LOGGER = ExamLogger
			.getLogger(ImportabilityChecker.class);

	/**
	 * @param conn
	 *            the database connection to use.
	 * @param monitor
	 *            to run in background and indicate to user
	 * @param dbKind
	 *            the DB kind. Must not be <code>null</code>.
	 */
	public ImportabilityChecker(final ConnectionWrapper conn,
			final IJobProgressMonitor monitor,
			final DatabaseKind dbKind) {
		// Hands the class logger and the import debug log code to DBWorker, which supplies the
		// connection, monitor and database kind used by every query here.
		super(monitor, conn, dbKind, LOGGER, ImportLogCode.DBG);

	}

	/**
	 * Check if import executing seems to be okay.
	 * 
	 * @param modelAPI IModelAPI
	 * @param newIds to check rights
	 * @param mayDelete whether the file contains deletions
	 * @param embeddedRelationsFoundPerColumn to check Relation Consistency
	 * @param importMap to access import data
	 * @param elementIdsNotToLoadElementInfoFor ids whose parents need no rights check
	 * @param elementIdsToIgnore ids to skip while loading elements
	 * @throws SQLException
	 *             something unexpected (as ONLY unexpected (!!) must be sub-stacked here.
	 */
	public void checkRightsAndImportability(final IModelAPI modelAPI, final List<Long> newIds,
			final boolean mayDelete,
			final EnumMap<Col, Map<Long, long[]>> embeddedRelationsFoundPerColumn,
			final ImportMap importMap, Set<Long> elementIdsNotToLoadElementInfoFor, Set<Long> elementIdsToIgnore)
			throws SQLException {
		nextTask(1, "Checking Rights");

		// Shared by all checks after loading. Since each check throws as soon as the list has
		// entries, every exception lists only that check's findings.
		List<BadItem> errors = new ArrayList<>();
		List<BadItem> domainWriteErrors = new ArrayList<>();

		// Filled by loadElements, then reduced and checked by checkRights; it must be filled
		// before checkRights runs.
		Set<Long> allparentIdsToCheckRightsFor = new HashSet<>();
		// Fills the caller's errors list as the domain-move list. loadElements throws while either
		// domain list is non-empty, so errors is empty again when later checks start.
		// domainWriteErrors only collects unwritable-domain items.
		Map<Long, ElementInfo> elements = loadElements(errors, domainWriteErrors,
				allparentIdsToCheckRightsFor, elementIdsNotToLoadElementInfoFor, elementIdsToIgnore, importMap);
		// The set is changed in place: newIds are removed before the writability check.
		checkRights(modelAPI, newIds, allparentIdsToCheckRightsFor);

		// The checks run in a fixed order and the first one that finds problems ends the method.
		// For example, a missing version row is reported even when the parent chain also has a
		// cycle.
		checkMissingVersionOrDetailRows(errors);
		checkElementKind(elements, errors);

		// This check only collects findings; the throw below turns them into an exception. Later
		// checks can therefore rely on parent chains that have no cycles through imported
		// elements.
		analyzeParentHierarchy(elements, errors);
		if (!errors.isEmpty())
			throw createImportNotPossibleException("Found cycles in parents", errors);

		checkDomainChanged(errors);

		checkParentKind(elements, errors);
		// Loads imported and existing relations, then checks endpoint kinds, cycles and agreement
		// with the embedded relation columns, in that order.
		checkRelations(embeddedRelationsFoundPerColumn, elements, errors);
		checkSynchronous(errors);
		// Only this last step depends on mayDelete; when it is false nothing more runs after
		// checkSynchronous.
		checkForMayDelete(mayDelete, errors);
	}

    /**
     * Load infos about all involved elements and analyze them.
     * @param domainMoveErrors output
     * @param domainWriteErrors output
     * @param allparentIdsToCheckRightsFor out parm
     * @param elementIdsNotToLoadElementInfoFor to-be-deleted link/port
     * @param elementIdsToIgnore in-param, may not be null
     * @param importMap to access import data
     * @return map elementInfos filled
     * @throws SQLException something unexpected
     */
    private Map<Long, ElementInfo> loadElements(final List<BadItem> domainMoveErrors,
            final List<BadItem> domainWriteErrors, Set<Long> allparentIdsToCheckRightsFor, Set<Long> elementIdsNotToLoadElementInfoFor, Set<Long> elementIdsToIgnore, ImportMap importMap) throws SQLException {
        Map<Long, ElementInfo> elements;
        nextTask(1, ESql3Importability.FETCH_ELEMENTS_AND_PARENTS.logText());
        // The result set is closed before any exception below is raised, because both throws come
        // after the try block.
        try (ResultSet rs = executeQuery(ESql3Importability.FETCH_ELEMENTS_AND_PARENTS)) {
            elements = loadElementInfo(rs, allparentIdsToCheckRightsFor, elementIdsNotToLoadElementInfoFor, elementIdsToIgnore, importMap, domainMoveErrors, domainWriteErrors);
        }
        // Write errors are thrown before move errors, so when both occur only the
        // unwritable-domain items are reported.
        if (!domainWriteErrors.isEmpty())
        	throw createImportNotPossibleException("ModelDomain not writeable", domainWriteErrors);
        if (!domainMoveErrors.isEmpty())
			throw createImportNotPossibleException("Cannot switch ModelDomain",
					domainMoveErrors);
        return elements;
    }

    /** provoke exception for wrong parents&nodes&links. */
    private static void checkRights(IModelAPI modelAPI, final List<Long> newIds, Set<Long> allparentIdsToCheckRightsFor) {
        // A fresh ParentHierarchy is attached to the session's AuthAccess. modelAPI fills it for
        // the remaining parent ids just before the writability check runs over the same ids.
        AuthAccess authAccess = new AuthAccess(CallerContext.getSessionIdWithModel(), new ParentHierarchy(), null);
        allparentIdsToCheckRightsFor.removeAll(newIds);   // new stuff will get Rights automatically
        modelAPI.addParentHierarchy(allparentIdsToCheckRightsFor, authAccess.getParentHierarchy());
        authAccess.checkWritable(allparentIdsToCheckRightsFor);
    }

    /**
     * Relation maps go from relation kind to from-id to an array of to-ids. The imported map feeds
     * all three checks, while the existing map is used only for cycle detection.
     */
    private void checkRelations(final EnumMap<Col, Map<Long, long[]>> embeddedRelationsFoundPerColumn, final Map<Long, ElementInfo> elements,
            final List<BadItem> errors) throws SQLException {
        EnumMap<RelationKind, Map<Long, long[]>> allImportedRelations = new EnumMap<>(
                RelationKind.class);
        EnumMap<RelationKind, Map<Long, long[]>> oldExistingRelations = new EnumMap<>(
                RelationKind.class);
        nextTask(1, ESql3Importability.FETCH_RELATIONS_NEW_USED.logText());
        try (ResultSet rs = executeQuery(ESql3Importability.FETCH_RELATIONS_NEW_USED)) {
            // Unknown kind codes in imported relations go into errors. checkRelationValidByTypes
            // throws on any entry, so they are reported together with endpoint errors.
            loadRelations(rs, allImportedRelations, errors);
        }
        checkRelationValidByTypes(elements, allImportedRelations, errors);

        nextTask(1, ESql3Importability.FETCH_RELATIONS_OLD_RELEVANT.logText());
        try (ResultSet rs = executeQuery(ESql3Importability.FETCH_RELATIONS_OLD_RELEVANT)) {
            // With a null list, existing relations with an unknown kind code are skipped silently.
            loadRelations(rs, oldExistingRelations, null); // Bei existierenden sind keine
            // Fehler moeglich
        }
        // Cycle search follows the union of imported and existing edges, so a cycle closed by one
        // old relation is still found.
        checkRelationCycles(elements, allImportedRelations, oldExistingRelations,
                errors);
        // Only imported relations are compared with the embedded relation columns; existing ones
        // take no part.
        checkImplementationRelationConsistency(elements, allImportedRelations, embeddedRelationsFoundPerColumn, errors);
    }

    private void checkForMayDelete(final boolean mayDelete, final List<BadItem> errors) throws SQLException {
        if (mayDelete) {
            // Reports progress through monitor.beginTask directly instead of nextTask.
            monitor.beginTask("'dirty core' check...");
            try (ResultSet rs = conn.getStatement().executeQuery(
                    ESql3Importability.DIRTY_CORE.get(dbKind))) {
                while (rs.next()) {
                    // The first column of each DIRTY_CORE row is taken as the element id to
                    // report.
                    errors.add(new BadItem("%s", rs.getLong(1)));
                }
            }
            if (!errors.isEmpty()) {
				String msg = "Some Elements cannot be deleted by Import because"
						+ " they are referenced by the Import. Move them away to fix that.";
				throw createImportNotPossibleException(msg, errors);
            }
        }
    }

    private void checkElementKind(Map<Long, ElementInfo> elements,
            final List<BadItem> errors) {
        // Covers every loaded element, including rows with isUsed of zero or below, so later
        // ElementKind lookups for loaded elements resolve.
        for (ElementInfo elem : elements.values()) {
            ElementKind elemKind = ElementKind.get(elem.elementKind);
            if (elemKind == null) {
				errors.add(new BadItem("%s is a " + elem.elementKind, elem.elementId));
			}
        }
        if (!errors.isEmpty())
			throw createImportNotPossibleException("ElementKind", errors);
    }

    /**
     * 
     * @param elements
     * @param allNewRelations
     * @param allOldRelations
     * @param errors
     */
    private void checkRelationCycles(Map<Long, ElementInfo> elements,
            EnumMap<RelationKind, Map<Long, long[]>> allNewRelations,
            EnumMap<RelationKind, Map<Long, long[]>> allOldRelations,
            List<BadItem> errors) {
        // One set is reused for every start element and kind, and is cleared before each search.
        HashSet<Long> visited = new HashSet<>(30);
        for (Map.Entry<Long, ElementInfo> entry : elements.entrySet()) {
            ElementInfo elem = entry.getValue();
            // Searches start only at elements read from the import; existing elements are reached
            // only as intermediate nodes.
            if (elem.isUsed <= 0) {
				continue;
			}
            for (RelationKind kind : RelationsHelper.getNotCycleableRelations()) {
                Map<Long, long[]> newRelations = allNewRelations.get(kind);
                Map<Long, long[]> oldRelations = allOldRelations.get(kind);
                if (newRelations == null && oldRelations == null) {
					continue;
				}
                Long elementId = entry.getKey();
                visited.clear();
                // Example: imported A→B and existing B→A. Starting at A, the new edge leads to B.
                // From B there is no new edge, but the old edge B→A returns to A, so a cycle is
                // reported for A.
                if (recurseRelationCycles(elementId, elementId, newRelations,
                        oldRelations, visited)) {
                    // One item is added per element and kind, so a cycle through three imported
                    // elements yields three items.
                    errors.add(new BadItem("Cycle of " + kind + " includes %s",
                            elementId));
                }
            }
        }
        if (!errors.isEmpty()) {
			throw createImportNotPossibleException("Found relation cycles", errors);
		}
    }

    /** visited does not contain fromId */
    private static boolean recurseRelationCycles(Long elementId, Long fromId,
            Map<Long, long[]> newRelations, Map<Long, long[]> oldRelations, Set<Long> visited) {
        // Follows imported edges first, then existing ones. Either map can be null when the kind
        // occurs on only one side.
        long[] toList = newRelations != null ? newRelations.get(fromId) : null;
        if (recurseRelationCycles(elementId, newRelations, oldRelations, visited, toList)) {
            return true;
        }
        toList = oldRelations != null ? oldRelations.get(fromId) : null;
        return recurseRelationCycles(elementId, newRelations, oldRelations, visited, toList);
    }

    private static boolean recurseRelationCycles(Long elementId, Map<Long, long[]> newRelations,
            Map<Long, long[]> oldRelations, Set<Long> visited, long[] toList) {
        if (toList == null || toList.length == 0) {
            return false;
        }
        for (long to : toList) {
            Long toId = to;
            // A path has come back to the start element, which closes a cycle through it.
            if (elementId.equals(toId)) {
                return true;
            }

            // visited.add is false for ids already explored in this search. That stops recursion
            // on loops that do not contain the start element and bounds the work by the number of
            // distinct ids.
            if (visited.add(toId)
                    && recurseRelationCycles(elementId, toId, newRelations,
                            oldRelations, visited))
                return true;
        }
        return false;
    }

    /**
     *
     * @param elements
     * @param allRelations
     * @param errors
     */
    private void checkRelationValidByTypes(Map<Long, ElementInfo> elements,
            EnumMap<RelationKind, Map<Long, long[]>> allRelations,
            final List<BadItem> errors) {
        for (Map.Entry<RelationKind, Map<Long, long[]>> entry1 : allRelations
                .entrySet()) {
            RelationKind relationKind = entry1.getKey();
            // CONTENT relations are not checked against endpoint kinds.
            if (relationKind == RelationKind.CONTENT) {
				continue;
			}
            Map<Long, long[]> map = entry1.getValue();
            for (Map.Entry<Long, long[]> entry2 : map.entrySet()) {
                Long fromId = entry2.getKey();
                for (long toId : entry2.getValue()) {
                    checkRelation(fromId, toId, relationKind, elements, errors);
                }
            }
        }

        if (!errors.isEmpty())
			throw createImportNotPossibleException("Found wrong relation", errors);
    }

    private static void checkRelation(Long fromId, Long toId,
            RelationKind relationKind,
            Map<Long, ElementInfo> elements,
            final List<BadItem> errors) {
        ElementInfo from = elements.get(fromId);
        // The from-id must be one of the loaded elements, or Checks.requireNonNull fails. A
        // missing to-id, by contrast, is only reported as an item.
        ElementKind fromKind = ElementKind.get(Checks.requireNonNull(from).elementKind);

        ElementInfo to = elements.get(toId);
        if (to == null) {
            errors.add(new BadItem("missing 'to': " + relationKind
                    + " from %s to %s", fromId, toId));
            return;
        }
        ElementKind toKind = ElementKind.get(to.elementKind);

        // RelationEndpointUtil.isAllowedButProblem decides from the relation kind and both element
        // kinds; a false result is reported as illegal.
        if (!RelationEndpointUtil.isAllowedButProblem(relationKind, fromKind, toKind)) {
            String msg = "illegal: " + relationKind + " from %s to %s"
                    + " between " + fromKind + " and " + toKind;
            errors.add(new BadItem(msg, fromId, toId));
        }
    }

    private static void loadRelations(final ResultSet rs,
            EnumMap<RelationKind, Map<Long, long[]>> allRelations,
            final List<BadItem> errors) throws SQLException {
        // Each row holds from-id, to-id and relation kind code, in columns 1 to 3.
        while (rs.next()) {
            Long fromId = rs.getLong(1);
            long toId = rs.getLong(2);
            int relKind = rs.getInt(3);
            RelationKind relationKind = RelationKind.get(relKind);
            if (relationKind == null) {
                if (errors != null) {
					errors.add(new BadItem("invalid 'kind' " + relKind
						+ " from %s to %s", fromId, toId));
				}
                continue;
            }
            Map<Long, long[]> map = CollectionUtil.getMap(allRelations,
					relationKind, 0);
            // The to-id array grows by one per row. For example, rows (7,10) and (7,11) of the
            // same kind give 7 → [10, 11]. Duplicate rows are kept as duplicate entries.
            long[] array = map.get(fromId);
            if (array == null) {
                array = new long[1];
            } else {
                array = Arrays.copyOf(array, array.length + 1);
            }
            array[array.length - 1] = toId;
            map.put(fromId, array);
        }
    }

    /**
     * Element query columns: 1 import id, 2 parent, 3 element id, 4 isUsed, 5 new domain, 6 old
     * domain, 7 ismoveold, 8 action, 9 kind. Row fields are read before the ignore test, so
     * skipped rows still consume all their columns.
     */
    private static Map<Long, ElementInfo> loadElementInfo(final ResultSet rs,
            Set<Long> allparentIdsToCheckRightsFor, Set<Long> elementIdsNotToLoadElementInfoFor, final Set<Long> elementIdsToIgnore,
            ImportMap importMap, List<BadItem> domainMoveErrors, List<BadItem> domainWriteErrors) throws SQLException {
        ElementInfo info;
        Map<Long, ElementInfo> elements = new HashMap<>();
        while (rs.next()) {
            info = new ElementInfo();
            info.importId = rs.getLong(1);
            info.parentId = rs.getLong(2);
            info.elementId = rs.getLong(3);
            info.isUsed = (byte) rs.getInt(4);
            long domainId = rs.getLong(5);
            long oldDomainId = rs.getLong(6);
            long ismoveold = rs.getLong(7);
            String action = rs.getString(8);
            // A non-empty action string contributes only its first character; an empty one becomes
            // '0'.
            info.action = (byte) (action.length() > 0 ? action.charAt(0) : '0');
            info.elementKind = (short) rs.getInt(9);
            Long elementId = info.elementId;

            // Ignored ids never enter the map, so no later check can see them as elements, parents
            // or relation ends.
            if (elementIdsToIgnore.contains(elementId)) {
            	continue;
            }
            // Rows with isUsed of zero or below are still stored, so they can act as parents and
            // relation targets in the checks.
            elements.put(elementId, info);

            if (info.isUsed <= 0) {
                continue;   // wasn't read from import
            }

            // Items are collected for the caller, which throws them as an unwritable domain before
            // any other check.
            if ('X' == info.action) {
				String msg = "%s in " + modelDomain(importMap, domainId);
				domainWriteErrors.add(new BadItem(msg, elementId));
			}
            
            // Example: old domain 3, new domain 5, action 'F' gives a move error. Old domain 0,
            // new domain 5, action 'F' does not, because leaving domain 0 is allowed only for 'F'.
            if (    domainId != oldDomainId &&
                    'E' != info.action &&  // deleted in new place, global rule exists
                    'L' != info.action &&
                    (oldDomainId != 0L || 'F' != info.action)) {
                String oldDomain = modelDomain(importMap, oldDomainId);
                String newDomain = modelDomain(importMap, domainId);
                domainMoveErrors.add(new BadItem("%s from " + oldDomain + " to " + newDomain, info.elementId));
            }

            // Both the current parent and the ismoveold id, when not null ids, are collected for
            // the rights check.
            if (!IdUtil.isNull(info.parentId)) {
				allparentIdsToCheckRightsFor.add(info.parentId);
			}
            if (!IdUtil.isNull(ismoveold)) {
            	allparentIdsToCheckRightsFor.add(ismoveold);
            }
        } // loop rows

        // links and ports will be deleted and thus do not need Writing Rights for their parent:
        for (Iterator<Long> it = allparentIdsToCheckRightsFor.iterator(); it.hasNext(); ) {
        	Long id = it.next();
        	// Only parents that are themselves loaded can be dropped. Parents missing from the map
        	// stay in the set and are checked for write rights.
        	info = elements.get(id);
        	if (info == null) {
				continue;   // erneut rausgenommen oder existiert eh noch nicht
			}
        	// no rights check for these actions
        	if (info.action == 'E' || info.action == 'F' || info.action == /* = move old */ 'L') {
        		it.remove();
        	}
        	// links/ports will be deleted -> no StructureObj needed for that, but to compute refs
        	else if (elementIdsNotToLoadElementInfoFor.contains(id))
				it.remove();
        }
        return elements;
    }

    /**
     * Formats a domain for error messages. Example: 0 gives "unversioned". A known domain gives
     * its name followed by the id in parentheses, and an unknown name gives the id in parentheses
     * only.
     */
    public static String modelDomain(ImportMap importMap, long domainId) {
        if (domainId == 0L) {
            return "unversioned";
        }
        String id = IdUtil.asXML(domainId);
        String name = importMap.getModelDomainName(domainId);
        if (name != null) {
            return name + "(" + id + ")";
        }
        return "(" + id + ")";
    }

    /**
     * For each imported element, walks up the parentId chain through loaded elements. An error is
     * recorded when the chain returns to the element itself. The walk stops without an error when
     * it reaches an ancestor already seen, or a parent that is not loaded.
     */
    private void analyzeParentHierarchy(Map<Long, ElementInfo> elements,
            final List<BadItem> errors) {
        nextTask(1, "Check parent hierarchy");
        // Holds ids proven to lie on chains that end outside the map. Elements in it are skipped,
        // which avoids walking shared ancestries again.
        Set<Long> clean = new HashSet<>(elements.size());
        Set<Long> parents = new HashSet<>();
        for (Map.Entry<Long, ElementInfo> entry : elements.entrySet()) {
            ElementInfo elem = entry.getValue();
            if (elem.isUsed <= 0) {
                continue;
            }
            if ( ! clean.contains(entry.getKey())) {
                parents.clear();
                ElementInfo info = elem;
                while (true) {
                    // On the first pass info is the element itself, so an element that is its own
                    // parent is reported right away.
                    if (elem.elementId == info.parentId) {
                        errors.add(new BadItem("%s", elem.elementId));
                    } else {
                        Long parent = info.parentId;
                        // A false result means the chain has reached an ancestor already seen.
                        // That loop does not include the start element and is reported when one of
                        // its imported members is walked.
                        if (parents.add(parent)) {
                            info = elements.get(parent);
                            if (info != null) {
                                continue;
                            }
                        }
                    }
                    // Example: A under B, B under C, and C not loaded. Walking from A collects {B,
                    // C}, reaches a null info and marks both clean, so B is skipped later.
                    if (info == null) { // null free of cycles
                        clean.addAll(parents);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Compares each imported element's kind with the container kinds allowed by
     * ElementKindUtil.getDirectContainerTypesPO for the kind of its loaded parent.
     */
    private void checkParentKind(Map<Long, ElementInfo> elements,
            final List<BadItem> errors) {
        nextTask(1, "Check parent type");
        for (ElementInfo elem : elements.values()) {
            if (elem.isUsed <= 0 || elem.action == 'L') {
                continue;   // don't need Parent
            }

            ElementKind elmtKind = ElementKind.get(elem.elementKind);
            Set<ElementKind> parentKinds = ElementKindUtil
                    .getDirectContainerTypesPO(elmtKind);
            ElementInfo parent = elements.get(elem.parentId);
            // A parent that is not loaded counts as PACKAGE, so such an element passes only if
            // PACKAGE is one of its allowed containers.
            ElementKind parentKind = parent == null ? ElementKind.PACKAGE
                    : ElementKind.get(parent.elementKind);
            // A null set of allowed containers, as for an unknown kind, is reported as a wrong
            // parent.
            if (parentKinds != null && parentKinds.contains(parentKind)) {
                continue;
            } else {
                // When a kind code has no ElementKind, the message falls back to the raw number,
                // or to "null" when the parent is not loaded.
                String elmtKindName = elmtKind != null ? elmtKind.getName()
						: String.valueOf(elem.elementKind);
                String parentKindName = parentKind != null ? parentKind.getName()
						: parent != null ? String.valueOf(parent.elementKind) : "null";
                errors.add(new BadItem(elmtKindName + " %s under " + parentKindName,
                        elem.elementId));
            }
        }
        if (!errors.isEmpty())
			throw createImportNotPossibleException("Found wrong parent", errors);
    }

    /**
     * Runs every query from getSynchronousChecks, where each returned row names a violating
     * element id in column 1. It then runs the literal-value check.
     */
    private void checkSynchronous(final List<BadItem> errors) throws SQLException {
        for (IDbSqlLogging query : ESql3Importability.getSynchronousChecks()) {
            nextTask(1, "Checking violations: " + query.logText());
            try (ResultSet rs = conn.getStatement().executeQuery(query.get(dbKind))) {
                while (rs.next()) {
                    errors.add(new BadItem("%s", rs.getLong(1)));
                }
            }
            // Throws after the first query that returns rows, so later queries, including the
            // literal check, do not run.
            if ( ! errors.isEmpty())
				throw createImportNotPossibleException(query.logText(), errors);
        }

        ESql3Importability query = ESql3Importability.FETCH_LITERAL_VALUES;
        nextTask(1, "Checking violations: " + query.logText());
        try (ResultSet rs = conn.getStatement().executeQuery(query.get(dbKind))) {
            checkLiteralValues(rs, errors);
        }
        if (!errors.isEmpty())
			throw createImportNotPossibleException(query.logText(), errors);
    }

    /**
     * The query returns version-row/detail-row pairs in which one side may be missing;
     * checkMissingElementRows turns them into items.
     */
    private void checkMissingVersionOrDetailRows(final List<BadItem> errors) throws SQLException {
        ESql3Importability query = ESql3Importability.MISSING_VERSION_OR_DETAIL_ROWS;
        nextTask(1, "Checking violations: " + query.logText());
        try (ResultSet rs = conn.getStatement().executeQuery(query.get(dbKind))) {
            checkMissingElementRows(rs, errors);
        }
        if (!errors.isEmpty())
			throw createImportNotPossibleException(query.logText(), errors);
    }

    /**
     * Reads columns val and elementid. Null or empty values pass. A value longer than two
     * characters that starts with 0x must parse as a hexadecimal long, and any other value as a
     * decimal int. Example: "0x1F" and "-5" pass, while "0x", "12a" and "3000000000" are reported.
     */
    private static void checkLiteralValues(final ResultSet rs, final List<BadItem> errors)
            throws SQLException {
        while (rs.next()) {
            String val = rs.getString("val");   // nullable
            if (val == null || val.isEmpty()) {
                continue;
            }
            try {
                if (val.length() > 2 && val.startsWith("0x")) {
                    Long.parseLong(val.substring(2), 16);
                } else {
					Integer.parseInt(val);
				}
            } catch (NumberFormatException ex) {
                ex.getClass(); // clear
                errors.add(new BadItem("%s", rs.getLong("elementid")));
            }
        }
    }

    /**
     * JDBC getLong returns 0 for SQL NULL, so 0 marks the missing side, and column 3 names the
     * detail kind. Rows with both ids set pass. If both are 0, the first branch reports the pair
     * with id 0.
     */
    private static void checkMissingElementRows(final ResultSet rs, final List<BadItem> errors)
            throws SQLException {
        while (rs.next()) {
            long versionId = rs.getLong(1);
            long detailId = rs.getLong(2);
            if (versionId == 0L) {
                errors.add(new BadItem("%s " + rs.getString(3) + "-Detail without Version", detailId));
            } else if (detailId == 0L) {
            	errors.add(new BadItem("%s Version without " + rs.getString(3) + "-Detail", versionId));
            }
        }
    }

    /**
     * Checks each imported element's version-embedded relation columns. Its detail-embedded
     * relation columns are checked too when its kind has an entry in EMBEDDED_DETAIL_RELATIONS.
     */
    private void checkImplementationRelationConsistency(Map<Long, ElementInfo> elements, EnumMap<RelationKind, Map<Long, long[]>> allImportedRelations,
    		EnumMap<Col, Map<Long, long[]>> embeddedRelationsFoundPerColumn, List<BadItem> errors
    		) {
    //@formatter:off
    /* 1. Check: Kommen in ModelInfo keine (wesentlichen(!)) (zumindest andere) Relationen als in den Importierten vor? 
     *    Nein. Ansonsten sind Relationen in der DB, die nicht durch die Importdaten abgedeckt werden. Das ist nicht gewollt.
     *    Die wesentlichen Relationsdaten stehen quasi in beiden Bereichen (Bereich darunter und den importierten Daten) redundant vor. 
     *    Deswegen muessen diese Daten vorhanden und identisch sein.
     * 
     * 2. Check: Sind die wesentlichen Daten aus den ImportDaten auch in den ModelInfo-Spalten vorhanden?
     * */
    //@formatter:on
        for (Map.Entry<Long, ElementInfo> elementEntry : elements.entrySet()) {
            ElementInfo elemInfo = elementEntry.getValue();
            if (elemInfo.isUsed <= 0) {
                continue;
            }
            Long elementId = elementEntry.getKey();
            ElementKind elementKind = ElementKind.get(elemInfo.elementKind);
            // The version columns are checked for every imported element; the detail columns below
            // only when RelationsHelper has a mapping for the element's kind.
            checkImplementationRelationConsistency(elementId,
                    RelationsHelper.EMBEDDED_VERSION_RELATIONS, allImportedRelations,
                    embeddedRelationsFoundPerColumn, errors);
			Map<Col, EnumSet<RelationKind>> detailMap = RelationsHelper.EMBEDDED_DETAIL_RELATIONS
					.get(elementKind);
            if (detailMap != null) {
                checkImplementationRelationConsistency(elementId, detailMap, allImportedRelations, embeddedRelationsFoundPerColumn, errors);
            }
        }
        if (!errors.isEmpty()) {
			throw createImportNotPossibleException("Wrong Relations", errors);
		}
    }

    /**
     * First direction: every id embedded in a column must appear among the imported relations of
     * any kind allowed for that column, otherwise "only in" is reported. Second direction: for
     * kinds in STRICT_NON_ESSENTIAL_RELATIONS, every imported target must appear in the embedded
     * ids gathered for that kind.
     */
    private static void checkImplementationRelationConsistency(Long elementId,
    		Map<Col, EnumSet<RelationKind>> possibleRelationsPerColumns,
    		EnumMap<RelationKind, Map<Long, long[]>> allImportedRelations, EnumMap<Col, Map<Long, long[]>> embeddedRelationsFoundPerColumn,
    		List<BadItem> errors) {

        EnumMap<RelationKind, Set<Long>> embeddedRelationsOfElement = new EnumMap<>(RelationKind.class);
        for (Map.Entry<Col, EnumSet<RelationKind>> entry : possibleRelationsPerColumns.entrySet()) {
            Col col = entry.getKey();
            Map<Long, long[]> embeddedRelOfColumn = embeddedRelationsFoundPerColumn.get(col);
            long[] embeddedRelOfElementAndColumn = embeddedRelOfColumn != null ? embeddedRelOfColumn.get(elementId) : null;
            int size = embeddedRelOfElementAndColumn != null ? embeddedRelOfElementAndColumn.length : 0;
			Set<Long> embeddedRelOfElementAndColumnSet = CollectionUtil.newSet(size);
            if (embeddedRelOfElementAndColumn != null) {
	            for (long id : embeddedRelOfElementAndColumn) {
	                embeddedRelOfElementAndColumnSet.add(id);
	            }
            }
            Set<Long> importedOfElementAndRelTypeSet = CollectionUtil.newSet(size);
            EnumSet<RelationKind> possibleRelationsForColumn = entry.getValue();
            for (RelationKind possibleRelationForColumn : possibleRelationsForColumn) {
            	// Embedded ids are recorded under every kind the column can hold, so the second
            	// direction finds them by kind.
            	Set<Long> set = CollectionUtil.getSet(embeddedRelationsOfElement, possibleRelationForColumn, embeddedRelOfElementAndColumnSet.size());
				set.addAll(embeddedRelOfElementAndColumnSet);
            	Map<Long, long[]> importedOfRelTypePerElement = allImportedRelations.get(possibleRelationForColumn);
				long[] importedOfElementAndRelType = importedOfRelTypePerElement != null ? importedOfRelTypePerElement.get(elementId) : null;
            	// Skipping here leaves out only the imported ids of this kind; the embedded ids
            	// were already recorded above.
            	if (importedOfElementAndRelType == null) {
					continue;
				}
	            for (long id : importedOfElementAndRelType) {
	                importedOfElementAndRelTypeSet.add(id);
	            }
            }
            // Example: column C allows K1 and K2 and embeds [5, 6], while the imported K1 targets
            // are [5] and K2 has none. Then 6 is reported as only in C.
            for (final Long id : embeddedRelOfElementAndColumnSet) {
            	if (importedOfElementAndRelTypeSet.remove(id)) continue;
            	errors.add(new BadItem("from,to %s only in " + col).addModelId(elementId, id));
            }
        }
        for (Map.Entry<RelationKind, Map<Long, long[]>> importedRelEntry : allImportedRelations.entrySet()) {
        	RelationKind relationKind = importedRelEntry.getKey();
        	// Only kinds in STRICT_NON_ESSENTIAL_RELATIONS are checked in the second direction.
        	if ( ! RelationsHelper.STRICT_NON_ESSENTIAL_RELATIONS.contains(relationKind)) continue;
            Map<Long, long[]> importedRelationsOfRelType = importedRelEntry.getValue();
            long[] importedRelationsOfElementAndRelType = importedRelationsOfRelType.get(elementId);
            if (importedRelationsOfElementAndRelType == null) continue;
            Set<Long> embeddedRelationsOfElementAndRelType = embeddedRelationsOfElement.get(relationKind);
            for (long id : importedRelationsOfElementAndRelType) {
            	Long ref = Long.valueOf(id);
            	if (embeddedRelationsOfElementAndRelType != null && embeddedRelationsOfElementAndRelType.contains(ref)) continue;
            	StringBuilder sb = new StringBuilder(50);
				sb.append("from,to %s type ").append(relationKind).append('=')
						.append(relationKind.getValue());
            	boolean found = false;
            	String prefix = " not in ";
            	// Lists every column of this element's mapping that can hold the kind, to name
            	// where the relation is missing.
            	for (Map.Entry<Col, EnumSet<RelationKind>> entry : possibleRelationsPerColumns.entrySet()) {
            		if ( ! entry.getValue().contains(relationKind)) continue;
            		sb.append(prefix).append(entry.getKey());
            		prefix = ",";
            		found = true;
            	}
            	// If no column in this mapping can hold the kind, the missing embedded entry is
            	// not reported.
            	if (found) {
	            	BadItem badItem = new BadItem(sb.toString());
	            	badItem.addModelId(elementId, ref);
	            	errors.add(badItem);
            	}
            }
		}
    }

    private void checkDomainChanged(final List<BadItem> errors) throws SQLException {
		nextTask(1, "Checking violations: " + ESql3Importability.CHECK_DOMAIN_CHANGED.logText());

		// Each row's idmapped column names an element whose domain assignment differs; all rows
		// are collected before the throw.
		try (ResultSet rs = conn.getStatement().executeQuery(ESql3Importability.CHECK_DOMAIN_CHANGED.get(dbKind))) {
			while (rs.next()) {
				errors.add(new BadItem("%s has been assigned another domain.", rs.getLong("idmapped")));
			}
		}
		if (!errors.isEmpty())
			throw createImportNotPossibleException(ESql3Importability.CHECK_DOMAIN_CHANGED.logText(), errors);
	}
}
