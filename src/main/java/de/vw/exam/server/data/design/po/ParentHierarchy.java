/*
 * Keeps an in-memory map from element id to name and parent id. addElement fills it and getElement
 * reads it back, so a caller can walk up a parent chain by looking up each getParentId in turn
 * until it gets null or an id that is not in the map. Adding an id a second time overwrites its
 * earlier entry. The map has no synchronization of its own.
 */
package de.vw.exam.server.data.design.po;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Elements with their parents, collected for code that needs the parent chain of elements which are
 * not (yet) readable through the model, e.g. the right checks and the saving of new ModelDomains.
 */
public class ParentHierarchy {

    /** One element of the hierarchy. */
    public static final class Entry {
        private final String name;
        private final Long parentId;

        /**
         * Package-private, so code outside this package only gets entries from getElement.
         */
        Entry(final String name, final Long parentId) {
            this.name = name;
            this.parentId = parentId;
        }

        /** @return the name, or null if not known */
        public String getName() {
            return name;
        }

        /** @return the parent id, or null for a top-most element */
        public Long getParentId() {
            return parentId;
        }
    }

    /** Element id to entry, in the order of adding. */
    private final Map<Long, Entry> entries = new LinkedHashMap<>();

    /**
     * Adds an element, or replaces the entry of the same id.
     *
     * @param elementId the element's id
     * @param name its name, or null if not known
     * @param parentId its parent's id, or null for a top-most element
     * @param domainId the id of its ModelDomain, or null (not kept: nothing reads it)
     * @param elementKind its kind (not kept)
     * @param hasVersion false for an element that so far exists only as an XMELMT row (not kept)
     */
    public void addElement(final Long elementId, final String name, final Long parentId, final Long domainId,
            final ElementKind elementKind, final boolean hasVersion) {
        // Only name and parentId are stored. When an existing key is replaced, LinkedHashMap keeps
        // the key's first insertion position, so re-adding an element does not move it to the end
        // of the order.
        entries.put(elementId, new Entry(name, parentId));
    }

    /** @return the entry of the element, or null if it is not in the hierarchy */
    public Entry getElement(final Long elementId) {
        // Stored values are never null, so null here always means the id was never added.
        return entries.get(elementId);
    }
}
