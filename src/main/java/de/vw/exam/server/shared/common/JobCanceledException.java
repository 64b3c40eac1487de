/*
 * Exception that ends a canceled job; its message is built from the job's name.
 */
package de.vw.exam.server.shared.common;

import de.vw.exam.server.shared.common.exception.ServerFaultException;

/**
 * Ends a job that was canceled or whose enquiry the user refused. It is a server fault, so the
 * import passes it on unchanged.
 */
public class JobCanceledException extends ServerFaultException {

    private static final long serialVersionUID = 1L;

    /**
     * @param what the job that was canceled, e.g. "model import"
     */
    public JobCanceledException(final String what) {
        // Example: "model import" gives the message "model import was canceled".
        super(what + " was canceled");
    }
}
