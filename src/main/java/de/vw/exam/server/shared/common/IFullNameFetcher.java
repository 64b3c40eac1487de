package de.vw.exam.server.shared.common;

/**
 * Gives the full name of an element (its path in the model) when a message needs it.
 */
public interface IFullNameFetcher {

    /** @return the full name of the element */
    String getFullName();
}
