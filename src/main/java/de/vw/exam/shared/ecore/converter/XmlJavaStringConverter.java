/*
 * Scrubs characters that XML 1.0 forbids by scanning the text code point by code point. It only
 * starts copying into a builder once the first forbidden character turns up.
 */
package de.vw.exam.shared.ecore.converter;

/**
 * Makes serialized XML safe to store and to parse again.
 */
public final class XmlJavaStringConverter {

    private XmlJavaStringConverter() {
    }

    /**
     * Replaces each character that XML 1.0 does not allow (control characters other than tab, line
     * feed and carriage return, NUL included, unpaired surrogates, U+FFFE and U+FFFF) by U+FFFD.
     *
     * @param xml a text, not null
     * @return the text, unchanged if it holds no such character
     */
    public static String convertXml2Java(final String xml) {
        StringBuilder b = null;
        int i = 0;
        while (i < xml.length()) {
            // A valid surrogate pair gives one code point at or above 0x10000 and advances i by 2.
            // A lone surrogate yields its own value, which falls in the 0xD800 to 0xDFFF gap and
            // gets replaced.
            final int cp = xml.codePointAt(i);
            final int next = i + Character.charCount(cp);
            final boolean allowed = cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
                    || (cp >= 0xE000 && cp <= 0xFFFD) || cp >= 0x10000;
            if (!allowed && b == null) {
                b = new StringBuilder(xml.length()).append(xml, 0, i);
            }
            if (b != null) {
                if (allowed) {
                    b.append(xml, i, next);
                } else {
                    b.append('\uFFFD');
                }
            }
            i = next;
        }
        return b == null ? xml : b.toString();
    }
}
