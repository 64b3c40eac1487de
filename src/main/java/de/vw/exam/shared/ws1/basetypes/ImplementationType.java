/*
 * Maps how an operation is implemented to its implas number and back. The lookup scans the three
 * constants and returns null for any other number, e.g. 0.
 */
package de.vw.exam.shared.ws1.basetypes;

/**
 * How an operation is implemented. The value is stored in the implas column of operations.
 */
public enum ImplementationType {
    CODE(10),
    ACTIVITY_DIAGRAM(20),
    SEQUENCE_DIAGRAM(21);

    private final int value;

    ImplementationType(final int value) {
        this.value = value;
    }

    /**
     * @param value a stored implas
     * @return the type, or null for an unknown number
     */
    public static ImplementationType get(final int value) {
        // Example: get(20) gives ACTIVITY_DIAGRAM, the same number ImplementationDiagramType uses
        // for its activity diagram.
        for (final ImplementationType type : values()) {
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
