/*
 * Answers, for the session's user, which subjects' rights it holds, whether it may write given
 * elements and which soft locks block it, throwing ImportNotPossibleException on a refusal.
 * getCurrentUser loads the user subject once and caches it. getSubjectIds adds the ids of the
 * user's groups and circles from the membership table. checkWritable matches those ids against the
 * writers of each element's rights holder, which it finds by walking parentHierarchy upward. The
 * hierarchy must hold the chains of the checked elements: with a model API the check fills it
 * itself, otherwise the caller fills it first. findSoftLock reads locks through the session's
 * entity manager, and filterSoftLocks refuses those held under another full name.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelStore;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.softlock.XmSoftLockPO;
import de.vw.exam.server.data.design.po.types.IdObjBranch;
import de.vw.exam.server.shared.common.IFullNameFetcher;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.ws1.basetypes.AuthRight;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * The rights of the session's user (the caller context's user) on the model. Users, groups and
 * circles are subjects (XMAUTHUSERORGROUP); a user holds the rights given to itself and to the
 * groups and circles it is a member of. The rights of an element (XMAUTHRELUSER2ELEMENT) are those
 * of the nearest element on its parent chain that has rights rows.
 */
public class AuthAccess {

    /** A user ('U'), group ('G') or circle ('C'). */
    public static final class Subject {
        /**
         * Primary key of XMAUTHUSERORGROUP; the rights and membership tables refer to subjects by
         * this id, and getSubjectIds compares it as an Integer.
         */
        private final int id;
        private final String name;
        private final String fullName;

        Subject(final int id, final String name, final String fullName) {
            this.id = id;
            this.name = name;
            this.fullName = fullName;
        }

        public int getId() {
            return id;
        }

        /** @return the full name, or the name if there is none */
        public String getFullName() {
            // A subject whose fullname column is null shows by its name, so for such a user
            // filterSoftLocks compares lock owners against the name.
            return fullName == null ? name : fullName;
        }

        @Override
        public String toString() {
            return getFullName();
        }
    }

    /**
     * Bound with a kind letter ('U', 'G' or 'C') and a name; getSubject reads only the first
     * matching row.
     */
    private static final String FETCH_SUBJECT = "select id,thename,fullname from XMAUTHUSERORGROUP where kind=? and thename=?";
    /**
     * Gives the group and circle ids the user is a member of; they are read as longs and narrowed
     * to int.
     */
    private static final String FETCH_MEMBERSHIPS = "select groupid from XMAUTHRELUSER2GROUP where userid=?";
    /**
     * The authority parameter is bound to the literal of AuthRight.WRITABLE, so only write rights
     * count in checkWritable.
     */
    private static final String FETCH_WRITERS = "select userorgroupid from XMAUTHRELUSER2ELEMENT where elementid=? and authority=?";
    /**
     * A count of zero means the element holds no rights rows of its own, and the check moves on to
     * its parent.
     */
    private static final String COUNT_RIGHTS = "select count(*) from XMAUTHRELUSER2ELEMENT where elementid=?";

    private final String sessionId;
    private final ParentHierarchy parentHierarchy;
    private final IModelAPI modelAPI;
    /**
     * Loaded on the first getCurrentUser call and reused afterwards, so the caller context's user
     * name is read only once per instance.
     */
    private Subject currentUser;

    /**
     * @param sessionId the session with model
     * @param parentHierarchy the parent chains that the write checks follow
     * @param modelAPI if not null, {@link #checkWritable} first adds the chains of the checked
     *            elements to the hierarchy through it; with null the caller fills the hierarchy
     */
    public AuthAccess(final String sessionId, final ParentHierarchy parentHierarchy, final IModelAPI modelAPI) {
        this.sessionId = sessionId;
        this.parentHierarchy = parentHierarchy;
        this.modelAPI = modelAPI;
    }

    public ParentHierarchy getParentHierarchy() {
        return parentHierarchy;
    }

    /**
     * @throws ImportNotPossibleException naming the elements the user may not write
     */
    public void checkWritable(final Set<Long> elementIds) {
        if (modelAPI != null) {
            // Fills the hierarchy before the walk below, which can only climb to parents that the
            // hierarchy holds.
            modelAPI.addParentHierarchy(elementIds, parentHierarchy);
        }
        // Resolved outside the store run; this also loads the current user and throws if the user
        // has no subject row.
        final Set<Integer> subjects = getSubjectIds();
        final List<String> denied = ModelStore.run(sessionId, s -> {
            final List<String> result = new ArrayList<>();
            for (final Long id : elementIds) {
                Long holder = id;
                final Set<Long> seen = new HashSet<>();
                // Climbs until it finds an element with rights rows. Example: element 5 has no
                // rows and its parent 3 has some, so the walk ends with holder 3. It ends with
                // holder null when an element is missing from the hierarchy or has no parent. On a
                // repeated id it stops, so a cyclic chain cannot loop; the holder it stops on has
                // no rows and grants nothing.
                while (holder != null && seen.add(holder) && s.queryLongs(COUNT_RIGHTS, holder).get(0).longValue() == 0L) {
                    final ParentHierarchy.Entry entry = parentHierarchy.getElement(holder);
                    holder = entry == null ? null : entry.getParentId();
                }
                boolean writable = false;
                // With no holder, no row grants a right, so the element is denied.
                if (holder != null) {
                    for (final Long subject : s.queryLongs(FETCH_WRITERS, holder, AuthRight.WRITABLE.getLiteral())) {
                        // A single writer among the user's subject ids makes the element writable.
                        writable |= subjects.contains(Integer.valueOf(subject.intValue()));
                    }
                }
                if (!writable) {
                    final ParentHierarchy.Entry entry = parentHierarchy.getElement(id);
                    // Each denied element is reported as its XML id, followed by its hierarchy
                    // name when there is one.
                    result.add(IdUtil.asXML(id) + (entry == null || entry.getName() == null ? "" : " " + entry.getName()));
                }
            }
            return result;
        });
        if (!denied.isEmpty()) {
            // Sorted so that the refusal lists the elements in a stable order, whatever the
            // iteration order of the input set.
            Collections.sort(denied);
            throw new ImportNotPossibleException("User " + getCurrentUser() + " may not write these elements", null, denied);
        }
    }

