/*
 * Maps stored implas numbers to kinds by reusing the values of the shared implementation enums,
 * and looks up a kind from a stored number.
 */
package de.vw.exam.server.data.design.po.types;

import de.vw.exam.shared.ws1.basetypes.ImplementationDiagramType;
import de.vw.exam.shared.ws1.basetypes.ImplementationType;

/**
 * How an operation or a test flow is implemented: the value of the implas columns. The values are
 * those of {@link ImplementationType} and {@link ImplementationDiagramType}.
 */
public enum XmImplementedAsKind {
    /** Implemented by code (operations). */
    CODE(ImplementationType.CODE.getValue()),
    ACTIVITY_DIAGRAM(ImplementationDiagramType.ACTIVITY_DIAGRAM.getValue()),
    SEQUENCE_DIAGRAM(ImplementationDiagramType.SEQUENCE_DIAGRAM.getValue());

    private final int value;

    XmImplementedAsKind(final int value) {
        this.value = value;
    }

    /**
     * @param value a stored implas
     * @return the kind, or null for an unknown number
     */
    public static XmImplementedAsKind get(final int value) {
        // Linear scan over the constants; if two shared values were equal, the first match in
        // declaration order would win.
        for (final XmImplementedAsKind kind : values()) {
            if (kind.value == value) {
                return kind;
            }
        }
        // Callers must handle null, which comes back for any number that none of the three shared
        // values has.
        return null;
    }
}
