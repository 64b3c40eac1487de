/*
 * Server fault raised when an import's model configuration cannot be created, while its imported
 * contents remain.
 */
package de.vw.exam.server.shared.common.exception;

/**
 * The model configuration of an import could not be created. The imported contents stay.
 */
public class ModelConfigNotCreatedException extends ServerFaultException {

    private static final long serialVersionUID = 1L;

    public ModelConfigNotCreatedException(final String message) {
        super(message);
    }
}
