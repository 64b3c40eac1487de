/*
 * Supplies a progress monitor for jobs that run without anyone watching. Every call does nothing,
 * cancellation is never reported, and askUser returns at once, which callers take as agreement.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.job;

import de.vw.exam.server.shared.common.IJobProgressMonitor;

/**
 * A monitor that shows nothing, is never canceled and agrees to every enquiry. Subclasses show or ask
 * what they override.
 */
public class NullProgressMonitor implements IJobProgressMonitor {

    /**
     * A single shared object serves every caller because the class holds no state.
     */
    public static final NullProgressMonitor INSTANCE = new NullProgressMonitor();

    protected NullProgressMonitor() {
    }

    @Override
    public void start(final int totalWork) {
        // nothing to show
    }

    @Override
    public void beginTask(final String name) {
        // nothing to show
    }

    @Override
    public void worked(final int ticks) {
        // nothing to show
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void askUser(final String enquiryId, final String[] args) {
        // no user to ask: returning means agreement
    }
}
