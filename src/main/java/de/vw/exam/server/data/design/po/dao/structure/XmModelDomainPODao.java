/*
 * Singleton DAO that lists every ModelDomain id with a native query, using the row conversion of
 * XmVersionConfigPODao.
 */
package de.vw.exam.server.data.design.po.dao.structure;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * Access to the ModelDomains (XMMODELDOMAIN).
 */
public final class XmModelDomainPODao {

    /**
     * Shared instance; the private constructor makes it the only one.
     */
    public static final XmModelDomainPODao INSTANCE = new XmModelDomainPODao();

    private XmModelDomainPODao() {
    }

    /**
     * @param em the entity manager of the current transaction
     * @return the ids of all ModelDomains, in a new list
     */
    public List<Long> getAllIds(final EntityManager em) {
        // The SQL has no order clause, so the ids come in whatever order the database returns
        // them.
        return XmVersionConfigPODao.queryIds(em, "select id from xmmodeldomain");
    }
}
