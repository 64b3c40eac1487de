/*
 * A mutable set of five import flags with a copy constructor and a text form; every flag starts
 * false.
 */
package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * The options of a model import. All are off by default.
 */
public class ImportOptions {

    /** Elements of the model that the file no longer holds may be deleted. */
    private boolean mayDelete;
    /** The references to moved elements are not refactored; the moves are made all the same. */
    private boolean doNotRefactor;
    /** The import works on the latest writable versions instead of the current configuration. */
    private boolean importInLatest;
    /** The user is not asked about model domains that the model lacks. */
    private boolean dontAskIfModelDomainMissing;
    /** An existing model configuration may be extended by the imported domains. */
    private boolean mayExtendConfig;

    public ImportOptions() {
        // all options off
    }

    /**
     * @param other the options to copy; null gives the defaults
     */
    public ImportOptions(final ImportOptions other) {
        // Copies every flag, so a later change to either object leaves the other as it was; a null
        // source leaves all flags false.
        if (other != null) {
            this.mayDelete = other.mayDelete;
            this.doNotRefactor = other.doNotRefactor;
            this.importInLatest = other.importInLatest;
            this.dontAskIfModelDomainMissing = other.dontAskIfModelDomainMissing;
            this.mayExtendConfig = other.mayExtendConfig;
        }
    }

    public boolean isMayDelete() {
        return mayDelete;
    }

    public void setMayDelete(final boolean mayDelete) {
        this.mayDelete = mayDelete;
    }

    public boolean doNotRefactor() {
        return doNotRefactor;
    }

    public void setDoNotRefactor(final boolean doNotRefactor) {
        this.doNotRefactor = doNotRefactor;
    }

    public boolean isImportInLatest() {
        return importInLatest;
    }

    public void setImportInLatest(final boolean importInLatest) {
        this.importInLatest = importInLatest;
    }

    public boolean isDontAskIfModelDomainMissing() {
        return dontAskIfModelDomainMissing;
    }

    public void setDontAskIfModelDomainMissing(final boolean dontAskIfModelDomainMissing) {
        this.dontAskIfModelDomainMissing = dontAskIfModelDomainMissing;
    }

    public boolean isMayExtendConfig() {
        return mayExtendConfig;
    }

    public void setMayExtendConfig(final boolean mayExtendConfig) {
        this.mayExtendConfig = mayExtendConfig;
    }

    @Override
    public String toString() {
        // Example with defaults: "ImportOptions [mayDelete=false, doNotRefactor=false,
        // importInLatest=false, dontAskIfModelDomainMissing=false, mayExtendConfig=false]".
        return toStringImpl(new StringBuilder(128).append("ImportOptions [")).append("]").toString();
    }

    /**
     * Appends the options, without brackets, to sb.
     */
    public StringBuilder toStringImpl(final StringBuilder sb) {
        // Returns the same builder, so a caller can embed the options in a longer text and keep
        // appending. A new flag must be added here and in the copy constructor, or it neither
        // shows in the text nor survives a copy.
        return sb.append("mayDelete=").append(mayDelete).append(", doNotRefactor=").append(doNotRefactor)
                .append(", importInLatest=").append(importInLatest).append(", dontAskIfModelDomainMissing=")
                .append(dontAskIfModelDomainMissing).append(", mayExtendConfig=").append(mayExtendConfig);
    }
}
