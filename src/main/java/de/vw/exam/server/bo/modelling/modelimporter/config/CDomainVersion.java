/*
 * Describes one domain version referenced by a model configuration: the raw domain and baseline
 * ids from the model, the mapped domain id, and either a baseline kind or a mapped baseline id.
 * The branch id stays 0 until setBranchId is called.
 */
package de.vw.exam.server.bo.modelling.modelimporter.config;

public class CDomainVersion {

    public static final CDomainVersion[] NONE = new CDomainVersion[0];

    private final Long mappedDomainID;
    private long mappedBaselineId; // = 0 for kinded baselines
    private final String baselineKind;
    private final String rawDomainId;
    private final String rawBaseline;
    private int branchId;

    public CDomainVersion(Long mappedDomainID, String baselineKind, String rawDomainId, String rawBaseline) {
        this.mappedDomainID = mappedDomainID;
        this.baselineKind = baselineKind;
        this.rawDomainId = rawDomainId;
        this.rawBaseline = rawBaseline;
    }

    public Long getMappedDomainID() {
        return mappedDomainID;
    }
    
    /**
     * Unboxes mappedDomainID, so a null id would throw NullPointerException here;
     * ConvertModelExport always passes a non-null value.
     */
    public long getMappedDomainId() {
        return mappedDomainID;
    }

    public String getRawDomainId() {
        return rawDomainId;
    }

    public long getMappedBaselineId() {
        return mappedBaselineId;
    }

    /**
     * Returns this so the converter can chain it after the constructor.
     */
    public CDomainVersion setMappedBaselineId(long newMappedBaselineId) {
        this.mappedBaselineId = newMappedBaselineId;
        return this;
    }

    public String getBaselineKind() {
        return baselineKind;
    }

    public String getRawBaseline() {
        return rawBaseline;
    }

    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    @Override
    public String toString() {
        return "CDomainVersion [rawDomId=" + rawDomainId + ", rawBl=" + rawBaseline + ", domId=" + mappedDomainID
                + ", blKind=" + baselineKind + ", blId=" + mappedBaselineId + ", branchId=" + branchId + "]";
    }
}
