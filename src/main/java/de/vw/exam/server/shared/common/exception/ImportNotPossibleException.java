/*
 * Import failure exception whose message lists each detail on its own indented line under the main
 * text.
 */
package de.vw.exam.server.shared.common.exception;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The import cannot be done. The details (for example the offending items or values) are shown
 * in the message, one per line.
 */
public class ImportNotPossibleException extends ServerFaultException {

    private static final long serialVersionUID = 1L;

    public ImportNotPossibleException(final String message, final Throwable cause) {
        // Delegates with an empty detail list, so the message stays exactly as given.
        this(message, cause, Collections.<String>emptyList());
    }

    public ImportNotPossibleException(final String message, final Throwable cause, final String... details) {
        this(message, cause, Arrays.asList(details));
    }

    public ImportNotPossibleException(final String message, final Throwable cause, final List<String> details) {
        super(message(message, details), cause);
    }

    private static String message(final String message, final List<String> details) {
        // String.valueOf writes "null" for a missing message. Example: "Cannot import" with
        // details "a" and "b" gives "Cannot import\n  a\n  b". With no details the message is
        // unchanged.
        final StringBuilder b = new StringBuilder(String.valueOf(message));
        for (final String detail : details) {
            b.append("\n  ").append(detail);
        }
        return b.toString();
    }
}