    /** @return the circle of that name */
    public Subject getCircleByName(final String name) {
        return getSubject("C", name, "Circle");
    }

    /** @return the group of that name */
    public Subject getGroupByName(final String name) {
        return getSubject("G", name, "Group");
    }

    /** @return the session's user */
    public Subject getCurrentUser() {
        if (currentUser == null) {
            currentUser = getSubject("U", CallerContext.getUserName(), "User");
        }
        return currentUser;
    }

    /** @return the full name of the session's user, as it is written as author into the model */
    public String getCurrentUserFullName() {
        return getCurrentUser().getFullName();
    }

    /**
     * @param branchIds elements, each on the branch it is changed on
     * @return the soft locks held on them, by element id
     */
    public Map<Long, XmSoftLockPO> findSoftLock(final Collection<IdObjBranch> branchIds) {
        final EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
        final Map<Long, XmSoftLockPO> result = new LinkedHashMap<>();
        for (final IdObjBranch id : branchIds) {
            // The lock's key is the element on its branch, so only a lock on that same branch is
            // found.
            final XmSoftLockPO lock = em.find(XmSoftLockPO.class, id);
            if (lock != null) {
                // Keyed by element id only: if one element comes with two branches, the lock found
                // last is kept. Entries follow the input order.
                result.put(Long.valueOf(id.getElementId()), lock);
            }
        }
        return result;
    }

    /**
     * Refuses the soft locks that other users hold. The user's own locks do not count.
     *
     * @param softLocks soft locks by element id
     * @param message the message of the refusal
     * @param maxForeignLocks how many locks of other users are tolerated
     * @param fullNameFetchers the full names of the locked elements, by element id
     * @throws ImportNotPossibleException with one detail per locked element, if more than
     *             maxForeignLocks locks of other users are found
     */
    public void filterSoftLocks(final Map<Long, XmSoftLockPO> softLocks, final String message, final int maxForeignLocks,
            final Map<Long, IFullNameFetcher> fullNameFetchers) {
        // Locks are owned by full name, so a lock counts as the user's own only when its lockedBy
        // equals this string exactly.
        final String user = getCurrentUserFullName();
        final List<String> foreign = new ArrayList<>();
        for (final Map.Entry<Long, XmSoftLockPO> e : softLocks.entrySet()) {
            if (!user.equals(e.getValue().getLockedBy())) {
                final IFullNameFetcher fetcher = fullNameFetchers.get(e.getKey());
                // An element without a fetcher is shown by its XML id.
                foreign.add((fetcher == null ? IdUtil.asXML(e.getKey()) : fetcher.getFullName()) + " (locked by "
                        + e.getValue().getLockedBy() + ")");
            }
        }
        // Example: with maxForeignLocks 0 a single foreign lock refuses; with 2 it takes three.
        // The user's own locks never add to the count.
        if (foreign.size() > maxForeignLocks) {
            Collections.sort(foreign);
            throw new ImportNotPossibleException(message, null, foreign);
        }
    }

    /** @return the ids of the user and of its groups and circles */
    private Set<Integer> getSubjectIds() {
        final int userId = getCurrentUser().getId();
        final Set<Integer> ids = new HashSet<>();
        // The user's own id is always included, so rights given directly to the user count even
        // without any memberships.
        ids.add(Integer.valueOf(userId));
        for (final Long id : ModelStore.run(sessionId, s -> s.queryLongs(FETCH_MEMBERSHIPS, Integer.valueOf(userId)))) {
            ids.add(Integer.valueOf(id.intValue()));
        }
        return ids;
    }

    private Subject getSubject(final String kind, final String name, final String what) {
        final Subject subject = ModelStore.run(sessionId, s -> {
            try (PreparedStatement ps = s.prepare(FETCH_SUBJECT)) {
                ps.setString(1, kind);
                ps.setString(2, name);
                try (ResultSet rs = ps.executeQuery()) {
                    // Null tells the check below that no row matched; the exception is thrown
                    // after the store run has returned.
                    return rs.next() ? new Subject(rs.getInt(1), rs.getString(2), rs.getString(3)) : null;
                }
            }
        });
        if (subject == null) {
            // The message names the kind through what, for example "Group" followed by the name
            // that was searched for.
            throw new ImportNotPossibleException(what + " " + name + " does not exist", null);
        }
        return subject;
    }
}
