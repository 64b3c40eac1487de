/*
 * Gives access to a session's current entity manager and its creation time, which serves as the
 * write timestamp of its transaction.
 */
package de.vw.exam.server.shared.common.em;

import javax.persistence.EntityManager;

/**
 * Gives the current EntityManager of a session and the time it was created.
 */
public interface IExamEntityManagerProvider {

    EntityManager getCurrentEntityManager();

    /**
     * The creation time of the current EntityManager in epoch milliseconds. It is the timestamp of
     * everything its transaction writes.
     */
    long getCurrentEntityManagerCreationTime();
}
