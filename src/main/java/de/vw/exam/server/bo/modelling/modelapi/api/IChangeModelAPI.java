package de.vw.exam.server.bo.modelling.modelapi.api;

import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;

import java.util.Collection;

/**
 * Writes changes of the model.
 */
public interface IChangeModelAPI {

    /**
     * Deletes the problems recorded for the elements in the current model configuration.
     *
     * @param sessionId the session with model
     * @param elementIds the elements
     */
    void deleteProblemsInCurrentConfig(String sessionId, Collection<Long> elementIds);

    /**
     * Writes the changes of the context into the model, through the writable pickers of the
     * current configuration. Soft locks are not checked; the import checks them itself.
     *
     * @param sessionId the session with model
     * @param ctx the changes, as a refactoring computed them
     */
    void saveOnImport(String sessionId, SaveContext ctx);
}
