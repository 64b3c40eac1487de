/*
 * Converts between an enum set and its comma-separated text form. Reading tolerates spaces, empty
 * entries and unknown names. Writing emits the names in the set's iteration order, without spaces.
 */
package de.vw.exam.shared.ecore.converter;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Text form of enum sets, as stored in columns such as applicableto: the names of the constants in
 * declaration order, separated by commas, e.g. "ADMIN_CASE,TEST_CASE". The empty set is "".
 */
public final class EnumSetConverter {

    private EnumSetConverter() {
    }

    /**
     * @param text the text form, may be null or empty
     * @param type the enum class
     * @param unknown receives the names that match no constant; null to drop them
     * @return a new, modifiable set
     */
    public static <E extends Enum<E>> EnumSet<E> convertStringToEnumSetValues(final String text, final Class<E> type,
            final Collection<String> unknown) {
        final EnumSet<E> result = EnumSet.noneOf(type);
        // Null gives an empty set directly. "" also ends empty, because it splits into one empty
        // token, which the check below skips.
        if (text == null) {
            return result;
        }
        for (final String token : text.split(",")) {
            // Trimming makes " A , B " read like "A,B"; names stay case-sensitive.
            final String name = token.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                result.add(Enum.valueOf(type, name));
            } catch (final IllegalArgumentException e) {
                if (unknown != null) {
                    unknown.add(name);
                }
            }
        }
        return result;
    }

    /** @return the text form of the set */
    public static <E extends Enum<E>> String convertEnumSetValuesToString(final Set<E> values) {
        final StringBuilder b = new StringBuilder();
        // For an EnumSet the iteration is declaration order, so the output reads back into an
        // equal set.
        for (final E value : values) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(value.name());
        }
        return b.toString();
    }
}
