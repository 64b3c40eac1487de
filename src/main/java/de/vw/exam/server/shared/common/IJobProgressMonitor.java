/*
 * Lets a running job report progress in ticks, check for cancellation and ask the user questions.
 * Both a refused question and a cancellation end the job through JobCanceledException.
 */
package de.vw.exam.server.shared.common;

/**
 * Progress, cancellation and user enquiries of a running job. The caller of the job provides the
 * implementation.
 */
public interface IJobProgressMonitor {

    /** Starts the job, which takes the given number of ticks in total. */
    void start(int totalWork);

    /** Sets the text of the current (sub)task. */
    void beginTask(String name);

    /** Adds the given number of ticks to the work done. */
    void worked(int ticks);

    /** Whether the job was canceled. */
    boolean isCanceled();

    /**
     * @throws JobCanceledException when the job was canceled
     */
    default void checkCancel() {
        // Only polls isCanceled, so a job must call this at points where stopping is acceptable.
        // The thrown message reads "job was canceled".
        if (isCanceled()) {
            throw new JobCanceledException("job");
        }
    }

    /**
     * Asks the user the given enquiry. Returning normally means that the user agreed.
     *
     * @param enquiryId one of the EnquiryIds constants
     * @param args the values shown in the enquiry
     * @throws JobCanceledException when the user refused, which ends the job
     */
    void askUser(String enquiryId, String[] args);
}
