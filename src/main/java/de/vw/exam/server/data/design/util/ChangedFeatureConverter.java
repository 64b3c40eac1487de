/*
 * Turns comma-separated feature id lists into BitSets and back. Reading accepts repeats, any order
 * and blanks. Writing gives each set bit once, in ascending order, as two digits and a comma.
 */
package de.vw.exam.server.data.design.util;

import java.util.BitSet;

/**
 * Converts the feature lists of the import tables (XMIMPORTIDMAP.featuredetail, featureversion) to
 * bit sets and back. A list holds one token per changed feature: its id as two decimal digits and a
 * comma, e.g. "02,03,13,"; tokens may repeat and come in any order.
 */
public final class ChangedFeatureConverter {

    private ChangedFeatureConverter() {
    }

    /**
     * @param features a feature list, may be null or empty
     * @return a new bit set with the bit of each listed feature set; empty for null or ""
     * @throws NumberFormatException if a token is not a number
     */
    public static BitSet fromString(final String features) {
        final BitSet result = new BitSet();
        if (features != null) {
            // split drops trailing empty strings, and the isEmpty check skips blanks such as the
            // one in "02,,03". So "02,03,13," sets bits 2, 3 and 13.
            for (final String token : features.split(",")) {
                final String id = token.trim();
                if (!id.isEmpty()) {
                    result.set(Integer.parseInt(id));
                }
            }
        }
        return result;
    }

    /**
     * @param features the set features
     * @return the feature list in ascending order, e.g. "00,13,"; "" for an empty set
     */
    public static String toString(final BitSet features) {
        final StringBuilder b = new StringBuilder(features.cardinality() * 3);
        for (int i = features.nextSetBit(0); i >= 0; i = features.nextSetBit(i + 1)) {
            // The tens digit comes first, then the ones digit: bit 5 gives "05," and bit 13 gives
            // "13,".
            b.append((char) ('0' + (i / 10) % 10)).append((char) ('0' + i % 10)).append(',');
        }
        return b.toString();
    }
}
