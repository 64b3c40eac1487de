/*
 * Finds and rewrites element references embedded in texts using one regular expression.
 * fetchReferences collects the ids, and replaceReferences swaps mapped ids for new ones while
 * leaving the rest of the text as it is. Both first test for the plain tag prefix, so texts
 * without any reference never reach the regex.
 */
package de.vw.exam.shared.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tagged references (links) to elements inside texts. A reference is the element id in XML form
 * between "&#123;@link " and "&#125;", e.g. "&#123;@link I1234&#125;" refers to element 1234.
 */
public final class TextWithLinksUtil {

    private static final String TAG = "{@link I";

    /**
     * Allows at most 18 digits, so Long.valueOf never overflows. A longer number does not match
     * and stays as plain text.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\{@link I(\\d{1,18})\\}");

    private TextWithLinksUtil() {
    }

    /**
     * @param text a text, may be null
     * @param idMap old element id to new element id
     * @return the text with each reference to a mapped id pointing to the new id; others unchanged
     */
    public static String replaceReferences(final String text, final Map<Long, Long> idMap) {
        if (text == null || idMap == null || !text.contains(TAG)) {
            return text;
        }
        final Matcher m = REFERENCE.matcher(text);
        final StringBuilder b = new StringBuilder(text.length());
        while (m.find()) {
            final Long newId = idMap.get(Long.valueOf(m.group(1)));
            // "$0" re-inserts the match unchanged, and the new reference contains neither '$' nor
            // '\', so it needs no escaping. Example: "see {@link I12}" with 12 mapped to 40 gives
            // "see {@link I40}".
            m.appendReplacement(b, newId == null ? "$0" : TAG + newId + "}");
        }
        // Copies the text after the last match, or the whole text if nothing matched.
        m.appendTail(b);
        return b.toString();
    }

    /**
     * @param text a text, may be null
     * @return the ids of all elements the text refers to; empty for null
     */
    public static Set<Long> fetchReferences(final String text) {
        // Creates a new set on each call; repeated references to one id collapse into a single
        // entry.
        final Set<Long> ids = new HashSet<>();
        if (text != null && text.contains(TAG)) {
            final Matcher m = REFERENCE.matcher(text);
            while (m.find()) {
                ids.add(Long.valueOf(m.group(1)));
            }
        }
        return ids;
    }
}
