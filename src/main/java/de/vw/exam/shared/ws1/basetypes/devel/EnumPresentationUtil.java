/*
 * Turns an enum constant's name into title-cased words separated by spaces.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

/**
 * Display texts of enum constants.
 */
public final class EnumPresentationUtil {

    private EnumPresentationUtil() {
    }

    /**
     * @param value an enum constant, may be null
     * @return its name as English words, e.g. "Test Logic" for TEST_LOGIC; "null" for null
     */
    public static String getEnglishText(final Enum<?> value) {
        if (value == null) {
            return "null";
        }
        final StringBuilder text = new StringBuilder();
        // Splitting on underscores gives empty pieces for leading, trailing or doubled
        // underscores, and these are skipped. Neither empty words nor extra spaces appear, so
        // "_TEST__LOGIC" also gives "Test Logic".
        for (final String word : value.name().split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (text.length() > 0) {
                text.append(' ');
            }
            // The first character is kept as it is and the rest is lowercased, so "TEST" becomes
            // "Test".
            text.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return text.toString();
    }
}
