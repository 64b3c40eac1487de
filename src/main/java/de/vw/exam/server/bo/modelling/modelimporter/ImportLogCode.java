package de.vw.exam.server.bo.modelling.modelimporter;

import de.vw.exam.server.shared.common.log.ILogCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Codes are PREFIX plus four digits: DBG is "GBA0000" and IMPORT is "GBA0100".
 */
public enum ImportLogCode implements ILogCode {

    // Generic ones
    DBG(0),

    IMPORT(100);

    public static final String PREFIX = "GBA";

    /** Gathers all values that are defined in this enum. */
    private interface Helper {
        /**
         * Held in a nested interface because enum constructors cannot use the enum's own static
         * fields, which are not yet initialized while the constants are built.
         */
        List<ImportLogCode> VALUES = new ArrayList<>(2);
    }

    /**
     * Automatically generated error code (starting from the last explicitly given value or ordinal()) for this enum constant.
     */
    private final String code;
    private final int startValue;
    private final int baseOrdinal;

    /**
     * Generates an int value from the last given startValue
     */
    ImportLogCode() {
        // Needs a predecessor, so the first constant must take a start value. A plain constant
        // after IMPORT would get "GBA0101".
        final ImportLogCode predecessor = Helper.VALUES.get(ordinal() - 1);
        startValue = predecessor.startValue;
        baseOrdinal = predecessor.baseOrdinal;
        final int value = ordinal() - baseOrdinal + startValue;
        code = calculateInitialCode(value);
    }

    /**
     * Takes startValue as the beginning of the int values for this enum constant. Following constants without a start
     * value will increment from this value here on.
     */
    ImportLogCode(final int startValue) {
        this.startValue = startValue;
        baseOrdinal = ordinal();
        code = calculateInitialCode(startValue);
    }

    private String calculateInitialCode(final int value) {
        // Stored at its ordinal so that a later constant can find its predecessor.
        Helper.VALUES.add(ordinal(), this);
        return PREFIX + String.format("%04d", Integer.valueOf(value));
    }

    @Override
    public String code() {
        return code;
    }
}
