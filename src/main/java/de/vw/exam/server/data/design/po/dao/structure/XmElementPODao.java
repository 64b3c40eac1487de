/*
 * Looks up one XMELMT row by its primary key through the caller's entity manager; the DAO itself
 * holds no state.
 */
package de.vw.exam.server.data.design.po.dao.structure;

import de.vw.exam.server.data.design.po.structure.XmElementPO;

import javax.persistence.EntityManager;

/**
 * Access to the elements (XMELMT).
 */
public class XmElementPODao {

    /**
     * @param em the entity manager of the current transaction
     * @param id an element id
     * @return the element, or null if no row has that id
     */
    public XmElementPO find(final EntityManager em, final long id) {
        // The primitive id is boxed because find takes the key as an object; JPA may answer from
        // the persistence context without running a query.
        return em.find(XmElementPO.class, Long.valueOf(id));
    }
}
