/*
 * Maps the two diagram kinds to their implas numbers and resolves a stored number back by scanning
 * the constants. The numbers coincide with ImplementationType's diagram values.
 */
package de.vw.exam.shared.ws1.basetypes;

/**
 * The diagram that implements a test flow. The value is stored in the implas column of the legacy
 * admin and test cases; test activities have 20 and test sequences 21.
 */
public enum ImplementationDiagramType {
    ACTIVITY_DIAGRAM(20),
    SEQUENCE_DIAGRAM(21);

    private final int value;

    ImplementationDiagramType(final int value) {
        this.value = value;
    }

    /**
     * @param value a stored implas
     * @return the type, or null for an unknown number
     */
    public static ImplementationDiagramType get(final int value) {
        // A linear scan suffices for two constants. get(10), the number of a CODE operation, gives
        // null here.
        for (final ImplementationDiagramType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    /** @return the stored number */
    public int getValue() {
        return this.value;
    }
}
