/*
 * Provides static helpers that create the standard modifiable collections, and that fetch the
 * collection stored under a key, storing an empty one first on a miss. The get helpers return the
 * stored instance itself, so callers add to it in place and the change shows through the map.
 */
package de.vw.exam.shared.ecore.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creation of modifiable collections, and maps of collections filled on demand.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /** @return a new empty list */
    public static <T> List<T> newList(final int initialCapacity) {
        // ArrayList rejects a negative capacity with IllegalArgumentException.
        return new ArrayList<>(initialCapacity);
    }

    /** @return a new list holding the elements of the collection */
    public static <T> List<T> newList(final Collection<? extends T> elements) {
        // Copies the elements, so later changes to either collection do not affect the other.
        return new ArrayList<>(elements);
    }

    /** @return a new empty set */
    public static <T> Set<T> newSet(final int initialCapacity) {
        return new HashSet<>(initialCapacity);
    }

    /** @return a new empty map */
    public static <K, V> Map<K, V> newMap(final int initialCapacity) {
        return new HashMap<>(initialCapacity);
    }

    /** @return the map held under the key; a new one is put there first if there is none */
    public static <K, K2, V> Map<K2, V> getMap(final Map<K, Map<K2, V>> map, final K key, final int initialCapacity) {
        // A key mapped to null counts as missing and gets a new map. The capacity only matters
        // when a map is created.
        Map<K2, V> value = map.get(key);
        if (value == null) {
            value = newMap(initialCapacity);
            map.put(key, value);
        }
        return value;
    }

    /** @return the set held under the key; a new one is put there first if there is none */
    public static <K, V> Set<V> getSet(final Map<K, Set<V>> map, final K key, final int initialCapacity) {
        Set<V> value = map.get(key);
        if (value == null) {
            value = newSet(initialCapacity);
            map.put(key, value);
        }
        return value;
    }

    /** @return the list held under the key; a new one is put there first if there is none */
    public static <K, V> List<V> getList(final Map<K, List<V>> map, final K key, final int initialCapacity) {
        List<V> value = map.get(key);
        if (value == null) {
            // Example: on an empty map, getList(map, "k", 4).add(x) leaves map.get("k") holding
            // [x], and a second call returns that same list.
            value = newList(initialCapacity);
            map.put(key, value);
        }
        return value;
    }

    /** @return the enum set held under the key; a new empty one is put there first if there is none */
    public static <K, E extends Enum<E>> EnumSet<E> getEnumSet(final Map<K, EnumSet<E>> map, final K key,
            final Class<E> type) {
        EnumSet<E> value = map.get(key);
        if (value == null) {
            // Takes the class because EnumSet.noneOf cannot learn the enum type from an empty map.
            value = EnumSet.noneOf(type);
            map.put(key, value);
        }
        return value;
    }

    /** @return the size of the collection, 0 for null */
    public static int size(final Collection<?> collection) {
        // Lets callers treat a missing collection like an empty one.
        return collection == null ? 0 : collection.size();
    }

    /**
     * Adds the items to the set.
     *
     * @return the same set
     */
    public static <E extends Enum<E>> EnumSet<E> union(final EnumSet<E> set, final E[] items) {
        // Mutates and returns the given set, so calls can be chained; items already present are
        // ignored.
        Collections.addAll(set, items);
        return set;
    }

    /** @return a new set with the elements of all given collections; null ones are skipped */
    @SafeVarargs
    public static <T> Set<T> unionSet(final Collection<? extends T>... collections) {
        final Set<T> result = new HashSet<>();
        // With no arguments the loop does nothing and an empty set comes back. Elements found in
        // several collections appear once.
        for (final Collection<? extends T> c : collections) {
            if (c != null) {
                result.addAll(c);
            }
        }
        return result;
    }
}
