/*
 * Finds a free name by appending the smallest counter from 2 upward in parentheses.
 */
package de.vw.exam.server.common.modelling.util;

import java.util.Set;

/**
 * Creates names that are not in use yet.
 */
public final class NameCreatorUtil {

    private NameCreatorUtil() {
    }

    /**
     * @param name the wanted name
     * @param usedNames the names in use; not changed
     * @return the name itself if it is free, else the first free "name (2)", "name (3)", ...
     */
    public static String calculateFreeName(final String name, final Set<String> usedNames) {
        String candidate = name;
        // With "Step" and "Step (2)" in use, this tries "Step (2)" and returns "Step (3)"; the
        // suffix always goes on the original name, never on an earlier candidate.
        for (int i = 2; usedNames.contains(candidate); i++) {
            candidate = name + " (" + i + ")";
        }
        return candidate;
    }
}
