/*
 * Loads the settings file once, when the class is initialised, and answers lookups by key, letting
 * a system property with the same key win on every call.
 */
package de.vw.exam.server.data.core.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The database settings of the class-path file {@code /exam-db.properties}. A system property of
 * the same name overrides each setting.
 */
public final class DbSettings {

    public static final String URL = "exam.db.url";
    public static final String USER = "exam.db.user";
    public static final String PASSWORD = "exam.db.password";
    public static final String SCHEMA = "exam.db.schema";
    public static final String PUBLISH_TEMPORARY_TABLE_DATA = "exam.db.publishTemporaryTableData";

    private static final String FILE = "/exam-db.properties";

    /**
     * Loading runs in the static initialiser, so a missing or unreadable file surfaces as
     * ExceptionInInitializerError on first use, and the class stays unusable afterwards.
     */
    private static final Properties SETTINGS = load();

    private DbSettings() {
    }

    /**
     * Returns the trimmed value of the setting. A setting that is neither a system property nor in
     * the file is an error.
     */
    public static String get(final String key) {
        // System properties are read each time, so setting one at run time takes effect at once. A
        // value that is blank after trimming comes back as an empty string, not as an error.
        final String value = System.getProperty(key, SETTINGS.getProperty(key));
        if (value == null) {
            throw new IllegalStateException("Setting " + key + " is missing in " + FILE);
        }
        return value.trim();
    }

    private static Properties load() {
        final Properties props = new Properties();
        try (InputStream in = DbSettings.class.getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException(FILE + " is not on the class path");
            }
            props.load(in);
        } catch (final IOException e) {
            throw new UncheckedIOException("Reading " + FILE, e);
        }
        return props;
    }
}
