package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.bo.modelling.modelimporter.sql.ESqlSignaturesAll;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESqlSignaturesWrite;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.core.signature.ExamSignature;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jdt.annotation.Checks;

public class SignatureMaker extends DBWorker {
    
    /**
     * One unit of work: who selects the write statement, elementid is bound as the row key, and
     * calculateJob fills signature or, on a security error, exception.
     */
    private static class SignJob {
        final int who;
        final long elementid;
        final String content;
        String signature;
        GeneralSecurityException exception;
        
        public SignJob(int who, long elementid, String content) {
            super();
            this.who = who;
            this.elementid = elementid;
            this.content = StringUtil.nonNull(content);
        }
    }
    
    protected static final ExamLogger LOGGER = ExamLogger.getLogger(SignatureMaker.class);
    
    /**
     * Progress budget for the signing phase; it is also the queue length that triggers processing
     * and the initial capacity of the cache.
     */
    private static final int TOTAL_TICKS_FOR_SIGNATURES = 100;

    private final SignatureGenerator signatureGenerator;
    
    private int maxSignatureCount = 0;
    private int signatureCount = 0;
    /**
     * Signatures per progress tick, derived from the total count; it stays 1 if the count query
     * returns no row, and becomes 0 when fewer than 100 signatures are expected.
     */
    private int tickModulo = 1;
    private int remainingTicks = TOTAL_TICKS_FOR_SIGNATURES; 
    
    /**
     * who index of the statement that holds the open batch, or -1 before the first row is batched.
     */
    private int oldWho = -1;
    /**
     * Approximate size of the open batch, one plus the signature length per row, used to flush
     * after roughly 30000 characters.
     */
    private int batched = 0;

    /**
     * One lazily prepared statement per ESqlSignaturesWrite entry, indexed by who.
     */
    private final PreparedStatement[] stmts =
            new PreparedStatement[ESqlSignaturesWrite.getAll().size()];

    private final Deque<SignJob> toDo = new ArrayDeque<>(1);
    private volatile int processing = 0;
    private final Deque<SignJob> done = new ArrayDeque<>(1);
    /**
     * Maps content to signature, filled only for contents accepted by shouldCacheSignature.
     */
    private final Map<String, String> signatures = new ConcurrentHashMap<>(TOTAL_TICKS_FOR_SIGNATURES);

    public SignatureMaker(ConnectionWrapper conn, DatabaseKind dbKind, IJobProgressMonitor monitor)
            throws GeneralSecurityException, IOException {
        super(monitor, conn, dbKind, LOGGER, ImportLogCode.DBG);
        this.signatureGenerator = SignatureGenerator.getDefault();
    }

    /**
     * Prepares the statement for a who index on first use and keeps it in stmts, so who must be a
     * valid index into that array.
     */
    private PreparedStatement getWriteStatement(int who) throws SQLException {
        PreparedStatement stmt = stmts[who];
        if (stmt != null) {
            return stmt;
        }
        ESqlSignaturesWrite sql = ESqlSignaturesWrite.getForIndex(who);
        stmt = prepareStatement(sql);
        stmts[who] = stmt;
        return stmt;
    }
    
    /**
     * Returns true once 101 jobs are queued, telling the reading loop to drain the queue before it
     * reads more rows.
     */
    private synchronized boolean addNew(SignJob job) {
        toDo.addLast(job);
        return toDo.size() > TOTAL_TICKS_FOR_SIGNATURES;
    }
    
    private synchronized void addFinished(SignJob job) {
        done.addLast(job);
        --processing;
    }
    
    private synchronized SignJob getFinished() {
        return done.pollFirst();
    }
    
    /**
     * Increments processing only when a job was actually taken, keeping it paired with the
     * decrement in addFinished.
     */
    private synchronized SignJob getNew() {
        SignJob job = toDo.pollFirst();
        if (job != null) {
            ++processing;
        }
        return job;
    }
    
    /**
     * Closes each prepared statement and clears its slot; try-with-resources skips null slots of
     * statements never prepared.
     */
    private void dispose() {
        try {
            for (int i = 0; i < stmts.length; ++i) {
                try (PreparedStatement closeme = stmts[i]) {
                    // the try-with-resources block closes the statement on exit
                    stmts[i] = null;
                }
            }
        } catch (SQLException e) {
            // errors while closing are ignored
        }
    }

