/*
 * Fills a statement's per-kind text array from a list of variants: a generic text goes into every
 * slot not yet claimed by a specific text, and a specific text claims its slots. setQuery writes
 * into the array returned by getRaw, so the target must hand out its own array, sized for all
 * database kinds.
 */
package de.vw.exam.server.data.core.base;

/**
 * One SQL text, valid for the given database kinds or, when none is given, for all of them. The
 * static helpers store the texts of a statement in its {@link IDbSqlLogging#getRaw()} array.
 */
public class Sql4Db {

    private final String sql;
    private final DatabaseKind[] onlyFor;

    public Sql4Db(final String sql, final DatabaseKind... onlyFor) {
        this.sql = sql;
        this.onlyFor = onlyFor;
    }

    /**
     * Same as {@link #setQuery(IDbSqlLogging, boolean, Sql4Db...)} without empty texts.
     */
    public static void setQuery(final IDbSqlLogging target, final Sql4Db... variants) {
        setQuery(target, false, variants);
    }

    /**
     * Fills the text array of the target. A text given for specific kinds wins over a generic one;
     * two specific texts for one kind are an error. Runs in enum constructors, so it must not use
     * {@link IDbSqlLogging#logText()}.
     */
    public static void setQuery(final IDbSqlLogging target, final boolean allowEmpty, final Sql4Db... variants) {
        final String[] raw = target.getRaw();
        final boolean[] specific = new boolean[raw.length];
        for (final Sql4Db variant : variants) {
            if (variant.sql == null || (!allowEmpty && variant.sql.isEmpty())) {
                throw new IllegalArgumentException("Empty SQL text for " + target);
            }
            // The order of generic and specific variants does not matter: (generic A, PostgreSQL
            // B) and (PostgreSQL B, generic A) both give Oracle A and PostgreSQL B. Of two generic
            // texts, the later one wins in the unclaimed slots.
            if (variant.onlyFor.length == 0) {
                for (int i = 0; i < raw.length; i++) {
                    if (!specific[i]) {
                        raw[i] = variant.sql;
                    }
                }
            } else {
                for (final DatabaseKind kind : variant.onlyFor) {
                    final int i = kind.ordinal();
                    // A kind listed twice, even within one variant, is rejected the same way.
                    if (specific[i]) {
                        throw new IllegalStateException("Two SQL texts for " + kind + " in " + target);
                    }
                    specific[i] = true;
                    raw[i] = variant.sql;
                }
            }
        }
    }

    /**
     * The text of the target for the kind, or an empty string when it has none.
     */
    public static String get(final IDbSqlLogging target, final DatabaseKind kind) {
        final String text = target.getRaw()[kind.ordinal()];
        // Slots that no variant covered stay null and read as an empty string.
        return text == null ? "" : text;
    }
}
