/*
 * Clears every entry of the JPA second-level cache of the factory held by
 * ExamEntityManagerProvider, so later reads go past that cache to the database.
 */
package de.vw.exam.server.data.core.hibernate;

import de.vw.exam.server.common.em.ExamEntityManagerProvider;

/**
 * Access to the second-level cache of the EntityManagerFactory.
 */
public final class SecondLevelCacheUtil {

    private SecondLevelCacheUtil() {
    }

    /**
     * Evicts all cached entities. One factory serves every model, so the cache is not split by
     * model and the model name (which may be null) does not narrow the eviction.
     */
    public static void removeAllElements(final String modelName) {
        ExamEntityManagerProvider.getEntityManagerFactory().getCache().evictAll();
    }
}
