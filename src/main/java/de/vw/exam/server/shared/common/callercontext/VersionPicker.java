/*
 * Immutable value holding one picker's id, target branch, domain and write permission. The kind is
 * accepted by the constructor and dropped.
 */
package de.vw.exam.server.shared.common.callercontext;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

/**
 * A version picker of the current model configuration: which versions of one domain the session
 * sees, and whether it may write them.
 */
public final class VersionPicker {

    /**
     * The picker's row id, a long, unlike the int branch id.
     */
    private final long id;
    private final int targetBranchId;
    /**
     * Boxed so that null can stand for the elements without a domain. CallerContext uses this
     * value as its map key.
     */
    private final Long domainId;
    /**
     * Only read through isWritable; the picker itself enforces nothing.
     */
    private final boolean writable;

    /**
     * @param id the id of the picker (XMVERSIONPICKER.id)
     * @param targetBranchId the branch the picker writes to
     * @param domainId the domain the picker is for, or null for the elements without a domain
     * @param kind the kind of the picker (not kept: nothing reads it)
     * @param writable whether the session may write through this picker
     */
    public VersionPicker(final long id, final int targetBranchId, final Long domainId, final VersionPickerKind kind,
            final boolean writable) {
        this.id = id;
        this.targetBranchId = targetBranchId;
        this.domainId = domainId;
        this.writable = writable;
    }

    public long getId() {
        return this.id;
    }

    public int getTargetBranchId() {
        return this.targetBranchId;
    }

    /** @return the domain of the picker, or null for the elements without a domain */
    public Long getDomainId() {
        return this.domainId;
    }

    public boolean isWritable() {
        return this.writable;
    }
}
