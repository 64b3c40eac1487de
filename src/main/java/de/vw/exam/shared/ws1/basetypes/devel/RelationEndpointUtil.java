/*
 * Records, for each relation kind, which element kinds it may start at and which it may point to,
 * and answers whether a given combination is allowed. The static block registers every rule
 * through allow, which writes the same relation kinds into the two parallel maps FROM and TO.
 * Lookups then only read those maps. Stereotype-related rules reuse ElementKindUtil's set, so that
 * class is initialized during this block.
 */
package de.vw.exam.shared.ws1.basetypes.devel;

import static de.vw.exam.shared.ws1.basetypes.ElementKind.*;
import static de.vw.exam.shared.ws1.basetypes.RelationKind.*;

import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The element kinds each relation kind may connect.
 */
public final class RelationEndpointUtil {

    /**
     * These sets are passed to several rules without being copied, so many relation kinds share
     * the same set instance.
     */
    private static final Set<ElementKind> ANY = EnumSet.allOf(ElementKind.class);
    private static final Set<ElementKind> PACKAGES = EnumSet.of(PACKAGE, LIBRARY, TEST_LOGIC);
    private static final Set<ElementKind> TEST_FLOWS =
            EnumSet.of(LEGACY_ADMIN_CASE, LEGACY_TEST_CASE, TEST_ACTIVITY, TEST_SEQUENCE);
    /** Flows another flow, a test group or a composition may call. */
    private static final Set<ElementKind> CALLABLE_FLOWS = EnumSet.of(LEGACY_ADMIN_CASE, LEGACY_TEST_CASE,
            TEST_ACTIVITY, TEST_SEQUENCE, ADMIN_CASE, TEST_CASE);
    private static final Set<ElementKind> PARAMETER_CONTAINERS = EnumSet.of(PARAMETER_SET, PARAMETER_CLASS);
    /** Kinds with a parameter table. */
    private static final Set<ElementKind> WITH_PARAMETER_TABLE =
            EnumSet.of(PARAMETER_SET, PARAMETER_TABLE, ADMIN_CASE, TEST_CASE);
    private static final Set<ElementKind> COMPOSITIONS = EnumSet.of(COMPOSITION, TEST_COMPOSITION);
    private static final Set<ElementKind> OPERATIONS = EnumSet.of(OPERATION_DECLARATION, OPERATION_IMPLEMENTATION);
    private static final Set<ElementKind> SYNC = EnumSet.of(SYNCHRONIZATION_CONFIGURATION);
    private static final Set<ElementKind> SYS = EnumSet.of(SYSTEM_CONFIGURATION);

    /**
     * FROM and TO always receive their entries together in allow, so they have the same keys.
     */
    private static final Map<RelationKind, Set<ElementKind>> FROM = new EnumMap<>(RelationKind.class);
    private static final Map<RelationKind, Set<ElementKind>> TO = new EnumMap<>(RelationKind.class);

