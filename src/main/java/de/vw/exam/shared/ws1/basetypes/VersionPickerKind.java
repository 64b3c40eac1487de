/*
 * Pairs the two version picker kinds with their one-letter stored literals and converts a literal
 * back by comparing it with each constant's.
 */
package de.vw.exam.shared.ws1.basetypes;

/**
 * Kinds of version pickers. The literal is stored in XMVERSIONPICKER.pickerkind.
 */
public enum VersionPickerKind {
    /** The writable picker of a domain: it picks the latest versions. */
    LATEST("W"),
    /** The one picker without a domain, for elements that are not versioned (branch 1). */
    NON_VERSIONED("N");

    private final String literal;

    VersionPickerKind(final String literal) {
        this.literal = literal;
    }

    /**
     * @param literal a stored pickerkind, may be null
     * @return the kind, or null for null or another literal
     */
    public static VersionPickerKind get(final String literal) {
        for (final VersionPickerKind kind : values()) {
            // Calling equals on the constant's literal means a null argument simply does not
            // match. The comparison is case-sensitive, so "w" gives null.
            if (kind.literal.equals(literal)) {
                return kind;
            }
        }
        return null;
    }

    /** @return the stored literal */
    public String getLiteral() {
        return this.literal;
    }
}
