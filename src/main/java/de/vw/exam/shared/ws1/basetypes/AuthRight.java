/*
 * Enumerates the four rights on an element, each with a one-letter literal for its database row.
 * Only a getter for the literal exists, with no lookup from a literal back to a right.
 */
package de.vw.exam.shared.ws1.basetypes;

/**
 * Access rights on an element. The literal is stored in XMAUTHRELUSER2ELEMENT.authority, one row
 * per right.
 */
public enum AuthRight {
    VISIBLE("V"),
    READABLE("R"),
    WRITABLE("W"),
    ADMIN("A");

    private final String literal;

    AuthRight(final String literal) {
        this.literal = literal;
    }

    /** @return the stored literal */
    public String getLiteral() {
        return this.literal;
    }
}
