/*
 * Exposes the JDBC connection behind a Hibernate session for plain SQL. Pending JPA changes are
 * flushed before any statement is handed out, so the SQL sees entity changes made earlier in the
 * same transaction.
 */
package de.vw.exam.server.data.core.hibernate;

import de.vw.exam.server.data.core.base.DbSettings;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.hibernate.Session;

/**
 * The JDBC connection of an EntityManager. SQL run through it and the JPA work of the
 * EntityManager share one transaction, so each sees the other's changes.
 */
public class ConnectionWrapper {

    private final EntityManager entityManager;
    private final Connection connection;
    /** Shared by all callers; created again after a caller closed it. */
    private Statement statement;

    public ConnectionWrapper(final EntityManager entityManager) {
        this.entityManager = entityManager;
        // doReturningWork returns the session's connection itself; the connection stays owned by
        // the session and is never closed here.
        this.connection = entityManager.unwrap(Session.class).doReturningWork(c -> c);
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * The shared statement of this connection. Pending JPA changes are flushed first.
     */
    public Statement getStatement() throws SQLException {
        flush();
        // Under JDBC rules, running the shared statement again closes its previous ResultSet, so a
        // caller must finish reading before another caller runs SQL through it.
        if (statement == null || statement.isClosed()) {
            statement = connection.createStatement();
        }
        return statement;
    }

    /**
     * A new statement, closed by the caller. Pending JPA changes are flushed first.
     */
    public PreparedStatement prepareStatement(final String sql) throws SQLException {
        flush();
        return connection.prepareStatement(sql);
    }

    /**
     * The database schema of the settings.
     */
    public String getSchema() {
        return DbSettings.get(DbSettings.SCHEMA);
    }

    public static RuntimeException convertException(final SQLException e) {
        return new ServerInternalErrorException(e.getMessage(), "SQLState " + e.getSQLState(), e);
    }

    private void flush() {
        // Flushing needs an open EntityManager with an active transaction, since JPA rejects a
        // flush without one; otherwise nothing is flushed.
        if (entityManager.isOpen() && entityManager.getTransaction().isActive()) {
            entityManager.flush();
        }
    }
}
