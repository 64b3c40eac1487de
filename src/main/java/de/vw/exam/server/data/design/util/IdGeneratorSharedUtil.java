/*
 * Hands out increasing ids per model and pool from a static in-memory counter. The table's largest
 * id is read only when a block of 100 ids is used up, so most calls run no query.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.IdGeneratorPoolConfig;
import de.vw.exam.server.shared.common.ModelAndSessionId;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * Hands out new ids from the id pools. Each pool gives the ids of one table of a model: an id
 * greater than every id the table holds and than every id the pool handed out before in this server,
 * so ids that are not yet written are not handed out twice. The largest id of the table is read once
 * per block of ids. All new ids of a pool's table must come from here.
 */
public final class IdGeneratorSharedUtil {

    /** Ids handed out before the table is read again. */
    private static final int BLOCK_SIZE = 100;

    /** Per model and pool: the last id handed out and the last id of the current block. */
    private static final Map<String, long[]> POOLS = new HashMap<>();

    private IdGeneratorSharedUtil() {
    }

    /**
     * @param sessionId the session with model, whose entity manager is em
     * @param pool the pool to take the id from
     * @param em the current entity manager of the session
     * @return a new id, greater than 0
     */
    public static long generateNextId(final String sessionId, final IdGeneratorPoolConfig pool, final EntityManager em) {
        final String key = ModelAndSessionId.getModelNameOrNull(sessionId) + "/" + pool;
        synchronized (POOLS) {
            // state[0] is the last id handed out and state[1] the end of the current block. A new
            // pair is [0, 0], so the first call always reads the table.
            final long[] state = POOLS.computeIfAbsent(key, k -> new long[2]);
            if (state[0] >= state[1]) {
                final Number max = (Number) em.createNativeQuery(
                        "select max(id) from " + pool.getTableName()).getSingleResult();
                // Taking the maximum stops ids that were handed out but not yet written from
                // coming back. With state [350, 350] and a table max of 300, the next id is 351.
                // An empty table gives a null max, read as 0, so its first id is 1.
                state[0] = Math.max(state[0], max == null ? 0L : max.longValue());
                state[1] = state[0] + BLOCK_SIZE;
            }
            return ++state[0];
        }
    }
}
