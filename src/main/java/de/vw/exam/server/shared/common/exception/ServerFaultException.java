/*
 * Base unchecked exception of all the server's faults, with a message and an optional cause.
 * Subclasses inherit the rollback ApplicationException behaviour, because that annotation is
 * inherited by default.
 */
package de.vw.exam.server.shared.common.exception;

import javax.ejb.ApplicationException;

/**
 * A fault the server reports to its caller. The importers pass these on unchanged and wrap every
 * other exception in a ServerInternalErrorException. The container passes them on unchanged too,
 * and rolls the transaction back.
 */
@ApplicationException(rollback = true)
public class ServerFaultException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServerFaultException(final String message) {
        super(message);
    }

    public ServerFaultException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
