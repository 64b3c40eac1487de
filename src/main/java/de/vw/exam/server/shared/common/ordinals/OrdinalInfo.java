/*
 * Collects, for one child element keyed by its id, what the import and the current model
 * configuration say about its position, so both can be compared and a result written back. A
 * caller creates one per child and calls setImported and/or setExisting as it reads each source.
 * It then reads the flags and old ordinals and stores the computed position with setOrdinal.
 * Imported data wins in either call order: once setImported has run, kind, name and the working
 * ordinal are the import's.
 */
package de.vw.exam.server.shared.common.ordinals;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * The ordinal of one child element of a parent: the ordinal in the import, the ordinal in the
 * current model configuration, and the new ordinal that {@link Algorithms} calculates. Until then
 * the new ordinal is the imported one, or the existing one for a child that was not imported.
 */
public class OrdinalInfo {

    private final long elementId;
    private boolean imported;
    private boolean used;
    private int importedOrdinal;
    private boolean existing;
    private int existingOrdinal;
    private byte elementKind;
    private String name;
    private int ordinal;

    public OrdinalInfo(final Long elementId) {
        // Unboxing makes a null id throw NullPointerException.
        this.elementId = elementId.longValue();
    }

    /**
     * @param ordinal the ordinal in the import
     * @param kind the element kind
     * @param theName the element name
     * @param isUsed 1 if the import writes this element, else 0
     */
    public void setImported(final int ordinal, final byte kind, final String theName, final byte isUsed) {
        this.imported = true;
        this.importedOrdinal = ordinal;
        this.elementKind = kind;
        this.name = theName;
        // Any positive flag counts as used, while 0 or a negative value does not. A child that is
        // never imported keeps used false.
        this.used = isUsed > 0;
        this.ordinal = ordinal;
    }

    /**
     * @param ordinal the ordinal in the current model configuration
     * @param kind the element kind
     * @param theName the element name
     */
    public void setExisting(final int ordinal, final byte kind, final String theName) {
        this.existing = true;
        this.existingOrdinal = ordinal;
        // Skipping here keeps the import's kind, name and ordinal when setImported ran first. If
        // setImported runs later, it overwrites them anyway.
        if (!this.imported) {
            this.elementKind = kind;
            this.name = theName;
            this.ordinal = ordinal;
        }
    }

    public long getElementId() {
        return this.elementId;
    }

    public boolean isAttribute() {
        // The stored byte is widened to int and compared with the enum's value, 84 for ATTRIBUTE.
        return this.elementKind == ElementKind.ATTRIBUTE.getValue();
    }

    /** @return whether the import writes this element */
    public boolean isUsed() {
        return this.used;
    }

    public boolean isImported() {
        return this.imported;
    }

    public int getImportedOrdinal() {
        return this.importedOrdinal;
    }

    /** @return the new ordinal */
    public int getOrdinal() {
        return this.ordinal;
    }

    boolean isExisting() {
        return this.existing;
    }

    int getExistingOrdinal() {
        return this.existingOrdinal;
    }

    String getName() {
        return this.name;
    }

    /**
     * Package-private, so only code in this package can replace the working ordinal.
     */
    void setOrdinal(final int ordinal) {
        this.ordinal = ordinal;
    }
}
