/*
 * Holds null-tolerant string helpers: asNull and nonNull convert between null and "" in either
 * direction, and rTrim cuts trailing whitespace.
 */
package de.vw.exam.shared.common.util;

import java.util.Collection;

/**
 * String helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** @return null for null or "", else the string */
    public static String asNull(final String s) {
        return isEmpty(s) ? null : s;
    }

    /** @return "" for null, else the string */
    public static String nonNull(final String s) {
        return s == null ? "" : s;
    }

    /** @return true for null or "" */
    public static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    /** @return the strings joined by ", " in their order */
    public static String concat(final Collection<String> strings) {
        // An empty collection gives "", and a null element is written as "null".
        return String.join(", ", strings);
    }

    /** @return the string without its trailing whitespace */
    public static String rTrim(final String s) {
        // Walks back from the end while the previous character is whitespace per
        // Character.isWhitespace; e.g. "ab \t" stops at 2 and gives "ab". An all-blank string
        // gives "", and a null string throws NullPointerException.
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }
}
