/*
 * Holds one immutable line of a model configuration, tying a domain to the version picker that
 * serves it, along with the picker's kind, target branch and writability. VersionConfigData groups
 * and merges these lines, and the inheritance checker compares their picker ids and writable
 * flags.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.mc;

/**
 * One line of a model configuration: the version picker used for a domain.
 */
public class DomainPickerMapping {

    /**
     * Null stands for the elements without a domain, and VersionConfigData's maps and sets group
     * that null key like any other.
     */
    private final Long domainId;
    private final long pickerId;
    private final String pickerKind;
    private final int targetBranchId;
    private final boolean writable;

    /**
     * @param domainId the domain, or null for the elements without a domain
     * @param pickerId the picker
     * @param pickerKind the stored kind of the picker ('W', 'N', 'P', ...)
     * @param targetBranchId the branch of the picker
     * @param writable whether the line is writable
     */
    public DomainPickerMapping(final Long domainId, final long pickerId, final String pickerKind,
            final int targetBranchId, final boolean writable) {
        this.domainId = domainId;
        this.pickerId = pickerId;
        this.pickerKind = pickerKind;
        this.targetBranchId = targetBranchId;
        this.writable = writable;
    }

    public Long getDomainId() {
        return domainId;
    }

    public long getPickerId() {
        return pickerId;
    }

    public String getPickerKind() {
        return pickerKind;
    }

    public int getTargetBranchId() {
        return targetBranchId;
    }

    public boolean isWritable() {
        return writable;
    }
}
