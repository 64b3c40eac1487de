/*
 * Reads model configurations, their lines and the relations between configurations and their bases
 * through a session's ModelStore. Each method runs its SQL inside ModelStore.run for the session
 * id given at construction. loadVersionConfiguration builds a VersionConfigData, then recurses
 * into its bases by way of findBaseVersionConfigIds. The caller's basePool map is shared across
 * that recursion, so each configuration is built at most once per pool.
 * findDescendantVersionConfigIds walks the same relation table in the opposite direction, from
 * base to child.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl.versionconfig;

import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelStore;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads model configurations (XMVERSIONCONFIG), their lines and their base relations through the
 * connection of the session's current EntityManager, so rows just written by SQL are seen.
 */
public class VersionConfigPOAccessor {

    /**
     * A relation row links a base to a child, and this query follows it from base to child.
     */
    private static final String FETCH_CHILDREN = "select childid from XMVERSIONCONFIGREL where baseid=?";
    /**
     * Ordering by baseid makes the bases come in ascending id order, and the LinkedHashSet in
     * findBaseVersionConfigIds keeps that order.
     */
    private static final String FETCH_BASES = "select baseid from XMVERSIONCONFIGREL where childid=? order by baseid";
    private static final String FETCH_CONFIG = "select thename from XMVERSIONCONFIG where id=?";
    /**
     * The lines are joined with their picker and kept in localid order. The domain id is read with
     * getObject, so a null column stays null.
     */
    private static final String FETCH_LINES = "select p.domainid,l.pickerid,p.pickerkind,p.targetbranchid,l.iswritable "
            + "from XMVERSIONCONFIGLINE l join XMVERSIONPICKER p on l.pickerid=p.id where l.configid=? order by l.localid";

    private final String sessionId;

    public VersionConfigPOAccessor(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @param configIds configurations
     * @return a new, changeable set of the configurations and of all configurations derived from
     *         them, directly or indirectly
     */
    public Set<Long> findDescendantVersionConfigIds(final Set<Long> configIds) {
        // Breadth-first walk in which the result set also serves as the set of ids already
        // visited. Given ids are kept too, so a childless id returns just itself, and an empty
        // input returns an empty set.
        return ModelStore.run(sessionId, s -> {
            final Set<Long> result = new LinkedHashSet<>();
            final Deque<Long> todo = new ArrayDeque<>(configIds);
            while (!todo.isEmpty()) {
                final Long id = todo.poll();
                // add returns false for an id seen before, so its children are not queried again.
                // With A→B, A→C, B→D and C→D, D is queried once. A cycle ends when it meets an id
                // already in the set.
                if (result.add(id)) {
                    todo.addAll(s.queryLongs(FETCH_CHILDREN, id));
                }
            }
            return result;
        });
    }

    /** @return the direct base configurations of the configuration */
    public Set<Long> findBaseVersionConfigIds(final Long configId) {
        // The ids are copied into a new LinkedHashSet, so the caller gets a set it may change, in
        // the query's baseid order.
        return new LinkedHashSet<>(ModelStore.run(sessionId, s -> s.queryLongs(FETCH_BASES, configId)));
    }

    /**
     * Loads the configuration with its lines and, recursively, its bases. Every configuration loaded
     * is put into basePool, and one found there is not loaded again.
     */
    public VersionConfigData loadVersionConfiguration(final Long configId, final Map<Long, VersionConfigData> basePool) {
        // A pooled configuration is returned as it is, and so are any bases already attached to
        // it.
        final VersionConfigData known = basePool.get(configId);
        if (known != null) {
            return known;
        }
        final VersionConfigData data = ModelStore.run(sessionId, s -> {
            final String name;
            try (PreparedStatement ps = s.prepare(FETCH_CONFIG)) {
                ps.setLong(1, configId.longValue());
                try (ResultSet rs = ps.executeQuery()) {
                    // A configuration id without a row stops the load with
                    // ImportNotPossibleException, before any line is read.
                    if (!rs.next()) {
                        throw new ImportNotPossibleException("ModelConfiguration " + IdUtil.asXML(configId) + " does not exist", null);
                    }
                    name = rs.getString(1);
                }
            }
            final List<DomainPickerMapping> lines = new ArrayList<>();
            try (PreparedStatement ps = s.prepare(FETCH_LINES)) {
                ps.setLong(1, configId.longValue());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // getObject with Long.class keeps a null domain id as null, where getLong
                        // would give 0.
                        lines.add(new DomainPickerMapping(rs.getObject(1, Long.class), rs.getLong(2),
                                rs.getString(3), rs.getInt(4), rs.getBoolean(5)));
                    }
                }
            }
            return new VersionConfigData(configId.longValue(), name, lines);
        });
        // Put in before the bases are loaded, so a cycle of base relations ends here.
        basePool.put(configId, data);
        // Each base goes through the same pool. A base shared by two bases is therefore loaded
        // once and added as the same object to both.
        for (final Long baseId : findBaseVersionConfigIds(configId)) {
            data.addBase(loadVersionConfiguration(baseId, basePool));
        }
        return data;
    }
}