    /**
     * Returns at once when the generator reports that no signatures are wanted. The count query
     * only sizes progress reporting; the read query supplies the who, elementid and content
     * columns.
     */
    public void calculateSignatures()
            throws GeneralSecurityException, SQLException, InterruptedException {
        if (!signatureGenerator.shouldGenerateSignatures()) {
            return;
        }
        monitor.beginTask("Creating Signatures...");
        // Schritt 1: Total Anzahl der zu schreibenden Signaturen holen, Ticks für Signaturen updaten
        String sql = ESqlSignaturesAll.SIGNATURE_COUNT_FIELDS.get(dbKind);
        try (ResultSet rs = conn.getStatement().executeQuery(sql)) {
            if (rs.next()) {
                maxSignatureCount = rs.getInt("cnt");
                // For example, 2500 expected signatures give one tick every 25 signatures.
                tickModulo = maxSignatureCount / TOTAL_TICKS_FOR_SIGNATURES;
            }
        } catch (SQLException e) {
            // A failure of the count query is rethrown wrapped in ServerInternalErrorException.
            throw new ServerInternalErrorException(e.getMessage(), "SignatureMaker", e);
        }
        // Schritt 2: zu signierende Felder holen
        sql = ESqlSignaturesAll.SIGNATURE_READ_FIELDS.get(dbKind);
        try (ResultSet rs = conn.getStatement().executeQuery(sql)) {
            while (rs.next()) {
                SignJob newJob = new SignJob(rs.getInt("who"), rs.getLong("elementid"), rs.getString("content"));
                if (addNew(newJob)) {
                    processFinishedJobs(false);
                }
            }
            // The final drain passes cleanup true, so writing the remaining finished jobs also
            // keeps the loop going.
            processFinishedJobs(true);
            // The last batch is never flushed by writeJobResult, since no later row changes who or
            // overflows the size, so it is executed here; oldWho stays -1 when no row was read.
            if (oldWho >= 0) {
                getWriteStatement(oldWho).executeBatch();
            }
        } finally {
            // Runs even when signing or writing fails, so statements are closed on those paths
            // too.
            dispose();
        }
        // Reports the ticks left unused, for example all 100 when fewer than 100 signatures were
        // expected.
        monitor.worked(remainingTicks);
        TemporaryTables.publishTemporaryTableData(conn.getStatement());
    }
    
    private void processFinishedJobs(boolean cleanup) throws GeneralSecurityException, SQLException, InterruptedException {
        boolean didCalculate = false;
        boolean didWrite;
        boolean didSomethingRelevant;
        do {
            didWrite = writeAllFinishedJobs();
            if (!didWrite) {
                didCalculate = calculateJob();
            }
            didSomethingRelevant = didCalculate || (cleanup && didWrite);
            if (!didSomethingRelevant && processing > 0) {
                Thread.sleep(100); // wait for pending calculations
            }
        } while (didSomethingRelevant || processing > 0);
    }
    
    /**
     * Returns false when done was empty, which makes the caller sign a new job instead.
     */
    private boolean writeAllFinishedJobs() throws GeneralSecurityException, SQLException {
        SignJob job = getFinished();
        if (job == null) {
            return false;
        }
        // report progress and batch the results of the finished jobs
        do {
            handleProgress(job);
            writeJobResult(job);
            job = getFinished(); // get next finished job
        } while(job != null);
        return true;
    }

    /**
     * A signing failure stored in the job is thrown here, ending the whole run before the job is
     * counted or written; cancellation is checked once per job.
     */
    private void handleProgress(SignJob job) throws GeneralSecurityException {
        if (job.exception != null) {
            throw job.exception;
        }
        monitor.checkCancel();
        ++signatureCount;
        // The message is refreshed every 10 signatures; below, a tick is reported every tickModulo
        // signatures until all 100 are used, and a tickModulo of 0 skips ticking here.
        if (signatureCount % 10 == 0) {
            String msg = "Creating Signatures (" + signatureCount + "/" + maxSignatureCount + ")...";
            monitor.beginTask(msg);
        }
        // 100 Ticks für Signaturen nutzen
        if ((tickModulo > 0) && (signatureCount % tickModulo == 0) && (remainingTicks > 0)) {
            monitor.worked(1);
            --remainingTicks;
        }
    }
    
    /**
     * Flushes the open batch before switching to another who statement, since each batch belongs
     * to one statement, or once the batch passed 30000. With 40-character signatures each row adds
     * 41, so 732 rows give 30012 and the 733rd row triggers the flush.
     */
    private void writeJobResult(SignJob job) throws SQLException {
        if ((job.who != oldWho && oldWho >= 0) || batched > 30000) {
            getWriteStatement(oldWho).executeBatch();
            batched = 0;
        }
        PreparedStatement ps = getWriteStatement(job.who);
        // Parameter 1 is the signature and parameter 2 the element id; jobs holding an exception
        // were already thrown in handleProgress.
        String sign = Checks.requireNonNull(job.signature);
        ps.setString(1, sign);
        ps.setLong(2, job.elementid);
        ps.addBatch();
        batched += 1 + sign.length();
        oldWho = job.who;
    }
    
    private boolean calculateJob() {
        SignJob job = getNew();
        if (job == null) {
            return false;
        }
        
        String content = job.content;
        String knownSignature = null;
        try {
            boolean shouldCache = shouldCacheSignature(content);
            if (shouldCache) {
                // reuse the signature of equal content
                knownSignature = signatures.get(content);
            }
            if (knownSignature == null) {
                ExamSignature signature = signatureGenerator.generateSignature(content, StandardCharsets.UTF_8);
                knownSignature = signature.getSignature();
                if (shouldCache) {
                    signatures.put(content, knownSignature);
                }
            }
            job.signature = knownSignature;
        } catch (GeneralSecurityException e) {
            job.exception = e;
        }
        addFinished(job);
        return true;
    }

    /**
     * For example "<a/>" and "true" are cached, while XML containing Ref=", XML of 150 characters
     * or more, and other text of 20 characters or more are not.
     */
    private static boolean shouldCacheSignature(String content) {
        // only short contents are cached, to keep the memory used by the cache small
        boolean isXML = content.startsWith("<");
        boolean containsRef = content.contains("Ref=\"");
        if (isXML) {
            if (containsRef) {
                // contains a reference section
                return false;
            }
            // do not cache large XML documents
            return content.length() < 150;
        }
        // not XML content
        return content.length() < 20;
    }
}
