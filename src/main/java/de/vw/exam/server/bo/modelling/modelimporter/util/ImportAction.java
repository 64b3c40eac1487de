package de.vw.exam.server.bo.modelling.modelimporter.util;

/**
 * Enumeration für in Importdatei verwendete ActionCodes
 * 
 */
public enum ImportAction {
    /** bisher nicht definiert */
    NOT_DEFINED('0'),
    /** Aktualisierung */
    UPDATE('U'),
    /** toter Link */
    DEAD_LINK('L'),
    /** neues Element */
    NEW_ELEMENT('E'),
    /** erste Version/revision des Elements */
    FIRST_VERSION('F'),
    /** neue Version/revision eines Elements auf dem selben branch */
    NEW_VERSION('V'),
    /** erste Version/revision des Elements auf einem neuen branch */
    CHANGE_BRANCH('C'),
    /** ungültiger Code */
    ILLEGAL('X');

    /**
     * Zugriff auf {@link ImportAction} per Index: Bildet Indizes von 0 bis maxIndex auf die ImportActions ab, fehlende Stellen sind mit
     * {@link #NOT_DEFINED} belegt.
     */
    private static final ImportAction[] VALUES;

    /**
     * The smallest code except NOT_DEFINED. With the codes shown this is 'C' (67).
     */
    private static final int OFFSET;

    static {
        // The start values are the byte extremes (127 and -128), so any real code replaces them.
        byte min = 0x7F;
        byte max = (byte) 0x80;
        // alle enum-Werte durchlaufen
        final ImportAction[] array = ImportAction.values();
        // Offset ermitteln
        for (final ImportAction action : array) {
            // NOT_DEFINED is left out so that '0' (48) does not widen the table. Codes outside the
            // range map to NOT_DEFINED anyway.
            if (action != NOT_DEFINED) {
                final byte value = action.getAction();
                if (min > value) {
                    min = value;
                }
                if (max < value) {
                    max = value;
                }
            }
        }
        OFFSET = min;
        // Array erzeugen und auf NOT_DEFINED initialisieren
        VALUES = new ImportAction[max - min + 1];
        for (int i = 0; i < VALUES.length; i++) {
            VALUES[i] = NOT_DEFINED;
        }
        // Array mit Werten belegen
        for (final ImportAction action : array) {
            if (action != NOT_DEFINED) {
                final byte value = action.getAction();
                VALUES[value - OFFSET] = action;
            }
        }
    }

    private final char action;

    private ImportAction(final char action) {
        // Only codes 0 to 127 pass. A char of 128 or more is not equal to its negative byte value.
        if (action != (byte) action) {
            throw new IllegalArgumentException("action value must be ASCII but is " + action);
        }
        this.action = action;
    }

    /**
     * @return der ActionCode als {@code byte}
     */
    public byte getAction() {
        return (byte) this.action;
    }

    /**
     * @return der ActionCode als {@code char}
     */
    public char getActionChar() {
        return this.action;
    }

    /**
     * @param c ActionCode als {@code byte}
     * @return {@link ImportAction} bzw. {@link #NOT_DEFINED}
     */
    public static ImportAction byAction(final byte c) {
        return byIndex(c - OFFSET);
    }

    /**
     * @param c ActionCode als {@code char}
     * @return {@link ImportAction} bzw. {@link #NOT_DEFINED}
     */
    public static ImportAction byAction(final char c) {
        return byIndex(c - OFFSET);
    }

    /**
     * Indexes below zero or past the table, e.g. for 'A' or a lower-case letter, give NOT_DEFINED.
     */
    private static ImportAction byIndex(final int index) {
        if ((0 <= index) && (index < VALUES.length)) {
            final ImportAction result = VALUES[index];
            if (result != null) {
                return result;
            }
        }
        return NOT_DEFINED;
    }
}
