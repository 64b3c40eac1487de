/*
 * Derives the database kind from the configured JDBC URL, which is read from the settings on each
 * call.
 */
package de.vw.exam.server.data.core.base;

import java.util.Locale;

/**
 * Tells which database holds a model.
 */
public final class DatabaseKindUtil {

    private DatabaseKindUtil() {
    }

    /**
     * All models live in the one database of the settings, so the kind follows from its JDBC URL.
     */
    public static DatabaseKind getDbKind(final String modelName) {
        final String url = DbSettings.get(DbSettings.URL).toLowerCase(Locale.ROOT);
        // The prefix check ignores case. Any other URL fails, and the model name appears only in
        // that message.
        if (url.startsWith("jdbc:postgresql:")) {
            return DatabaseKind.POSTGRESQL;
        }
        if (url.startsWith("jdbc:oracle:")) {
            return DatabaseKind.ORACLE;
        }
        throw new IllegalStateException("No database kind for model " + modelName + " at " + url);
    }
}
