/*
 * Static helpers for JDBC work: expanding a placeholder token into an IN list, cutting collections
 * into chunks, padding a chunk to a fixed size, joining relation kind values into SQL text, and
 * opening BLOB streams per database kind. A chunk from partition can be padded by enlarge to the
 * parameter count set by addInClauseParameter.
 */
package de.vw.exam.server.data.core.base;

import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Helpers for building and running queries.
 */
public final class QueryUtil {

    /** Marks the place of the IN-list parameters in a query text. */
    private static final String IN_CLAUSE_TOKEN = "tobereplaced";

    private QueryUtil() {
    }

    /**
     * Replaces the token {@code tobereplaced} in the query with count parameter placeholders.
     */
    public static String addInClauseParameter(final String sql, final int count) {
        // Every occurrence of the token is replaced, so with count 3 "id in (tobereplaced)"
        // becomes "id in (?,?,?)". A missing token or a count below 1 fails.
        if (!sql.contains(IN_CLAUSE_TOKEN) || count < 1) {
            throw new IllegalArgumentException("No place for " + count + " parameters in " + sql);
        }
        final StringJoiner params = new StringJoiner(",");
        for (int i = 0; i < count; i++) {
            params.add("?");
        }
        return sql.replace(IN_CLAUSE_TOKEN, params.toString());
    }

    /**
     * Splits the items, in iteration order, into lists of at most maxSize items.
     */
    public static <T> List<List<T>> partition(final Collection<T> items, final int maxSize) {
        final List<List<T>> result = new ArrayList<>();
        List<T> part = null;
        for (final T item : items) {
            // A new part starts before the first item and whenever the current one is full. Five
            // items with maxSize 2 give [a,b], [c,d], [e], and no items give an empty result.
            if (part == null || part.size() == maxSize) {
                part = new ArrayList<>(Math.min(maxSize, items.size()));
                result.add(part);
            }
            part.add(item);
        }
        return result;
    }

    /**
     * Returns a list of exactly size items: the given ones, followed by copies of the last one.
     * Repeating an item does not change the result of an IN list.
     */
    public static <T> List<T> enlarge(final List<T> list, final int size) {
        // An empty list has no last item to copy, and a longer list cannot shrink; [1,2] enlarged
        // to 4 gives [1,2,2,2].
        if (list.isEmpty() || list.size() > size) {
            throw new IllegalArgumentException("Cannot enlarge " + list.size() + " items to " + size);
        }
        final List<T> result = new ArrayList<>(size);
        result.addAll(list);
        final T last = list.get(list.size() - 1);
        while (result.size() < size) {
            result.add(last);
        }
        return result;
    }

    /**
     * The values of the kinds as a comma-separated list, e.g. "3,5,10".
     */
    public static String toValuesString(final Set<RelationKind> kinds) {
        final StringJoiner values = new StringJoiner(",");
        for (final RelationKind kind : kinds) {
            // The values follow the set's iteration order; an empty set gives an empty string.
            values.add(String.valueOf(kind.getValue()));
        }
        return values.toString();
    }

    /**
     * A stream over the BLOB column of the current row, or null for SQL NULL. On PostgreSQL the
     * column holds a large-object oid, which is read inside the current transaction.
     */
    public static InputStream getBlobStream(final ResultSet rs, final int column, final DatabaseKind kind)
            throws SQLException {
        if (kind == DatabaseKind.POSTGRESQL) {
            final Blob blob = rs.getBlob(column);
            return blob == null ? null : blob.getBinaryStream();
        }
        // On Oracle the driver streams the column directly, and JDBC returns null for SQL NULL
        // here as well.
        return rs.getBinaryStream(column);
    }
}
