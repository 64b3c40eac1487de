/*
 * Maps each attachment kind to the number that is stored in the database and written to export
 * files.
 */
package de.vw.exam.server.data.design.po.types;

/**
 * Kind of an attachment. The value is stored in the attachtype columns of XMIMPORTATTACHMENT and
 * XMELMTATTACHMENT and written as a number into the ATTACHTYPE column of export files. Only the kind
 * the importer reads is listed.
 */
public enum XmAttachmentKind {
    /** A library module: a ZIP of Python files that carry signatures. */
    LIB_MODULE(5);

    /**
     * This number, not the ordinal, is what gets stored, so the constants can be reordered without
     * changing stored data.
     */
    private final int value;

    XmAttachmentKind(final int value) {
        this.value = value;
    }

    /** @return the stored number */
    public int getValue() {
        return value;
    }
}