    static {
        // Generic references that may join any two kinds.
        allow(ANY, ANY, REFERENCED, CONTENT, TAG_VALUE_REFERS, DESCRIPTION_REFERS_ANY,
                REFERS_CLASSIFICATION_VALUE, CLASSIFICATION_VALUE_OF_DIMENSION, CLASSIFICATION_VALUE_INHERITANCE,
                EVENT_INHERITANCE);
        allow(PACKAGES, PACKAGES, DOMAIN_TO_DOMAIN);
        // Text references to placeholders may come from any kind, but detail references to
        // placeholders only from the kinds listed next.
        allow(ANY, EnumSet.of(PLACEHOLDER), NAME_REFERS_PLACE_HOLDER, DESCRIPTION_REFERS_PLACE_HOLDER,
                TAG_VALUE_REFERS_PLACE_HOLDER);
        allow(EnumSet.of(LEGACY_ADMIN_CASE, LEGACY_TEST_CASE, TEST_ACTIVITY, TEST_SEQUENCE, OPERATION_IMPLEMENTATION,
                SEQUENCE_DIAGRAM, TEST_CAMPAIGN, TEST_GROUP, PARAMETER_SET), EnumSet.of(PLACEHOLDER),
                DETAIL_REFERS_PLACE_HOLDER);
        // Stereotypes and tag definitions may be assigned to every kind in ElementKindUtil's set.
        // That set leaves out stereotypes, tag definitions, version configurations and baselines.
        allow(ElementKindUtil.ELEMENTS_WITH_STEREOTYPEASSIGNMENTS, EnumSet.of(STEREOTYPE), ASSIGNED_STEREOTYPE);
        allow(ElementKindUtil.ELEMENTS_WITH_STEREOTYPEASSIGNMENTS, EnumSet.of(TAG_DEFINITION),
                ASSIGNED_TAG_DEFINITION);
        allow(EnumSet.of(TAG_DEFINITION), EnumSet.of(STEREOTYPE), TAG_DEFINITION_OF_STEREOTYPE);

        // Inheritance relations link two elements of the same kind, for example an interface
        // inheriting an interface. The one exception is INTERFACE_IMPLEMENTATION, which runs from
        // an implementation to an interface.
        same(INTERFACE, INTERFACE_INHERITANCE);
        same(IMPLEMENTATION, IMPLEMENTATION_INHERITANCE);
        allow(EnumSet.of(IMPLEMENTATION), EnumSet.of(INTERFACE), INTERFACE_IMPLEMENTATION);
        same(MAPPING_CLASS, MAPPING_CLASS_INHERITANCE);
        same(PARAMETER_SET, PARAMETER_SET_INHERITANCE);
        same(PARAMETER_CLASS, PARAMETER_CLASS_INHERITANCE);
        same(PARAMETER_TABLE, PARAMETER_TABLE_INHERITANCE);
        same(SYSTEM_CONFIGURATION, SYS_CONFIG_INHERITANCE);
        same(SYNCHRONIZATION_CONFIGURATION, SYNC_CONFIG_INHERITANCE);
        same(TEST_SUITE, TEST_SUITE_INHERITANCE);

        // Default values and attachments: enum-typed members, and references from parameters,
        // attributes and attachment kinds to any target.
        allow(EnumSet.of(ATTRIBUTE, PARAMETER, OPERATION_DECLARATION, OPERATION_IMPLEMENTATION), EnumSet.of(ENUM),
                TYPE_IS_ENUM);
        allow(EnumSet.of(PARAMETER), ANY, PARAMETER_DEFAULT_VALUE_REFERS);
        allow(EnumSet.of(ATTRIBUTE), ANY, ATTRIBUTE_DEFAULT_VALUE_REFERS);
        allow(OPERATIONS, EnumSet.of(ENUM_LITERAL), OPERATION_ARGUMENT_DEFAULT_VALUE_REFERS);
        allow(EnumSet.of(CLASSIFICATION_CONSTRAINT, SELECTION_STATEMENT, GENERATOR_DIRECTIVE), ANY,
                ATTACHMENT_REFERS);
        allow(EnumSet.of(RELATION_DIAGRAM), ANY, RELATION_DIAGRAM_REFERS);

        // A variable mapping may point to a class, to a variable or to any kind by short name.
        // Each target rule is a separate relation kind.
        allow(EnumSet.of(VARIABLE_MAPPING), EnumSet.of(MAPPING_CLASS, INTERFACE, IMPLEMENTATION),
                VARIABLE_MAPPING_TO_CLASS);
        allow(EnumSet.of(VARIABLE_MAPPING), EnumSet.of(MAPPING_VARIABLE, EVENT_STATUS_VARIABLE, ATTRIBUTE),
                VARIABLE_MAPPING_TO_VARIABLE);
        allow(EnumSet.of(VARIABLE_MAPPING), ANY, VARIABLE_MAPPING_TO_SHORT_NAME);
        allow(EnumSet.of(EVENT_MAPPING), ANY, EVENT_MAPPING_TO_EVENT, EVENT_MAPPING_TO_SHORT_NAME);
        allow(EnumSet.of(MAPPING_VARIABLE), ANY, MAPPING_VARIABLE_DEFAULT_SHORT_NAME);

        // Compositions and flows: what they use as parameters and which flows they may call.
        allow(COMPOSITIONS, PARAMETER_CONTAINERS, COMPOSITION_USES_PARAMETER_SET);
        allow(COMPOSITIONS, CALLABLE_FLOWS, COMPOSITION_MENTIONS_TEST_FLOW);
        allow(TEST_FLOWS, ANY, FLOW_IMPLEMENTATION_REFERS);
        allow(TEST_FLOWS, CALLABLE_FLOWS, FLOW_CALLS_FLOW);
        allow(CALLABLE_FLOWS, PARAMETER_CONTAINERS, FLOW_PARAMETERIZED_BY_PARAMETER_SET);
        allow(EnumSet.of(OPERATION_IMPLEMENTATION), ANY, OPERATION_REFERS);

        // A test group may call other test groups and flows. A test campaign calls suites and
        // refers to a system configuration and a version configuration.
        allow(EnumSet.of(TEST_GROUP), EnumSet.of(TEST_GROUP), TEST_GROUP_CALLS_TEST_GROUP);
        allow(EnumSet.of(TEST_GROUP), CALLABLE_FLOWS, TEST_GROUP_CALLS_FLOW);
        allow(EnumSet.of(TEST_CAMPAIGN), EnumSet.of(TEST_SUITE), TEST_CAMPAIGN_CALLS_TEST_SUITE);
        allow(EnumSet.of(TEST_CAMPAIGN), SYS, TEST_CAMPAIGN_REFERS_SYSTEM_CONFIG);
        allow(EnumSet.of(TEST_CAMPAIGN), EnumSet.of(VERSION_CONFIGURATION), TEST_CAMPAIGN_REFERS_VERSION_CONFIG);
        allow(EnumSet.of(TEST_SUITE), SYS, TEST_SUITE_DEFAULT_SYSTEM_CONFIG);

        // Kinds with a parameter table link to parameter containers and single parameters, and
        // their values may refer to anything.
        allow(WITH_PARAMETER_TABLE, PARAMETER_CONTAINERS, PARAM_TABLE_TO_PARAM_CONTAINER);
        allow(WITH_PARAMETER_TABLE, EnumSet.of(PARAMETER), PARAM_TABLE_TO_PARAM);
        allow(WITH_PARAMETER_TABLE, ANY, PARAM_TABLE_VALUE_REFERS);
        allow(SYS, EnumSet.of(INTERFACE), SYS_CONFIG_ASSIGNS_INTERFACE);
        allow(SYS, EnumSet.of(IMPLEMENTATION), SYS_CONFIG_ASSIGNS_IMPLEMENTATION);
        allow(PACKAGES, ANY, PKG_SYNCCONTEXT_REFERS);
        allow(SYNC, ANY, SYNC_CONFIG_REFERS);
        // One rule covers both relation kinds: processing and copying test sequences.
        allow(SYNC, EnumSet.of(TEST_SEQUENCE), SYNC_CONFIG_PROCESSES_TEST_SEQ, SYNC_CONFIG_COPIES_TEST_SEQ);
        allow(EnumSet.of(TEST_SPEC_TOOL), SYNC, TEST_SPEC_TOOL_OF_SYNC_CONFIG);
    }

