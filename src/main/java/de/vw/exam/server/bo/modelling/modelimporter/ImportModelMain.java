/*
 * Runs one model import from the command line inside an embedded EJB container. main turns the
 * flags into ImportOptions and treats any other argument as the export file. It then starts the
 * container, and startSession sets the caller context for a session of the configured model and
 * user. Next it looks up the local import API and imports with a console monitor. The process exit
 * code is 0 on success, 1 on a runtime failure and 2 when no file is given.
 */
package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.ImportOptions;
import de.vw.exam.server.bo.modelling.modelapi.api.job.NullProgressMonitor;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ImportModelAPILocal;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.data.core.base.DbSettings;
import de.vw.exam.server.shared.common.JobCanceledException;
import de.vw.exam.server.shared.common.ModelAndSessionId;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.modelapi.util.callercontext.CallerContextExtended;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Starts an import the way the server's caller does: in the embedded EJB container, for one session
 * of the model and user of the settings, in the model configuration with the lowest id.
 * <p>
 * Usage: {@code ImportModelMain [-mayDelete] [-doNotRefactor] [-importInLatest]
 * [-dontAskIfModelDomainMissing] [-mayExtendConfig] exportFile.zip}
 */
public final class ImportModelMain {

    private ImportModelMain() {
    }

    public static void main(final String[] args) throws NamingException {
        final ImportOptions options = new ImportOptions();
        File file = null;
        for (final String arg : args) {
            // Every argument that is not one of the five flags becomes the file, and the last such
            // argument wins. A misspelled flag such as "-maydelete" is therefore taken as the file
            // name.
            switch (arg) {
            case "-mayDelete" -> options.setMayDelete(true);
            case "-doNotRefactor" -> options.setDoNotRefactor(true);
            case "-importInLatest" -> options.setImportInLatest(true);
            case "-dontAskIfModelDomainMissing" -> options.setDontAskIfModelDomainMissing(true);
            case "-mayExtendConfig" -> options.setMayExtendConfig(true);
            default -> file = new File(arg);
            }
        }
        if (file == null) {
            System.err.println("usage: ImportModelMain [-mayDelete] [-doNotRefactor] [-importInLatest]"
                    + " [-dontAskIfModelDomainMissing] [-mayExtendConfig] exportFile.zip");
            // Exit code 2 marks a usage error, and the container is never started in that case.
            System.exit(2);
        }
        final Map<String, Object> props = new HashMap<>();
        // The EJB modules are taken from target/classes relative to the working directory, so the
        // program must be run from the project directory after a build.
        props.put(EJBContainer.MODULES, new File("target/classes"));
        final EJBContainer container = EJBContainer.createEJBContainer(props);
        // exitCode stays 1 unless importModel returns normally. Only RuntimeException is caught
        // and printed. Any other throwable leaves main after the container is closed in finally.
        int exitCode = 1;
        try {
            final String sessionId = startSession(container.getContext());
            final ImportModelAPILocal api = (ImportModelAPILocal) container.getContext()
                    .lookup("java:global/exam/ImportModelAPI!" + ImportModelAPILocal.class.getName());
            System.out.println("Importing " + file + " with " + options);
            // The session id set up by startSession is passed to the import together with the
            // console monitor, which may cancel the import at an enquiry.
            api.importModel(sessionId, file, options, new ConsoleMonitor());
            System.out.println("done");
            exitCode = 0;
        } catch (final RuntimeException e) {
            System.out.println("import failed: " + e.getMessage());
        } finally {
            container.close();
        }
        // System.exit runs only after the container has been closed in finally.
        System.exit(exitCode);
    }

    /**
     * Sets the caller context of a new session: model, user and current model configuration.
     *
     * @return the session id with the model name
     */
    static String startSession(final Context context) throws NamingException {
        // The session id combines the fixed name "main" with the exam.model setting. The same id
        // keys the EntityManager stack used below.
        final String sessionId = ModelAndSessionId.toSessionIdWithModel("main", DbSettings.get("exam.model"));
        CallerContext.setSessionIdWithModel(sessionId);
        CallerContext.setUserName(DbSettings.get("exam.user"));
        final ExamEntityManagerProvider provider = ExamEntityManagerProvider.getInstance(sessionId);
        // A temporary EntityManager is made current only to read the configuration id. It is
        // closed in finally, so the session is left without a current EntityManager.
        provider.createCurrentEntityManager();
        try {
            // min(id) selects the model configuration with the lowest id as the session's current
            // configuration.
            final Number configId = (Number) provider.getCurrentEntityManager()
                    .createNativeQuery("select min(id) from xmversionconfig").getSingleResult();
            CallerContextExtended.setCurrentModelConfigurationByID(configId.longValue(),
                    (IVersionConfigAPI) context.lookup("java:global/exam/VersionConfigAPILocal"),
                    (IModelAPI) context.lookup("java:global/exam/ModelAPILocal"));
        } finally {
            provider.closeCurrentEntityManager(true);
        }
        return sessionId;
    }

    /** Prints each task and asks each enquiry on standard input: yes goes on, anything else cancels. */
    private static final class ConsoleMonitor extends NullProgressMonitor {

        /**
         * One reader wraps System.in for the whole monitor, so buffered input is not lost between
         * enquiries.
         */
        private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

        @Override
        public void start(final int totalWork) {
            System.out.println("start (" + totalWork + " steps)");
        }

        @Override
        public void beginTask(final String name) {
            System.out.println("  " + name);
        }

        @Override
        public void askUser(final String enquiryId, final String[] args) {
            System.out.print(enquiryId + " " + Arrays.toString(args) + " - go on? (yes/no) ");
            System.out.flush();
            String answer;
            try {
                answer = in.readLine();
            } catch (final java.io.IOException e) {
                answer = null;
            }
            // The answer is trimmed and compared ignoring case, so " YES " goes on. A null answer,
            // from end of input or a read error, counts as no.
            if (!"yes".equalsIgnoreCase(answer == null ? "" : answer.trim())) {
                throw new JobCanceledException("model import");
            }
        }
    }
}
