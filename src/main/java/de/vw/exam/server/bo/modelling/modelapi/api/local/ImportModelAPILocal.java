package de.vw.exam.server.bo.modelling.modelapi.api.local;

import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.shared.common.IJobProgressMonitor;

import java.io.File;

/**
 * Local business interface of the model import bean.
 */
public interface ImportModelAPILocal {

    /**
     * Imports the model export file into the current model of the caller context: loads and merges
     * it, publishes the imported domains and imports the model configuration.
     *
     * @param sessionId the session with model, as the caller context holds it
     * @param file the export file (a ZIP)
     * @param options the import options
     * @param monitor progress, cancellation and user enquiries
     */
    void importModel(String sessionId, File file, ImportOptions options, IJobProgressMonitor monitor);
}