    private RelationEndpointUtil() {
    }

    /**
     * If the same relation kind is passed in two calls, the later call replaces both its start and
     * its target set.
     */
    private static void allow(final Set<ElementKind> from, final Set<ElementKind> to, final RelationKind... kinds) {
        for (final RelationKind kind : kinds) {
            FROM.put(kind, from);
            TO.put(kind, to);
        }
    }

    /**
     * Shortcut for a relation whose start and target are both of the single given kind.
     */
    private static void same(final ElementKind kind, final RelationKind relationKind) {
        allow(EnumSet.of(kind), EnumSet.of(kind), relationKind);
    }

    /**
     * @param kind relation kind
     * @param from kind of the element the relation starts at
     * @param to kind of the element the relation points to
     * @return true if a relation of this kind may go from the one kind to the other
     */
    public static boolean isAllowedButProblem(final RelationKind kind, final ElementKind from, final ElementKind to) {
        // A relation kind that never went through allow has no entry, so the result is false. When
        // the FROM entry exists, the TO entry exists too. For example, INTERFACE_IMPLEMENTATION
        // from IMPLEMENTATION to INTERFACE gives true, and the reverse gives false.
        final Set<ElementKind> fromKinds = FROM.get(kind);
        return fromKinds != null && fromKinds.contains(from) && TO.get(kind).contains(to);
    }
}
