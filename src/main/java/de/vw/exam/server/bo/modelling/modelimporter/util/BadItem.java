package de.vw.exam.server.bo.modelling.modelimporter.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.annotation.Checks;

/**
 * fehlerhafter Eintrag mit Fehlermeldung und zugehörigen Elementids
 * 
 */
public class BadItem {
    /**
     * Messages are kept as given and are not checked for null.
     */
    private final String message;
    /**
     * One entry per add call, so the index in the result of getIdText matches the order of the add
     * calls.
     */
    private final List<List<Long>> idLists = new ArrayList<>(2);

    /**
     * Konstruktor ohne Elementid
     * 
     * @param message Fehlermeldung
     */
    public BadItem(final String message) {
        super();
        this.message = message;
    }

    /**
     * Konstruktor mit einer Elementid
     * 
     * @param message Fehlermeldung
     * @param id Elementid
     */
    public BadItem(final String message, final long id) {
        this(message);
        this.addModelId(Long.valueOf(id));
    }

    /**
     * Konstruktor mit einer Elementid
     * 
     * @param message Fehlermeldung
     * @param id Elementid
     */
    public BadItem(final String message, final Long id) {
        this(message);
        // Passing a single null Long through the varargs gives a one-element list holding null,
        // which getIdText shows as "[null]".
        this.addModelId(id);
    }

    /**
     * Konstruktor mit zwei Elementids
     * 
     * @param message Fehlermeldung
     * @param id1 Erste Elementid
     * @param id2 Zweite Elementid
     */
    public BadItem(final String message, final Long id1, final Long id2) {
        this(message);
        this.addModelId(id1);
        this.addModelId(id2);
    }

    /**
     * @return Fehlermeldung
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Fügt eine Elementid hinzu
     * 
     * @param modelIds Elementid
     * @return das BadItem
     */
    public BadItem addModelId(final Long... modelIds) {
        // The list is backed by the varargs array, so each call adds exactly one entry, even with
        // several ids.
        return addModelIds(Arrays.asList(modelIds));
    }

    /**
     * Fügt eine Liste von Elementids hinzu
     * 
     * @param modelIds Liste der Elementids
     * @return das BadItem
     */
    public BadItem addModelIds(final List<Long> modelIds) {
        // The list is stored as it is, so later changes by the caller show up in the text.
        this.idLists.add(modelIds);
        return this;
    }

    /**
     * @param elementIdMap Map zur Ermittelung der Elementid
     * @return Objektliste der Elementids
     */
    public Object[] getIdText(final Map<Long, Long> elementIdMap) {
        // Gives one string per id list. A null list becomes "null" and an empty one "[]". A single
        // id has no brackets, e.g. map {5=17} and id 5 give "17(I5)". Several ids give
        // "[17(I5),null(I6)]" with that map, and "[?(I5),?(I6)]" when the map is null.
        final int size = this.idLists.size();
        final String[] result = new String[size];
        for (int i = size - 1; 0 <= i; i--) {
            final List<Long> ids = this.idLists.get(i);
            if ((ids == null) || ids.isEmpty()) {
                result[i] = String.valueOf(ids);
            }
            else if (ids.size() == 1) {
                final Long id = ids.get(0);
                if (Checks.isNull(id)) {
                    result[i] = "[null]";
                }
                else {
                    result[i] = appendId(new StringBuilder(100), elementIdMap, id).toString();
                }
            }
            else {
                final StringBuilder b = new StringBuilder();
                String prefix = "[";
                for (final Long id : ids) {
                    appendId(b.append(prefix), elementIdMap, id);
                    prefix = ",";
                }
                b.append(']');
                result[i] = b.toString();
            }
        }
        return result;
    }

    /** dies darf/soll nur von {@link #getIdText(Map)} aufgerufen werden! */
    protected StringBuilder appendId(final StringBuilder b, final Map<Long, Long> elementIdMap, final Long id) {
        // With a null map the name part is "?". An id missing from the map gives "null".
        // Subclasses can change this format.
        return b.append((elementIdMap != null ? elementIdMap.get(id) : "?")).append("(I").append(id).append(")");
    }

    @Override
    public String toString() {
        return "BadItem[" + this.message + "," + this.idLists + "]";
    }
}
