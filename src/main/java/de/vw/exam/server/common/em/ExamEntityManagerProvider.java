/*
 * Keeps a stack of EntityManagers for each session id in a static map, each with a transaction
 * begun. One Hibernate factory, built lazily from DbSettings, serves every session.
 * createCurrentEntityManager pushes a new manager and closeCurrentEntityManager pops it, so calls
 * must nest. For example, create A, create B, then close B makes A current again. Instances carry
 * only the session id, so every provider for the same id sees the same stack.
 */
package de.vw.exam.server.common.em;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.DatabaseKindUtil;
import de.vw.exam.server.data.core.base.DbSettings;
import de.vw.exam.server.shared.common.em.IExamEntityManagerProvider;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl;
import org.hibernate.jpa.boot.internal.ParsedPersistenceXmlDescriptor;

/**
 * The current EntityManagers of one session. {@link #createCurrentEntityManager()} makes a new
 * EntityManager with an open transaction current, {@link #closeCurrentEntityManager(boolean)} ends
 * it and makes the one before it current again. All EntityManagers come from one factory, built by
 * Hibernate from the settings in {@code exam-db.properties}.
 */
public final class ExamEntityManagerProvider implements IExamEntityManagerProvider {

    /** The entity classes of the persistence unit, loaded by name when the factory is built. */
    private static final List<String> ENTITY_CLASSES = List.of(
            "de.vw.exam.server.data.design.po.structure.XmElementPO",
            "de.vw.exam.server.data.design.po.structure.XmElementVersionPO",
            "de.vw.exam.server.data.design.po.structure.XmPackagePO",
            "de.vw.exam.server.data.design.po.structure.XmSchemaPO",
            "de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO",
            "de.vw.exam.server.data.design.po.generatordata.XmChangeLogEntryPO",
            "de.vw.exam.server.data.design.po.softlock.XmSoftLockPO");

    /** The stack of current EntityManagers per session id, the current one on top. */
    private static final Map<String, Deque<Current>> CURRENT = new HashMap<>();

    /**
     * Built once on first use and shared by all sessions. It is read and set only inside the
     * synchronized getEntityManagerFactory.
     */
    private static EntityManagerFactory factory;

    private final String sessionId;

    private ExamEntityManagerProvider(final String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The provider of the session. All providers of one session id share its EntityManagers.
     */
    public static ExamEntityManagerProvider getInstance(final String sessionId) {
        // Each call returns a new object. The shared state lives in the static CURRENT map, keyed
        // by the session id.
        return new ExamEntityManagerProvider(Objects.requireNonNull(sessionId, "sessionId"));
    }

    public static synchronized EntityManagerFactory getEntityManagerFactory() {
        if (factory == null) {
            // The persistence unit is described in code. With excludeUnlistedClasses set, only the
            // classes in ENTITY_CLASSES are mapped.
            final ParsedPersistenceXmlDescriptor unit = new ParsedPersistenceXmlDescriptor(null);
            unit.setName("exam");
            unit.setTransactionType(PersistenceUnitTransactionType.RESOURCE_LOCAL);
            unit.setExcludeUnlistedClasses(true);
            unit.setValidationMode("NONE");
            unit.addClasses(ENTITY_CLASSES);
            final Map<String, Object> settings = new HashMap<>();
            settings.put(AvailableSettings.JPA_JDBC_URL, DbSettings.get(DbSettings.URL));
            settings.put(AvailableSettings.JPA_JDBC_USER, DbSettings.get(DbSettings.USER));
            settings.put(AvailableSettings.JPA_JDBC_PASSWORD, DbSettings.get(DbSettings.PASSWORD));
            settings.put(AvailableSettings.DEFAULT_SCHEMA, DbSettings.get(DbSettings.SCHEMA));
            // The Oracle dialect is chosen only for DatabaseKind.ORACLE, and every other kind gets
            // the PostgreSQL dialect.
            settings.put(AvailableSettings.DIALECT, DatabaseKindUtil.getDbKind(null) == DatabaseKind.ORACLE
                    ? "org.hibernate.dialect.Oracle12cDialect" : "org.hibernate.dialect.PostgreSQL10Dialect");
            // "none" leaves the schema as it is, so no tables are created or altered.
            settings.put(AvailableSettings.HBM2DDL_AUTO, "none");
            factory = new EntityManagerFactoryBuilderImpl(unit, settings).build();
        }
        return factory;
    }

    @Override
    public EntityManager getCurrentEntityManager() {
        return current().entityManager;
    }

    @Override
    public long getCurrentEntityManagerCreationTime() {
        return current().creationTime;
    }

    /**
     * Makes a new EntityManager with a begun transaction the current one of this session.
     */
    public void createCurrentEntityManager() {
        final EntityManager em = getEntityManagerFactory().createEntityManager();
        try {
            em.getTransaction().begin();
        } catch (final RuntimeException e) {
            em.close();
            throw e;
        }
        synchronized (CURRENT) {
            CURRENT.computeIfAbsent(sessionId, k -> new ArrayDeque<>()).push(new Current(em, System.currentTimeMillis()));
        }
    }

    /**
     * Commits or rolls back the transaction of the current EntityManager, closes it and makes the
     * one created before it current again.
     */
    public void closeCurrentEntityManager(final boolean commit) {
        final Current done;
        synchronized (CURRENT) {
            // current() throws IllegalStateException when the session has no stack, before
            // anything is popped.
            done = current();
            final Deque<Current> stack = CURRENT.get(sessionId);
            stack.pop();
            // An emptied stack is removed from the map, so a stack in the map is never empty and
            // peek in current() always finds a manager.
            if (stack.isEmpty()) {
                CURRENT.remove(sessionId);
            }
        }
        // The commit or rollback runs outside the lock on CURRENT. The manager is already popped,
        // so even if commit throws, the previous manager is current and this one is still closed
        // in finally.
        try {
            final EntityTransaction tx = done.entityManager.getTransaction();
            // A transaction that is no longer active is neither committed nor rolled back; the
            // manager is only closed.
            if (tx.isActive()) {
                if (commit) {
                    tx.commit();
                } else {
                    tx.rollback();
                }
            }
        } finally {
            done.entityManager.close();
        }
    }

    private Current current() {
        synchronized (CURRENT) {
            final Deque<Current> stack = CURRENT.get(sessionId);
            if (stack == null) {
                throw new IllegalStateException("Session " + sessionId + " has no current EntityManager");
            }
            return stack.peek();
        }
    }

    /**
     * Pairs a current EntityManager with the System.currentTimeMillis value taken when it was
     * pushed.
     */
    private static final class Current {
        final EntityManager entityManager;
        final long creationTime;

        Current(final EntityManager entityManager, final long creationTime) {
            this.entityManager = entityManager;
            this.creationTime = creationTime;
        }
    }
}
