/*
 * Produces primary-key values for an entity's table: the next value of a sequence named after the
 * table, raised when needed above the table's current maximum id and above the last value returned
 * here for that table. Hibernate metadata supplies the table and the id column. A static map
 * shared by all sessions of the JVM remembers the last id per table.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.persistence.EntityManager;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;

/**
 * Hands out new ids for the rows of an entity's table. Each table XMname has the sequence XMSEQname
 * (XMGENCHANGELOG: XMSEQGENCHANGELOG). The id is taken from it, but is always above every id in the
 * table and every id handed out before, so rows written without the sequence cannot clash.
 */
public final class IdGeneratorUtil {

    /** The last id handed out per table. */
    private static final Map<String, Long> LAST_IDS = new HashMap<>();

    private IdGeneratorUtil() {
    }

    /**
     * Returns an id, greater than 0, that no row of the entity's table holds and that was not
     * handed out before. Every call uses up an id.
     */
    public static long generateNextId(final String sessionId, final Class<?> entityClass) {
        final EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
        final SessionFactoryImplementor factory = em.getEntityManagerFactory().unwrap(SessionFactoryImplementor.class);
        final AbstractEntityPersister persister =
                (AbstractEntityPersister) factory.getMetamodel().entityPersister(entityClass);
        final String table = persister.getTableName();
        final int nameStart = table.lastIndexOf('.') + 1;
        if (!table.regionMatches(true, nameStart, "XM", 0, 2)) {
            throw new IllegalStateException("No id sequence for table " + table);
        }
        // The schema prefix is kept, and the leading XM becomes xmseq with the rest lower-cased,
        // so "S.XMFOO" gives "S.xmseqfoo"; a name without XM has already failed above.
        final String sequence = table.substring(0, nameStart) + "xmseq" + table.substring(nameStart + 2).toLowerCase(Locale.ROOT);
        final long fromSequence = ((Number) em.createNativeQuery(
                factory.getJdbcServices().getDialect().getSequenceNextValString(sequence)).getSingleResult()).longValue();
        final Number max = (Number) em.createNativeQuery(
                "select max(" + persister.getIdentifierColumnNames()[0] + ") from " + table).getSingleResult();
        synchronized (LAST_IDS) {
            // An empty table yields a null maximum, which counts as 0. With sequence 5, maximum 10
            // and last id 0, above is 11 and the id is 11, while a sequence value of 20 is used as
            // is. The map is read and updated under one lock, so two threads of this JVM never get
            // the same id for one table.
            final long above = Math.max(max == null ? 0L : max.longValue(), LAST_IDS.getOrDefault(table, 0L)) + 1;
            final long next = Math.max(fromSequence, above);
            LAST_IDS.put(table, next);
            return next;
        }
    }
}
