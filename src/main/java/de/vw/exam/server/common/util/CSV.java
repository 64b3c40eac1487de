/*
 * Holds shared Super CSV cell processors for export columns. The boolean ones normalise "1", "0",
 * "true" and "false" to "1" or "0", behind an Optional or NotNull wrapper that decides how an
 * empty cell is treated.
 */
package de.vw.exam.server.common.util;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvCellProcessorException;
import org.supercsv.util.CsvContext;

/**
 * The Super CSV cell processors of the export file columns ({@link Col#getExportCellProcessor()}).
 */
public final class CSV {

    /** A column that must have a value. */
    public static final CellProcessor NOT_NULL = new NotNull();

    /** A column that may be empty. */
    public static final CellProcessor OPTIONAL = new Optional();

    /**
     * A boolean column that may be empty. Written and read as "1" / "0"; reading also accepts
     * "true" / "false". The result is always a String.
     */
    public static final CellProcessor BOOLEAN_OPTIONAL = new Optional(new Bool());

    /** A boolean column that must have a value, otherwise like {@link #BOOLEAN_OPTIONAL}. */
    public static final CellProcessor BOOLEAN_NOT_NULL = new NotNull(new Bool());

    private CSV() {
    }

    /** Turns a Boolean or a boolean text into "1" or "0". */
    private static final class Bool extends CellProcessorAdaptor {

        /**
         * Runs only for non-null cells, because the outer Optional returns null without calling on
         * and NotNull rejects it first; the null check here covers direct use.
         */
        @Override
        public Object execute(final Object value, final CsvContext context) {
            validateInputNotNull(value, context);
            // toString lets a Boolean through, so Boolean.TRUE becomes "true" and then "1";
            // trimming makes " 0 " count as "0".
            final String text = value.toString().trim();
            final String result;
            if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
                result = "1";
            } else if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
                result = "0";
            } else {
                // Any other text, such as "yes" or "2", fails the cell with its row context.
                throw new SuperCsvCellProcessorException("'" + text + "' is not a boolean", context, this);
            }
            return next.execute(result, context);
        }
    }
}
