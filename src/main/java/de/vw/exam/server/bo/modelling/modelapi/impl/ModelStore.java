/*
 * Performs all SQL reads and writes of the model API on the JDBC connection behind the session's
 * current EntityManager. run makes a new store for each unit of work and turns SQLException into
 * the connection wrapper's unchecked exception. load resolves an element to the version a picker
 * holds, and loadAll and contained build on it. makeWritable, pick, copyRows and the create
 * methods change which versions pickers hold. tableColumns caches column metadata in a static map
 * that every store shares, and makeWritable and hasColumn rely on it.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.authorization.impl.AuthAccess;
import de.vw.exam.server.bo.modelling.modelimporter.util.HelperElementKinds;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.design.po.IdGeneratorPoolConfig;
import de.vw.exam.server.data.design.po.ParentHierarchy;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.hibernate.Session;

/**
 * SQL access to the model tables through the connection of the session's current EntityManager,
 * so that the importer's SQL and these reads and writes see each other's rows.
 * <p>
 * Versioning: a version picker holds one version of each element it picks (XMVERSIONRELPICKER2ELEMENT).
 * The model API shows an element in the version that the current configuration's picker of the
 * element's domain holds. A version that another picker holds too, or that lies on another branch
 * than the picker's target branch, is copied into a new version before it is changed.
 */
public final class ModelStore {

    /** SQL work on a store. */
    public interface Work<T> {
        /**
         * Work may throw SQLException freely; run converts it, so callers of run only meet
         * unchecked exceptions.
         */
        T run(ModelStore store) throws SQLException;
    }

    /** Increments a lock counter column, wrapping from 32767 to 0. */
    static final String LOCKV_INC = "lockv=case when lockv=32767 then 0 else lockv+1 end";
    /**
     * Reads the element row that every load starts from; a missing row makes load return null.
     */
    private static final String FETCH_ELEMENT = "select uuid,domainid,elementkind from XMELMT where id=?";
    /**
     * load appends the picker ids as placeholders and closes the parenthesis. The join brings the
     * version's kind, parent and name along with the picker's deleted flag.
     */
    private static final String FETCH_PICKED = "select r.pickerid,r.branchid,r.versionid,r.isdeleted,v.elementkind,"
            + "v.parentid,v.thename from XMVERSIONRELPICKER2ELEMENT r join XMELMTVERSION v on v.elementid=r.elementid "
            + "and v.branchid=r.branchid and v.versionid=r.versionid where r.elementid=? and r.pickerid in(";
    /**
     * Returns candidates only: any version held by any picker with this parent qualifies, so
     * contained checks each child's visible version against the parent again.
     */
    private static final String FETCH_CHILD_CANDIDATES = "select distinct v.elementid from XMELMTVERSION v "
            + "join XMVERSIONRELPICKER2ELEMENT r on r.elementid=v.elementid and r.branchid=v.branchid "
            + "and r.versionid=v.versionid where v.parentid=?";
    private static final String FETCH_PICKED_VERSION =
            "select branchid,versionid from XMVERSIONRELPICKER2ELEMENT where pickerid=? and elementid=?";
    /**
     * Non-empty when another picker holds the same version, which makes makeWritable copy it
     * instead of changing it in place.
     */
    private static final String FETCH_OTHER_HOLDERS = "select pickerid from XMVERSIONRELPICKER2ELEMENT "
            + "where elementid=? and branchid=? and versionid=? and pickerid<>?";
    /**
     * Gives the next free version on the branch: 1 when the branch has no versions, 4 when
     * versions go up to 3.
     */
    private static final String FETCH_NEXT_VERSION =
            "select coalesce(max(versionid),0)+1 from XMELMTVERSION where elementid=? and branchid=?";
    private static final String UPDATE_PICKED = "update XMVERSIONRELPICKER2ELEMENT set branchid=?,versionid=?,isdeleted=?,"
            + LOCKV_INC + " where pickerid=? and elementid=?";
    private static final String INSERT_PICKED =
            "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid,isdeleted)values(?,?,?,?,?)";
    /**
     * The join keeps only pickers that hold a version of their own domain element. Ordering by id
     * lets findPicker take the lowest id when several match.
     */
    private static final String FETCH_PICKER = "select p.id from XMVERSIONPICKER p join XMVERSIONRELPICKER2ELEMENT r "
            + "on r.pickerid=p.id and r.elementid=p.domainid where p.domainid=? and p.pickerkind=? and p.targetbranchid=? "
            + "order by p.id";
    private static final String INSERT_ELEMENT = "insert into XMELMT(id,lockv,elementkind,uuid,domainid)values(?,0,?,?,?)";
    private static final String INSERT_PICKER = "insert into XMVERSIONPICKER(id,thename,pickerkind,lastwritedate,"
            + "lastwriteby,targetbranchid,domainid)values(?,?,?,?,?,?,?)";
    /**
     * Gives the next branch id, one above the highest, or 1 for an empty table.
     */
    private static final String FETCH_NEXT_BRANCH = "select coalesce(max(id),0)+1 from XMVERSIONBRANCH";
    private static final String INSERT_BRANCH = "insert into XMVERSIONBRANCH(id,thename)values(?,?)";
    /** The name of the main branch of a domain, as latest mode looks pickers up by it. */
    private static final String MAIN_BRANCH = "Main";

