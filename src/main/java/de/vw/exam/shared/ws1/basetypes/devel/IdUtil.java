/*
 * Converts element ids between the database long, the boxed Long and the XML text form, and parses
 * numbers leniently. The XML form is just the prefix followed by the decimal value, so the
 * conversions are symmetric for non-negative ids.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Conversions between the forms of an element id: VAL (a long as in the database, 0 means none), PO
 * (a Long as persistent objects hold it) and XML ("I" followed by the decimal id, as in serialized
 * objects and the model API).
 */
public final class IdUtil {

    private static final String XML_PREFIX = "I";

    private IdUtil() {
    }

    /** @return the XML form of the id */
    public static String asXML(final long id) {
        // For example, 9000003 becomes "I9000003".
        return XML_PREFIX + id;
    }

    /** @return the XML form of the id, or null for null */
    public static String asXML(final Long id) {
        return id == null ? null : asXML(id.longValue());
    }

    /**
     * @param xmlId an id in XML form
     * @return the id
     * @throws IllegalArgumentException if the text is not an id in XML form
     */
    public static long asVAL(final String xmlId) {
        if (xmlId == null || !xmlId.startsWith(XML_PREFIX)) {
            throw new IllegalArgumentException("Not an XML id: " + xmlId);
        }
        // A non-numeric rest such as "Ix", or an empty rest as in "I", makes parseLong throw
        // NumberFormatException, which is an IllegalArgumentException. "I-5" is accepted and gives
        // -5.
        return Long.parseLong(xmlId.substring(XML_PREFIX.length()));
    }

    /** @return the PO form of the id */
    public static Long asPO(final long id) {
        return Long.valueOf(id);
    }

    /** @return true if the id means "no element" */
    public static boolean isNull(final long id) {
        return id == 0L;
    }

    /** @return the number in the text, or 0 if it is null, empty or not a number */
    public static int parseInt(final String text) {
        try {
            // Surrounding whitespace is trimmed first, so " 42 " gives 42. A value outside the int
            // range also falls back to 0.
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    /** @return the number in the text, or 0 if it is null, empty or not a number */
    public static long parseLong(final String text) {
        try {
            return text == null ? 0L : Long.parseLong(text.trim());
        } catch (final NumberFormatException e) {
            return 0L;
        }
    }

    /** @return a list holding the id in PO form, or an empty list for null or 0 */
    public static List<Long> asPOList0(final Long id) {
        // The database value 0 means no element, so it produces an empty list just like null does.
        if (id == null || isNull(id.longValue())) {
            return new ArrayList<>(0);
        }
        // The singleton is copied into an ArrayList, so the caller may add to both kinds of
        // result.
        return new ArrayList<>(Collections.singletonList(id));
    }

    /** @return the ids in PO form, an empty list for null */
    public static List<Long> xmlAsPOList0(final List<String> xmlIds) {
        final List<Long> result = new ArrayList<>(xmlIds == null ? 0 : xmlIds.size());
        if (xmlIds != null) {
            for (final String xmlId : xmlIds) {
                // One malformed entry throws from asVAL and aborts the whole conversion. No
                // partial list is returned.
                result.add(asPO(asVAL(xmlId)));
            }
        }
        return result;
    }
}
