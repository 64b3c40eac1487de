/*
 * Answers two questions about element kinds: which kinds belong to a few fixed groups, and which
 * kinds may be the direct parent of an element of a given kind. The static block fills the parent
 * table once, when the class is first used. It sets a default for every kind, overrides it for the
 * kinds that have a special parent, and then collects every kind that occurs as a parent. After
 * that, both lookups only read the finished table and set.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static de.vw.exam.shared.ws1.basetypes.ElementKind.*;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Groups of element kinds and which kinds may contain which. All sets are unmodifiable EnumSets, so
 * {@code contains(null)} gives false.
 */
public final class ElementKindUtil {

    /** Kinds that are a package: a plain package or a model domain. */
    public static final Set<ElementKind> PACKAGE_VARIANTS =
            Collections.unmodifiableSet(EnumSet.of(PACKAGE, LIBRARY, TEST_LOGIC));

    /** Kinds of model domains. */
    public static final Set<ElementKind> MODEL_DOMAINS =
            Collections.unmodifiableSet(EnumSet.of(LIBRARY, TEST_LOGIC));

    /** Kinds that have a row in a detail table XMELMT&lt;kind&gt; besides their version row. */
    public static final Set<ElementKind> DETAIL_KINDS = Collections.unmodifiableSet(EnumSet.complementOf(
            EnumSet.of(VERSION_CONFIGURATION, BASELINE, SEQUENCE_DIAGRAM, IMPLEMENTATION, PARAMETER_CLASS)));

    /** Kinds a stereotype may be applicable to (the legacy flows included). */
    public static final Set<ElementKind> ELEMENTS_WITH_STEREOTYPEASSIGNMENTS = Collections.unmodifiableSet(
            EnumSet.complementOf(EnumSet.of(STEREOTYPE, TAG_DEFINITION, VERSION_CONFIGURATION, BASELINE)));

    /** Per kind, the kinds its parent may have. */
    private static final Map<ElementKind, Set<ElementKind>> DIRECT_CONTAINERS = new EnumMap<>(ElementKind.class);

    /** Every kind that may contain another element. */
    private static final Set<ElementKind> CONTAINERS;

    static {
        // Every kind starts with a package or a model domain as its parent, so the table holds an
        // entry for every kind and never returns null for a non-null kind.
        for (final ElementKind kind : ElementKind.values()) {
            DIRECT_CONTAINERS.put(kind, PACKAGE_VARIANTS);
        }
        // These calls run after the defaults and overwrite them. ATTRIBUTE, for example, ends with
        // the parents {INTERFACE, IMPLEMENTATION} instead of the package variants.
        contained(EnumSet.of(INTERFACE), OPERATION_DECLARATION);
        contained(EnumSet.of(IMPLEMENTATION), OPERATION_IMPLEMENTATION);
        contained(EnumSet.of(INTERFACE, IMPLEMENTATION), ATTRIBUTE);
        contained(EnumSet.of(ENUM), ENUM_LITERAL);
        contained(EnumSet.of(PARAMETER_CLASS), PARAMETER);
        contained(EnumSet.of(MAPPING_CLASS), MAPPING_VARIABLE, EVENT_STATUS_VARIABLE);
        contained(EnumSet.of(TEST_SUITE), TEST_GROUP);

        // This is the union of all parent sets, so it holds every package variant plus INTERFACE,
        // IMPLEMENTATION, ENUM, PARAMETER_CLASS, MAPPING_CLASS and TEST_SUITE. It has to be built
        // after the overrides, or the special parents would be missing.
        final EnumSet<ElementKind> all = EnumSet.noneOf(ElementKind.class);
        for (final Set<ElementKind> parents : DIRECT_CONTAINERS.values()) {
            all.addAll(parents);
        }
        CONTAINERS = Collections.unmodifiableSet(all);
    }

    private ElementKindUtil() {
    }

    /**
     * Puts the same unmodifiable view of the parent set into the table for each child. A later
     * call for the same child replaces the earlier one.
     */
    private static void contained(final EnumSet<ElementKind> parents, final ElementKind... children) {
        for (final ElementKind child : children) {
            DIRECT_CONTAINERS.put(child, Collections.unmodifiableSet(parents));
        }
    }

    /**
     * @param child kind of an element, may be null
     * @return the kinds its direct parent may have, or null for a null kind
     */
    public static Set<ElementKind> getDirectContainerTypesPO(final ElementKind child) {
        // Callers get the shared unmodifiable set and cannot change the table through it.
        return child == null ? null : DIRECT_CONTAINERS.get(child);
    }

    /** @return every kind that may be the parent of an element */
    public static Set<ElementKind> getContainerTypesPO() {
        return CONTAINERS;
    }
}