    /**
     * Per table of the schema: its columns. Only the element tables (XMELMT...) and the tables of
     * relations from an element version are listed. Read once from the database metadata.
     */
    private static Map<String, List<String>> tableColumns;

    /**
     * The EntityManager and its connection wrapper are taken once at construction, so a store
     * stays on the EntityManager that was current at that moment.
     */
    private final String sessionId;
    private final EntityManager em;
    private final ConnectionWrapper conn;

    public ModelStore(final String sessionId) {
        this.sessionId = sessionId;
        this.em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
        this.conn = new ConnectionWrapper(em);
    }

    /**
     * Runs the work on a store of the session; an SQLException becomes the connection's unchecked
     * exception.
     */
    public static <T> T run(final String sessionId, final Work<T> work) {
        try {
            return work.run(new ModelStore(sessionId));
        } catch (final SQLException e) {
            throw ConnectionWrapper.convertException(e);
        }
    }

    public EntityManager getEntityManager() {
        return em;
    }

    /** A new statement, closed by the caller; pending JPA changes are flushed first. */
    public PreparedStatement prepare(final String sql) throws SQLException {
        return conn.prepareStatement(sql);
    }

    /** Runs an update with the parameters (null binds SQL NULL) and returns the count. */
    public int update(final String sql, final Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** @return the first column of every row, as longs */
    public List<Long> queryLongs(final String sql, final Object... params) throws SQLException {
        final List<Long> result = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(Long.valueOf(rs.getLong(1)));
                }
            }
        }
        return result;
    }

    private static void bind(final PreparedStatement ps, final Object[] params) throws SQLException {
        // JDBC parameter indexes start at 1, so params[0] binds to the first question mark.
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                ps.setNull(i + 1, Types.NULL);
            } else {
                ps.setObject(i + 1, params[i]);
            }
        }
    }

    /** @return "?,?,?" with n question marks */
    private static String placeholders(final int n) {
        // Example: n = 3 gives ?,?,? and n = 0 gives an empty string; load avoids that case by
        // skipping an empty picker list.
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** @return the picker that the current configuration uses for the domain (null: no domain), or null */
    public static VersionPicker contextPicker(final Long domainId) {
        // Delegates to the caller context, so the answer depends on the configuration bound to the
        // current call.
        return CallerContext.getVersionPickerForDomain(domainId);
    }

    /**
     * @param pickerIds the pickers that may hold the version, the first holding one wins; null for
     *            the current configuration's picker of the element's domain
     * @param includeDeleted whether a version deleted in its picker counts
     * @return the element, or null if there is no such element
     */
    public ModelElement load(final long elementId, final List<Long> pickerIds, final boolean includeDeleted)
            throws SQLException {
        final String uuid;
        final Long domainId;
        final ElementKind kind;
        try (PreparedStatement ps = prepare(FETCH_ELEMENT)) {
            ps.setLong(1, elementId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                uuid = rs.getString(1);
                domainId = rs.getObject(2, Long.class);
                kind = ElementKind.get(rs.getInt(3));
            }
        }
        // With pickerIds null, the configuration's picker of the element's own domain is used. A
        // domain the configuration has no picker for leaves the list empty, and the element comes
        // back without a version.
        List<Long> pickers = pickerIds;
        if (pickers == null) {
            final VersionPicker vp = contextPicker(domainId);
            pickers = vp == null ? Collections.emptyList() : Collections.singletonList(Long.valueOf(vp.getId()));
        }
        if (!pickers.isEmpty()) {
            // Example: pickers [11, 12] give in(?,?), with the element id at index 1 and the
            // pickers at indexes 2 and 3.
            try (PreparedStatement ps = prepare(FETCH_PICKED + placeholders(pickers.size()) + ")")) {
                ps.setLong(1, elementId);
                for (int i = 0; i < pickers.size(); i++) {
                    ps.setLong(i + 2, pickers.get(i).longValue());
                }
                final Map<Long, ModelElement> found = new LinkedHashMap<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Any non-null isdeleted counts as deleted.
                        final boolean deleted = rs.getObject(4) != null;
                        if (deleted && !includeDeleted) {
                            continue;
                        }
                        final ModelElement.Version version = new ModelElement.Version(
                                new IdObjBranchVersion(elementId, rs.getInt(2), rs.getInt(3)), domainId);
                        // The version row's kind wins when ElementKind.get maps it; otherwise the
                        // element row's kind is kept.
                        final ElementKind versionKind = ElementKind.get(rs.getInt(5));
                        found.put(Long.valueOf(rs.getLong(1)), new ModelElement(elementId, uuid, domainId,
                                versionKind == null ? kind : versionKind, version, rs.getObject(6, Long.class),
                                rs.getString(7)));
                    }
                }
                // Priority follows the order of the pickers argument, not the order of result
                // rows. With pickers [11, 12] both holding versions, 11's version is returned.
                for (final Long pickerId : pickers) {
                    if (found.containsKey(pickerId)) {
                        return found.get(pickerId);
                    }
                }
            }
        }
        // Reached when no picker holds a version, or every held version is deleted and excluded.
        // The element exists but has no version, parent or name.
        return new ModelElement(elementId, uuid, domainId, kind, null, null, null);
    }

    /**
     * @param kinds the kinds to keep, or null for all
     * @return the existing elements of those kinds by id, see {@link #load}
     */
    public Map<Long, ModelElement> loadAll(final Collection<Long> elementIds, final Set<ElementKind> kinds,
            final boolean includeDeleted) throws SQLException {
        final Map<Long, ModelElement> result = new LinkedHashMap<>();
        for (final Long id : elementIds) {
            // Runs one load per id, each with the context picker of that element's domain.
            // Elements of other kinds or without an XMELMT row are left out, but elements without
            // a version stay in.
            final ModelElement e = load(id.longValue(), null, includeDeleted);
            if (e != null && (kinds == null || kinds.contains(e.getElementKind()))) {
                result.put(id, e);
            }
        }
        return result;
    }

    /**
     * @param pickerIds see {@link #load}
     * @return the elements that have a version, and everything their versions contain, recursively
     */
    public List<ModelElement> contained(final Collection<Long> elementIds, final boolean includeDeleted,
            final List<Long> pickerIds) throws SQLException {
        final List<ModelElement> result = new ArrayList<>();
        final Set<Long> seen = new HashSet<>();
        // Each entry is an element id and the parent its version must have (0: any).
        final Deque<long[]> todo = new ArrayDeque<>();
        for (final Long id : elementIds) {
            todo.add(new long[] { id.longValue(), 0L });
        }
        // Breadth-first walk. An element is marked seen only once it is accepted, so a child
        // rejected under one candidate parent can still be accepted later under the parent its
        // visible version really has.
        while (!todo.isEmpty()) {
            final long[] next = todo.poll();
            if (seen.contains(Long.valueOf(next[0]))) {
                continue;
            }
            final ModelElement e = load(next[0], pickerIds, includeDeleted);
            // Skips missing elements, elements without a visible version (and with them their
            // subtrees), and candidates whose visible version names a parent other than the one
            // that queued them. Root ids carry 0 and accept any parent.
            if (e == null || !e.hasVersion() || (next[1] != 0L && !Long.valueOf(next[1]).equals(e.getParentId()))) {
                continue;
            }
            seen.add(Long.valueOf(next[0]));
            result.add(e);
            for (final Long child : queryLongs(FETCH_CHILD_CANDIDATES, Long.valueOf(next[0]))) {
                todo.add(new long[] { child.longValue(), next[0] });
            }
        }
        return result;
    }

    /** @return the version the picker holds of the element, or null */
    public IdObjBranchVersion pickedVersion(final long pickerId, final long elementId) throws SQLException {
        try (PreparedStatement ps = prepare(FETCH_PICKED_VERSION)) {
            ps.setLong(1, pickerId);
            ps.setLong(2, elementId);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns the key of the row read; the deleted flag is not looked at here.
                return rs.next() ? new IdObjBranchVersion(elementId, rs.getInt(1), rs.getInt(2)) : null;
            }
        }
    }

    /**
     * Makes the picker hold a version of the element that may be changed. Elements without a domain
     * are not versioned and are changed in place. A version held by another picker too, or lying
     * on another branch than the picker's target branch, is copied into a new version on the target
     * branch, which the picker then holds.
     *
     * @param current the version the picker holds
     * @return the version to change: current, or the new one
     */
    public IdObjBranchVersion makeWritable(final VersionPicker picker, final IdObjBranchVersion current)
            throws SQLException {
        // Writability is checked first, so a read-only picker fails even when no copy would be
        // needed.
        if (!picker.isWritable()) {
            throw new ImportNotPossibleException(String.format("Picker %s of ModelDomain %s is not writable",
                    IdUtil.asXML(picker.getId()), IdUtil.asXML(picker.getDomainId())), null);
        }
        final long elementId = current.getElementId();
        // The version is changed in place when the picker has no domain, or when it lies on the
        // target branch and no other picker holds it. Example: with target branch 2, a current 2/3
        // held only by this picker is returned as is, while a current 1/3 gets a copy numbered
        // 2/n, with n taken from FETCH_NEXT_VERSION.
        if (picker.getDomainId() == null || (current.getBranchId() == picker.getTargetBranchId()
                && queryLongs(FETCH_OTHER_HOLDERS, Long.valueOf(elementId), Integer.valueOf(current.getBranchId()),
                        Integer.valueOf(current.getVersionId()), Long.valueOf(picker.getId())).isEmpty())) {
            return current;
        }
        final int branchId = picker.getTargetBranchId();
        final int versionId = queryLongs(FETCH_NEXT_VERSION, Long.valueOf(elementId), Integer.valueOf(branchId)).get(0).intValue();
        final IdObjBranchVersion created = new IdObjBranchVersion(elementId, branchId, versionId);
        // Copies every row keyed by the old version: tables keyed by elementid, branchid and
        // versionid (the version row and its detail rows), and relation tables keyed by the from
        // columns. The new version thus starts with the same content and outgoing relations.
        for (final Map.Entry<String, List<String>> table : tableColumns().entrySet()) {
            final List<String> columns = table.getValue();
            if (columns.contains("elementid") && columns.contains("branchid") && columns.contains("versionid")) {
                copyRows(table.getKey(), columns, "", current, created);
            } else if (columns.contains("fromelementid")) {
                copyRows(table.getKey(), columns, "from", current, created);
            }
        }
        // The picker is moved to the copy last; the old version's rows are left as they are.
        pick(picker.getId(), created, false);
        return created;
    }

    /**
     * Copies the rows of the table that belong to one element version to another version.
     *
     * @param prefix "" or "from": the prefix of the key columns
     */
    private void copyRows(final String table, final List<String> columns, final String prefix,
            final IdObjBranchVersion from, final IdObjBranchVersion to) throws SQLException {
        // Builds insert into T(cols) select ... from T, keeping each column but using placeholders
        // for the branch and version key columns. Example: columns elementid, branchid, versionid,
        // lockv2 give select elementid,?,?,lockv2. The new branch and version are bound in column
        // order, and the old key follows them for the where clause.
        final StringBuilder select = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        for (final String column : columns) {
            select.append(select.length() == 0 ? "" : ",");
            if (column.equals(prefix + "branchid")) {
                select.append('?');
                params.add(Integer.valueOf(to.getBranchId()));
            } else if (column.equals(prefix + "versionid")) {
                select.append('?');
                params.add(Integer.valueOf(to.getVersionId()));
            } else {
                select.append(column);
            }
        }
        params.addAll(Arrays.asList(Long.valueOf(from.getElementId()), Integer.valueOf(from.getBranchId()),
                Integer.valueOf(from.getVersionId())));
        update("insert into " + table + "(" + String.join(",", columns) + ")select " + select + " from " + table
                + " where " + prefix + "elementid=? and " + prefix + "branchid=? and " + prefix + "versionid=?",
                params.toArray());
    }

    /** Makes the picker hold the version, as deleted or not. */
    public void pick(final long pickerId, final IdObjBranchVersion version, final boolean deleted) throws SQLException {
        // Not deleted is stored as NULL, matching load, which treats any non-null isdeleted as
        // deleted.
        final Integer isDeleted = deleted ? Integer.valueOf(1) : null;
        // Updates first and inserts only when no row matched, so the picker ends with one row for
        // the element whether or not it held one before.
        if (update(UPDATE_PICKED, Integer.valueOf(version.getBranchId()), Integer.valueOf(version.getVersionId()),
                isDeleted, Long.valueOf(pickerId), Long.valueOf(version.getElementId())) == 0) {
            update(INSERT_PICKED, Long.valueOf(pickerId), Long.valueOf(version.getElementId()),
                    Integer.valueOf(version.getBranchId()), Integer.valueOf(version.getVersionId()), isDeleted);
        }
    }

    /** @return the picker of the kind on the branch that picks the domain itself, or null */
    public Long findPicker(final long domainId, final String pickerKind, final int branchId) throws SQLException {
        final List<Long> ids = queryLongs(FETCH_PICKER, Long.valueOf(domainId), pickerKind, Integer.valueOf(branchId));
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Creates a picker of the domain; a picker is an element too.
     *
     * @return the id of the picker
     */
    public long createPicker(final long domainId, final String pickerKind, final int branchId, final String name)
            throws SQLException {
        // The id comes from the element id pool, and the same id keys both the XMELMT row (kind
        // BASELINE, a random UUID, in the domain) and the XMVERSIONPICKER row, which records this
        // transaction's time and user.
        final long id = IdGeneratorSharedUtil.generateNextId(sessionId, IdGeneratorPoolConfig.ID_ELEMENT, em);
        update(INSERT_ELEMENT, Long.valueOf(id), Integer.valueOf(ElementKind.BASELINE.getValue()),
                UUID.randomUUID().toString(), Long.valueOf(domainId));
        update(INSERT_PICKER, Long.valueOf(id), name, pickerKind, Long.valueOf(txTime()), userFullName(),
                Integer.valueOf(branchId), Long.valueOf(domainId));
        return id;
    }

    /** Creates a branch named as the main branch of a domain and returns its id. */
    public int createBranch() throws SQLException {
        // The id is the maximum plus one, read in the same transaction as the insert.
        final int id = queryLongs(FETCH_NEXT_BRANCH).get(0).intValue();
        update(INSERT_BRANCH, Integer.valueOf(id), MAIN_BRANCH);
        return id;
    }

    /** @return the creation time of the session's current EntityManager, the time of this transaction */
    public long txTime() {
        return ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManagerCreationTime();
    }

    /** @return the full name of the session's user */
    public String userFullName() {
        // Builds an AuthAccess with an empty ParentHierarchy only to read the user's full name.
        return new AuthAccess(sessionId, new ParentHierarchy(), null).getCurrentUserFullName();
    }

    /** @return the detail table (XMELMT&lt;kind&gt;) of the kind, or null if it has none */
    public static String detailTable(final ElementKind kind) {
        // Matches the kind's numeric value against each comma-separated list of the kind map,
        // comparing whole entries, so value 7 matches the list 3,7 but not 17. The first matching
        // entry's key names the table.
        if (kind != null) {
            final String value = String.valueOf(kind.getValue());
            for (final Map.Entry<String, String> e : HelperElementKinds.getElementKindsForDetailTableNames().entrySet()) {
                if (Arrays.asList(e.getValue().split(",")).contains(value)) {
                    return "XMELMT" + e.getKey();
                }
            }
        }
        return null;
    }

    /** @return whether the element table has the column */
    public boolean hasColumn(final String table, final String column) throws SQLException {
        // Lower-cased because the cache keys are; a table outside the cache reports false.
        final List<String> columns = tableColumns().get(table.toLowerCase(Locale.ROOT));
        return columns != null && columns.contains(column);
    }

    /**
     * @return the columns (lower case) of the element tables and of the tables of relations from an
     *         element version, by lower-case table name
     */
    private Map<String, List<String>> tableColumns() {
        // Filled lazily under the class lock by the first store that asks, and the schema of that
        // store's connection is the one read.
        synchronized (ModelStore.class) {
            if (tableColumns == null) {
                final String schema = conn.getSchema();
                // Reads through Hibernate's doReturningWork on the session's own JDBC connection.
                tableColumns = em.unwrap(Session.class).doReturningWork(c -> readTableColumns(c, schema));
            }
            return tableColumns;
        }
    }

    private static Map<String, List<String>> readTableColumns(final Connection c, final String schema) throws SQLException {
        final DatabaseMetaData md = c.getMetaData();
        // Databases that store unquoted names in upper case need the schema and the table pattern
        // in upper case for getColumns to match.
        final boolean upper = md.storesUpperCaseIdentifiers();
        final Map<String, List<String>> all = new LinkedHashMap<>();
        try (ResultSet rs = md.getColumns(null, upper ? schema.toUpperCase(Locale.ROOT) : schema, upper ? "XM%" : "xm%", null)) {
            while (rs.next()) {
                // Names are lower-cased so that lookups behave the same on every database.
                all.computeIfAbsent(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT), t -> new ArrayList<>())
                        .add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
            }
        }
        final Map<String, List<String>> result = new LinkedHashMap<>();
        for (final Map.Entry<String, List<String>> e : all.entrySet()) {
            final List<String> columns = e.getValue();
            // Keeps element tables that have a versionid, and non-import tables of relations from
            // an element version; makeWritable picks the tables it copies from among these.
            if ((e.getKey().startsWith("xmelmt") && columns.contains("versionid"))
                    || (!e.getKey().startsWith("xmimport") && columns.contains("fromelementid")
                            && columns.contains("fromversionid"))) {
                result.put(e.getKey(), Collections.unmodifiableList(columns));
            }
        }
        return result;
    }
}
