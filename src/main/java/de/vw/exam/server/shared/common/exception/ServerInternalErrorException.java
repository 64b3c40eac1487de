/*
 * Server fault wrapping an unexpected cause. Its message is built from the given text, or from the
 * cause, plus an optional location.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * An unexpected error inside the server, with the exception that caused it.
 */
public class ServerInternalErrorException extends ServerFaultException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message; the cause's text is used when it is null
     * @param detail where the error occurred (a component or file name), or null
     * @param cause the exception that caused the error
     */
    public ServerInternalErrorException(final String message, final String detail, final Throwable cause) {
        super(message(message, detail, cause), cause);
    }

    private static String message(final String message, final String detail, final Throwable cause) {
        // Example: a null message, detail "a.xml" and an IOException with text "x" give
        // "java.io.IOException: x [a.xml]".
        final String text = (message == null && cause != null) ? cause.toString() : message;
        return (detail == null) ? text : text + " [" + detail + "]";
    }
}
