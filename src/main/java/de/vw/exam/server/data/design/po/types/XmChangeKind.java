/*
 * Pairs each change kind with the one-letter literal stored for it.
 */
package de.vw.exam.server.data.design.po.types;

/**
 * Kind of a change-log entry. The literal is stored in XMGENCHANGELOG.changekind.
 */
public enum XmChangeKind {
    CREATE("C"),
    MODIFY("M");

    private final String literal;

    XmChangeKind(final String literal) {
        this.literal = literal;
    }

    /** @return the stored literal, "C" or "M" */
    public String getLiteral() {
        return literal;
    }

    /** @return the name of the constant */
    public String getName() {
        // Returns the constant name, e.g. "CREATE", not the stored literal "C".
        return name();
    }
}
