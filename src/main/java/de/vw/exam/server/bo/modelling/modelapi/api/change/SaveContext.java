/*
 * Collects pending element changes by element id, in the order the elements were first touched,
 * and sorts them into three views for saving: elements to delete, remaining elements whose
 * relations lose targets, and remaining elements whose version data changes. A deletion overrides
 * everything else for its element. An element that has both other kinds of change appears in both
 * views.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.change;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Changes of the model that a refactoring computed and that are not saved yet, one {@link Change}
 * per element.
 */
public class SaveContext {

    /**
     * The pending change of one element. Unset values stay as they are.
     */
    public static final class Change {
        private ElementKind kind;
        private Long parentId;
        private String name;
        private Integer implAs;
        private boolean deleted;
        /**
         * Ordered and without duplicates; it is changed through the getter, as there is no setter.
         */
        private final Set<Long> removedRelationTargets = new LinkedHashSet<>();

        /** @return the new kind, or null */
        public ElementKind getKind() {
            return kind;
        }

        public void setKind(final ElementKind kind) {
            this.kind = kind;
        }

        /** @return the new parent, or null */
        public Long getParentId() {
            return parentId;
        }

        public void setParentId(final Long parentId) {
            this.parentId = parentId;
        }

        /** @return the new name, or null */
        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        /** @return the new implementation type (column implas of the detail row), or null */
        public Integer getImplAs() {
            return implAs;
        }

        public void setImplAs(final Integer implAs) {
            this.implAs = implAs;
        }

        /** @return whether the element is deleted; its other changes are then not saved */
        public boolean isDeleted() {
            return deleted;
        }

        public void setDeleted(final boolean deleted) {
            this.deleted = deleted;
        }

        /** @return the elements that the element's relations to are removed, changeable */
        public Set<Long> getRemovedRelationTargets() {
            return removedRelationTargets;
        }

        boolean changesVersion() {
            // Deletion and removed relation targets do not count here, since each has its own
            // view. A value set back to null counts as unchanged again.
            return kind != null || parentId != null || name != null || implAs != null;
        }
    }

    private final Map<Long, Change> changes = new LinkedHashMap<>();

    /**
     * @return the change of the element, created empty on the first call
     */
    public Change change(final Long elementId) {
        // A mere read through this method also adds an empty change, which makes isEmpty false
        // even though nothing would be saved.
        return changes.computeIfAbsent(elementId, id -> new Change());
    }

    /** @return the changes of all affected elements, by element id */
    public Map<Long, Change> getUnmodifiableElements() {
        // A live view: changes made later show through it.
        return Collections.unmodifiableMap(changes);
    }

    /** @return true when there is nothing to save */
    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /** @return the elements whose versions are deleted */
    public Collection<Long> getVersionsToDelete() {
        final Collection<Long> ids = new ArrayList<>();
        // Example: after change(5).setName("x"), change(6).setDeleted(true) and
        // change(7).getRemovedRelationTargets().add(5), this gives [6], the relation view holds 7
        // and the version view holds 5.
        for (final Map.Entry<Long, Change> e : changes.entrySet()) {
            if (e.getValue().isDeleted()) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** @return the remaining elements whose relations to other elements are removed */
    public Map<Long, Change> getUnmodifiableModifySOData() {
        // A new map on each call, but its values are the live Change objects.
        final Map<Long, Change> result = new LinkedHashMap<>();
        for (final Map.Entry<Long, Change> e : changes.entrySet()) {
            if (!e.getValue().isDeleted() && !e.getValue().getRemovedRelationTargets().isEmpty()) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /** @return the remaining elements whose version data (kind, parent, name, details) changes */
    public Map<Long, Change> getUnmodifiableModifyElements() {
        final Map<Long, Change> result = new LinkedHashMap<>();
        for (final Map.Entry<Long, Change> e : changes.entrySet()) {
            // A deleted element is skipped even if it also has a new name or parent.
            if (!e.getValue().isDeleted() && e.getValue().changesVersion()) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
