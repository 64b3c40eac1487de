/*
 * Describes a statement that holds its SQL per database kind in an array indexed by the kind's
 * ordinal, plus a text shown in logs and progress.
 */
package de.vw.exam.server.data.core.base;

/**
 * An SQL statement with one text per database kind and a text for the log and progress display.
 */
public interface IDbSqlLogging {

    /**
     * The SQL text for the given database kind, or an empty string when there is none.
     */
    String get(DatabaseKind kind);

    String logText();

    /**
     * The text array, one slot per {@link DatabaseKind#ordinal()}, that {@link Sql4Db} fills and
     * reads.
     */
    String[] getRaw();
}
