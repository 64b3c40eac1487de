/*
 * Server fault carrying only a message, for an element that has no version in the current
 * configuration.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * An element has no version visible in the current model configuration.
 */
public class NonExistentVersionException extends ServerFaultException {

    private static final long serialVersionUID = 1L;

    public NonExistentVersionException(final String message) {
        super(message);
    }
}
