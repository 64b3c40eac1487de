/*
 * Thins a BitSet of changed features in place, either to the fixed version features or to the
 * detail features of an element kind. The result is then turned into a feature list with
 * ChangedFeatureConverter. Only the keep methods change the caller's set; the string methods work
 * on a copy or only convert.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.BitSet;

/**
 * Decides which changed features of an element a change-log entry records.
 * <p>
 * Version features: 0 marks a changed branch or version, which alone is no change of the element
 * and is set by the caller only once the entry is decided; the content features are 2 and 3
 * (element kind), 4 (name), 9 (generic), 10 (deprecated), 11 and 12 (confidentiality), 13 (parent),
 * 16 (stereotype values), 17 (description) and 18 (icon stereotype).
 * <p>
 * Detail features: those of the kind's detail table from 4 to 61. Ids from 62 on are derived
 * features reported together with the feature of the same column (such as 62 with 5 for implser),
 * so they add nothing. Kinds without a detail table have no detail features.
 */
public final class ChangedFeatures {

    /**
     * Parsed once when the class loads. Bit 0 is not in this mask, so intersecting with it always
     * clears bit 0.
     */
    private static final BitSet VERSION_FEATURES = ChangedFeatureConverter.fromString(
            "02,03,04,09,10,11,12,13,16,17,18,");
    private static final int FIRST_DETAIL_FEATURE = 4;
    private static final int FIRST_DERIVED_FEATURE = 62;

    private ChangedFeatures() {
    }

    /** Clears, in place, every bit that is not a relevant version feature (bit 0 included). */
    public static void keepRelevantVersionFeatures(final BitSet features) {
        // and keeps a bit only when the mask has it too: {0, 4, 5, 13} becomes {4, 13}.
        features.and(VERSION_FEATURES);
    }

    /** Clears, in place, every bit that is not a relevant detail feature of the kind. */
    public static void keepRelevantDetailFeatures(final ElementKind kind, final BitSet features) {
        if (kind == null || !ElementKindUtil.DETAIL_KINDS.contains(kind)) {
            features.clear();
        } else {
            features.clear(0, FIRST_DETAIL_FEATURE);
            // BitSet.clear(from, to) throws when from is greater than to, so the end is raised to
            // at least 62. For a set whose length is 62 or less the call clears nothing. Example:
            // {2, 5, 62, 70} for a detail kind becomes {5}.
            features.clear(FIRST_DERIVED_FEATURE, Math.max(FIRST_DERIVED_FEATURE, features.length()));
        }
    }

    /**
     * @return the relevant detail features of the kind as a feature list, e.g. "05,13,"; the given
     *         set is not changed
     */
    public static String getRelevantDetailFeatures(final ElementKind kind, final BitSet features) {
        // The clone takes the in-place clearing of keepRelevantDetailFeatures.
        final BitSet relevant = (BitSet) features.clone();
        keepRelevantDetailFeatures(kind, relevant);
        return ChangedFeatureConverter.toString(relevant);
    }

    /**
     * @return the version features as a feature list, e.g. "00,04,"; bit 0 is kept, as the caller
     *         sets it for a changed branch or version after thinning the set
     */
    public static String getRelevantVersionFeaturesBitSet(final BitSet features) {
        return ChangedFeatureConverter.toString(features);
    }
}
