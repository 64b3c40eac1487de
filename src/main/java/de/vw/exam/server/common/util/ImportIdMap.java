/*
 * Holds the import's mapping from file-local ids to database ids in a hash map keyed by the
 * file-local id, together with each element's kind, model domain and uuid. Rows are added first
 * and read by later import steps. A lookup of an unknown id throws ImportNotPossibleException
 * instead of returning null, so a gap in the mapping stops the import.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of XMIMPORTIDMAP kept in memory, so that the import steps after the merge (publishing,
 * model configurations, baselines) can map the ids of the export file. Keyed by the file-local id.
 */
public class ImportIdMap {

    /** One row: the id in the database, the element kind, the model domain (0 = none) and the uuid. */
    private record Row(long idMapped, short elementKind, long domainId, String uuid) {
    }

    private final Map<Long, Row> rows = new HashMap<>();

    /**
     * Adds a row, replacing one with the same id.
     * @param id file-local id
     * @param idMapped id in the database
     * @param elementKind element kind value
     * @param domainId model domain in the database, 0 for none
     * @param uuid the element's uuid
     */
    public void add(final long id, final long idMapped, final short elementKind, final long domainId,
        final String uuid) {
        this.rows.put(Long.valueOf(id), new Row(idMapped, elementKind, domainId, uuid));
    }

    /**
     * @param rawId file-local id
     * @return the element kind of the element
     */
    public short getElementKind(final Long rawId) {
        return row(rawId).elementKind();
    }

    /**
     * @param rawId file-local id
     * @return the uuid of the element
     */
    public String getUuid(final Long rawId) {
        return row(rawId).uuid();
    }

    /**
     * @param mappedDomainId model domain in the database
     * @return a new list of the database ids of all elements in that domain
     */
    public List<Long> getIdsInDomain(final Long mappedDomainId) {
        // Scans every row, so the cost grows with the map size, and the ids come in hash-map
        // order, not insertion order. A domain of 0 returns the rows added without a domain, and a
        // null argument throws NullPointerException on unboxing.
        final List<Long> ids = new ArrayList<>();
        for (final Row row : this.rows.values()) {
            if (row.domainId() == mappedDomainId.longValue()) {
                ids.add(Long.valueOf(row.idMapped()));
            }
        }
        return ids;
    }

    /**
     * @param rawId file-local id as text, e.g. a baseline id of ModelDomain.xml
     * @return the id in the database
     */
    public Long getIDMapped(final String rawId) {
        final Row row;
        try {
            // Long.valueOf rejects null, blanks and non-digits with NumberFormatException. So "12"
            // finds row 12, while "x12" or null end in the same ImportNotPossibleException, with
            // the parse error as its cause.
            row = this.rows.get(Long.valueOf(rawId));
        } catch (final NumberFormatException e) {
            throw new ImportNotPossibleException("Baseline-ID could not be mapped", e, rawId);
        }
        if (row == null) {
            throw new ImportNotPossibleException("Baseline-ID could not be mapped", null, rawId);
        }
        return Long.valueOf(row.idMapped());
    }

    private Row row(final Long rawId) {
        // A null id is looked up like any other key and, having no row, also leads to the
        // exception.
        final Row row = this.rows.get(rawId);
        if (row == null) {
            throw new ImportNotPossibleException("Element ID not in ElementIds", null, String.valueOf(rawId));
        }
        return row;
    }

    @Override
    public String toString() {
        return "ImportIdMap[" + this.rows.size() + " ids]";
    }
}
