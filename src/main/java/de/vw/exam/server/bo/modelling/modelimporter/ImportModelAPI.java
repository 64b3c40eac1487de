/*
 * Stateless EJB that runs a model import as up to three separate container transactions.
 * importModel looks up its own business object, so that importContents, publishContents and
 * importModelConfig each go through the container and get their REQUIRES_NEW transaction. A plain
 * call on this would not get that. One ImportParameters object carries state from step to step:
 * the import step fills in the model export, the id map, the config lines and the deleted elements
 * that the later steps read. Error messages from the config import are collected and thrown only
 * after the caller context has been restored.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.modelling.modelapi.api.HoldRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IChangeModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IRefactorModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ChangeModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ImportModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ModelAPILocal;
import de.vw.exam.server.bo.modelling.modelapi.api.local.RefactorModelAPILocal;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelExport;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.util.ImportIdMap;
import de.vw.exam.server.data.design.po.structure.XmVersionConfigLinePO;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.annotation.ExamInterceptors;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.em.CreateCurrentEntityManagerInterceptor;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.exception.ModelConfigNotCreatedException;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;

import java.io.File;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.eclipse.jdt.annotation.Checks;

@Stateless
@Local(ImportModelAPILocal.class)
@LocalBean
@ExamInterceptors(CreateCurrentEntityManagerInterceptor.class)
public class ImportModelAPI implements ImportModelAPILocal {

    @Resource
    private SessionContext sessionContext;
    @EJB(lookup = "java:global/exam/ModelAPILocal")
    private ModelAPILocal modelAPI;
    @EJB(lookup = "java:global/exam/VersionConfigAPILocal")
    private IVersionConfigAPI versionConfigAPI;
    @EJB(lookup = "java:global/exam/RefactorModelAPILocal")
    private RefactorModelAPILocal refactorModelAPI;
    @EJB(lookup = "java:global/exam/ChangeModelAPILocal")
    private ChangeModelAPILocal changeModelAPI;

    /**
     * Each accessor turns a missing injected resource into an exception at first use, instead of a
     * later null dereference.
     */
    public SessionContext sessionContext() {
        return Checks.requireNonNull(sessionContext);
    }

    public IModelAPI modelAPI() {
        return Checks.requireNonNull(modelAPI);
    }

    public IChangeModelAPI changeModelAPI() {
        return Checks.requireNonNull(changeModelAPI);
    }

    public IVersionConfigAPI versionConfigAPI() {
        return Checks.requireNonNull(versionConfigAPI);
    }

    public IRefactorModelAPI refactorModelAPI() {
        return Checks.requireNonNull(refactorModelAPI);
    }

    @Override
    public void importModel(final String sessionId, final File file, final ImportOptions options,
            final IJobProgressMonitor monitor) {
        // The container proxy is needed so that each of the following calls starts its own
        // transaction.
        @SuppressWarnings("null")
        final ImportModelAPI importModelAPI = sessionContext().getBusinessObject(ImportModelAPI.class);
        // Created here and shared by all three transactions as the carrier of import state.
        final ImportParameters params = new ImportParameters(options, monitor);
        // Commits on its own before the later steps; if it throws, none of them run.
        importModelAPI.importContents(sessionId, file, params); // in NEW transaction

        // Runs between the import transaction and the publishing transaction.
        modelAPI().clearCache(CallerContext.getCurrentModelName());

        List<String> errMsg = null;
        final CModelExport modelExport = params.getModelExport();
        // Without a model export from the import step, publishing and config import are skipped
        // and errMsg stays null.
        if (modelExport != null) {
            importModelAPI.publishContents(sessionId, modelExport, params); // in NEW transaction
            // Config import reports its problems as returned messages rather than by throwing.
            errMsg = importModelAPI.importModelConfig(sessionId, modelExport, params); // in NEW transaction
        }

        // Re-applies the caller context's current model configuration by its own id; this happens
        // before the error check, so it also runs when an exception follows.
        final Long currentModelConfigurationId = CallerContext.getCurrentModelConfigurationId();
        CallerContextExtended.setCurrentModelConfigurationByID(currentModelConfigurationId, versionConfigAPI, modelAPI);

        if ((errMsg != null) && !errMsg.isEmpty()) {
            final StringBuilder exceptionMsg = new StringBuilder();
            for (final String err : errMsg) {
                exceptionMsg.append(err).append("\n");
            }
            // Drops the trailing newline, so the messages "a" and "b" become "a\nb"; the list is
            // known to be non-empty here.
            exceptionMsg.deleteCharAt(exceptionMsg.length() - 1);
            throw new ModelConfigNotCreatedException(exceptionMsg.toString());
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void importContents(final String sessionId, final File file, final ImportParameters params) {
        final HoldRefactorModelAPI hasRefactorModelAPI = new HoldRefactorModelAPI(modelAPI(), changeModelAPI(),
                refactorModelAPI());
        // The importer reads the file and fills params, including the model export that
        // importModel checks afterwards.
        final ModelImporter imp = new ModelImporter(hasRefactorModelAPI, versionConfigAPI(), params.getMonitor());
        imp.importContents(file, params);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void publishContents(final String sessionId, final CModelExport modelExport, final ImportParameters params) {
        // A null export is rejected, since this public method can be called without the check in
        // importModel.
        if (modelExport == null) {
            throw new ImportNotPossibleException("modelExport is null", null);
        }

        final ImportIdMap idMap = params.getIdMap();
        // The creation time of this transaction's entity manager serves as the transaction time
        // for the published data.
        final long txTime = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManagerCreationTime();

        final ModelConfigImporter imp = new ModelConfigImporter(modelAPI(), changeModelAPI(), versionConfigAPI(),
                params.getMonitor(), txTime);
        final List<String> elementsDeleted = params.getElementsDeleted();
        // Uses the id map, config lines and deleted-element ids gathered during the import step.
        imp.publishContents(modelExport, idMap, params.getConfigLinePOs(), elementsDeleted);

        // Baselines are created after the contents are published, within the same transaction.
        imp.createBaselines(modelExport, idMap);
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public List<String> importModelConfig(final String sessionId, final CModelExport modelExport,
            final ImportParameters params) {
        if (modelExport == null) {
            throw new ImportNotPossibleException("modelExport is null", null);
        }

        final List<XmVersionConfigLinePO> configLinePOs = params.getConfigLinePOs();
        final long txTime = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManagerCreationTime();

        final ModelConfigImporter imp = new ModelConfigImporter(modelAPI(), changeModelAPI(), versionConfigAPI(),
                params.getMonitor(), txTime);
        // Returns the collected error messages, which importModel turns into a single exception.
        return imp.importModelConfig(modelExport, params, configLinePOs);
    }

}
