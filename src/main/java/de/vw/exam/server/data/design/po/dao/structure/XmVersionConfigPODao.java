/*
 * Singleton DAO that reads all version configuration ids with a native query. Its package-private
 * queryIds turns the raw rows into Long values and is also used by XmModelDomainPODao.
 */
package de.vw.exam.server.data.design.po.dao.structure;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Access to the version (model) configurations (XMVERSIONCONFIG).
 */
public final class XmVersionConfigPODao {

    public static final XmVersionConfigPODao INSTANCE = new XmVersionConfigPODao();

    private XmVersionConfigPODao() {
    }

    /**
     * @param em the entity manager of the current transaction
     * @return the ids of all version configurations, in a new list
     */
    public List<Long> getAllIds(final EntityManager em) {
        return queryIds(em, "select id from xmversionconfig");
    }

    /** Runs a native query of one numeric column; the drivers give Long, BigInteger or BigDecimal. */
    static List<Long> queryIds(final EntityManager em, final String sql) {
        // A native query that selects a single column yields the bare column values, not Object
        // arrays, so each row is already the number.
        final List<?> rows = em.createNativeQuery(sql).getResultList();
        final List<Long> result = new ArrayList<>(rows.size());
        for (final Object row : rows) {
            // Going through Number accepts each driver's type; for example, a BigDecimal 12
            // becomes 12L through longValue.
            result.add(Long.valueOf(((Number) row).longValue()));
        }
        return result;
    }
}
