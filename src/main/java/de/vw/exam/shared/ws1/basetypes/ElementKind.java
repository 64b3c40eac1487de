/*
 * Maps each model element kind to the number stored for it, with a static table that turns a
 * stored number back into a constant. The numbers are sparse, with gaps between groups such as 80
 * to 84 and 140 to 152, so get returns null for a gap such as 5 or 62.
 */
package de.vw.exam.shared.ws1.basetypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of model elements. The value is stored in the database (column elementkind) and in export
 * files, and some values stand as literals in the importer's SQL (2, 3, 4, 8, 9, 20, 21, 70, 80, 81,
 * 83, 120, 123 and 140 to 143), so a value must never change.
 */
public enum ElementKind {
    PACKAGE(2),
    /** A model domain holding libraries. */
    LIBRARY(3),
    /** A model domain holding test logic. */
    TEST_LOGIC(4),
    /** A model configuration (ModelConfig). */
    VERSION_CONFIGURATION(8),
    BASELINE(9),
    STEREOTYPE(20),
    TAG_DEFINITION(21),
    PLACEHOLDER(22),
    ATTACHMENT(30),
    CLASSIFICATION_CONSTRAINT(31),
    SELECTION_STATEMENT(32),
    SCRIPT(33),
    GENERATOR_DIRECTIVE(34),
    LIB_MODULE(35),
    RELATION_DIAGRAM(40),
    SEQUENCE_DIAGRAM(41),
    MAPPING_CLASS(50),
    MAPPING_VARIABLE(51),
    VARIABLE_MAPPING(52),
    EVENT_MAPPING(53),
    EVENT_STATUS_VARIABLE(54),
    SYSTEM_CONFIGURATION(60),
    SYNCHRONIZATION_CONFIGURATION(61),
    // 62 is an obsolete kind whose lines the loader drops
    TEST_SPEC_TOOL(63),
    TEST_COMPOSITION(70),
    COMPOSITION(71),
    INTERFACE(80),
    /** A class that implements interfaces; holds operation implementations. */
    IMPLEMENTATION(81),
    OPERATION_DECLARATION(82),
    OPERATION_IMPLEMENTATION(83),
    ATTRIBUTE(84),
    ENUM(90),
    ENUM_LITERAL(91),
    /** Parameter group. */
    PARAMETER_SET(120),
    PARAMETER(121),
    PARAMETER_TABLE(122),
    PARAMETER_CLASS(123),
    LEGACY_ADMIN_CASE(140),
    LEGACY_TEST_CASE(141),
    TEST_ACTIVITY(142),
    TEST_SEQUENCE(143),
    ADMIN_CASE(144),
    TEST_CASE(145),
    TEST_GROUP(150),
    TEST_SUITE(151),
    TEST_CAMPAIGN(152);

    /**
     * Filled once in the static block below, so a lookup costs one hash access instead of a scan
     * over values().
     */
    private static final Map<Integer, ElementKind> BY_VALUE = new HashMap<>();

    static {
        for (final ElementKind kind : values()) {
            // Each value must be unique, since a duplicate would replace the earlier constant in
            // this map.
            BY_VALUE.put(Integer.valueOf(kind.value), kind);
        }
    }

    private final int value;

    ElementKind(final int value) {
        this.value = value;
    }

    /**
     * @param value the stored number of a kind
     * @return the kind, or null for an unknown number
     */
    public static ElementKind get(final int value) {
        // Example: get(84) gives ATTRIBUTE, and get(62) gives null.
        return BY_VALUE.get(Integer.valueOf(value));
    }

    /** @return the class of this enum, for the generic converters */
    public static Class<ElementKind> getEnumeratorClass() {
        return ElementKind.class;
    }

    /** @return the stored number */
    public int getValue() {
        return this.value;
    }

    /** @return the name of the constant */
    public String getName() {
        // Equals name(), e.g. "TEST_CASE".
        return name();
    }
}
