/*
 * Maps each kind of relation between two model elements to the number stored for it, and back
 * through a static table. The numbers fall in sparse groups, e.g. 30 to 41, 70 to 75 and 90 to 95,
 * so many numbers in between have no constant.
 */
package de.vw.exam.shared.ws1.basetypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Kinds of relations between model elements, "from" element to "to" element. The value is stored in
 * the database (column relationtype) and in export files, and some values stand as literals in the
 * importer's SQL and code (4, 8, 10 to 13, 50, 84, 94, 98), so a value must never change. The types 82,
 * 83 and 113 to 115, which the loader drops, are not used.
 */
public enum RelationKind {
    REFERENCED(1),
    /** Between model domains; created by the import of ModelDomain.xml, not loaded from the file. */
    DOMAIN_TO_DOMAIN(4),
    /** Containment; ignored by the change detection and the change log. */
    CONTENT(8),
    NAME_REFERS_PLACE_HOLDER(10),
    DESCRIPTION_REFERS_PLACE_HOLDER(11),
    TAG_VALUE_REFERS_PLACE_HOLDER(12),
    DETAIL_REFERS_PLACE_HOLDER(13),
    ASSIGNED_STEREOTYPE(20),
    ASSIGNED_TAG_DEFINITION(21),
    TAG_VALUE_REFERS(22),
    DESCRIPTION_REFERS_ANY(23),
    INTERFACE_INHERITANCE(30),
    IMPLEMENTATION_INHERITANCE(31),
    INTERFACE_IMPLEMENTATION(32),
    MAPPING_CLASS_INHERITANCE(33),
    EVENT_INHERITANCE(34),
    PARAMETER_SET_INHERITANCE(35),
    PARAMETER_CLASS_INHERITANCE(36),
    PARAMETER_TABLE_INHERITANCE(37),
    SYS_CONFIG_INHERITANCE(38),
    SYNC_CONFIG_INHERITANCE(39),
    TEST_SUITE_INHERITANCE(40),
    CLASSIFICATION_VALUE_INHERITANCE(41),
    REFERS_CLASSIFICATION_VALUE(45),
    CLASSIFICATION_VALUE_OF_DIMENSION(46),
    TAG_DEFINITION_OF_STEREOTYPE(50),
    TYPE_IS_ENUM(60),
    PARAMETER_DEFAULT_VALUE_REFERS(61),
    ATTRIBUTE_DEFAULT_VALUE_REFERS(62),
    OPERATION_ARGUMENT_DEFAULT_VALUE_REFERS(63),
    ATTACHMENT_REFERS(65),
    RELATION_DIAGRAM_REFERS(66),
    VARIABLE_MAPPING_TO_CLASS(70),
    VARIABLE_MAPPING_TO_VARIABLE(71),
    VARIABLE_MAPPING_TO_SHORT_NAME(72),
    EVENT_MAPPING_TO_EVENT(73),
    EVENT_MAPPING_TO_SHORT_NAME(74),
    MAPPING_VARIABLE_DEFAULT_SHORT_NAME(75),
    COMPOSITION_USES_PARAMETER_SET(80),
    COMPOSITION_MENTIONS_TEST_FLOW(81),
    /** A test flow's implementation refers to an element (never an attribute). */
    FLOW_IMPLEMENTATION_REFERS(84),
    OPERATION_REFERS(85),
    FLOW_PARAMETERIZED_BY_PARAMETER_SET(86),
    TEST_GROUP_CALLS_TEST_GROUP(90),
    TEST_GROUP_CALLS_FLOW(91),
    TEST_CAMPAIGN_CALLS_TEST_SUITE(92),
    TEST_CAMPAIGN_REFERS_SYSTEM_CONFIG(93),
    TEST_CAMPAIGN_REFERS_VERSION_CONFIG(94),
    TEST_SUITE_DEFAULT_SYSTEM_CONFIG(95),
    FLOW_CALLS_FLOW(98),
    PARAM_TABLE_TO_PARAM_CONTAINER(100),
    PARAM_TABLE_TO_PARAM(101),
    PARAM_TABLE_VALUE_REFERS(102),
    SYS_CONFIG_ASSIGNS_INTERFACE(105),
    SYS_CONFIG_ASSIGNS_IMPLEMENTATION(106),
    PKG_SYNCCONTEXT_REFERS(108),
    SYNC_CONFIG_REFERS(110),
    SYNC_CONFIG_PROCESSES_TEST_SEQ(111),
    SYNC_CONFIG_COPIES_TEST_SEQ(112),
    TEST_SPEC_TOOL_OF_SYNC_CONFIG(116);

    /**
     * Built once when the enum class initializes. All constants exist by then, because enum
     * constants are created before the static block runs.
     */
    private static final Map<Integer, RelationKind> BY_VALUE = new HashMap<>();

    static {
        for (final RelationKind kind : values()) {
            // Values must stay unique. A second constant with the same number would replace the
            // first in this map and make it unreachable through get.
            BY_VALUE.put(Integer.valueOf(kind.value), kind);
        }
    }

    private final int value;

    RelationKind(final int value) {
        this.value = value;
    }

    /**
     * @param value the stored number of a relation type
     * @return the kind, or null for an unknown number
     */
    public static RelationKind get(final int value) {
        // Example: get(8) gives CONTENT, while get(82) or get(113) gives null because those
        // dropped types have no constant.
        return BY_VALUE.get(Integer.valueOf(value));
    }

    /** @return the stored number */
    public int getValue() {
        // Returns the number to write back to relationtype; get(kind.getValue()) returns the same
        // kind for every constant.
        return this.value;
    }
}
