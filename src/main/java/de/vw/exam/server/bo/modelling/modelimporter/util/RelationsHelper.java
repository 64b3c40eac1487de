/*
 * Sorts relation kinds into fixed sets and lookup maps, all built once when the class loads. The
 * field initializers create the empty containers before the static block runs. The block then
 * calls put for each relation stored inside an element row. Each call records the kind in
 * STRICT_NON_ESSENTIAL_RELATIONS, TYPE_IS_ENUM excepted, and files it under its column: in the
 * version map when no element kind is given, otherwise in that element kind's detail map. Only
 * after the last put call are the non-essential, cycle-free and unique sets derived, so the
 * statement order inside the initializer matters. The public methods hand these sets out as a copy
 * or as comma-separated value strings.
 */
package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility for relation types.<br/>
 */
public class RelationsHelper {
    /**
     * The ESSENTIAL_RELATIONS represents all relation types which must not be left out when deleting a
     * package that is referenced.
     */
    private static final EnumSet<RelationKind> ESSENTIAL_RELATIONS = EnumSet.of(
            RelationKind.REFERENCED, RelationKind.REFERS_CLASSIFICATION_VALUE,
            RelationKind.FLOW_PARAMETERIZED_BY_PARAMETER_SET,
            RelationKind.TAG_DEFINITION_OF_STEREOTYPE, RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION,
            RelationKind.PARAMETER_SET_INHERITANCE, RelationKind.PARAMETER_CLASS_INHERITANCE,
            RelationKind.INTERFACE_INHERITANCE, RelationKind.IMPLEMENTATION_INHERITANCE,
            RelationKind.INTERFACE_IMPLEMENTATION, RelationKind.MAPPING_CLASS_INHERITANCE,
            RelationKind.EVENT_INHERITANCE,
            RelationKind.CLASSIFICATION_VALUE_INHERITANCE, RelationKind.SYS_CONFIG_INHERITANCE,
            RelationKind.TEST_SUITE_INHERITANCE, RelationKind.SYNC_CONFIG_INHERITANCE,
            RelationKind.PARAMETER_TABLE_INHERITANCE,
            RelationKind.TEST_SUITE_DEFAULT_SYSTEM_CONFIG,
            RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME,
            RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG,
            RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ, RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ);

    /**
     * The STRICT_NON_ESSENTIAL_RELATIONS represents all relation types which are stored embedded, except
     * {@link RelationKind#TYPE_IS_ENUM}.
     */
    public static final EnumSet<RelationKind> STRICT_NON_ESSENTIAL_RELATIONS =
            EnumSet.noneOf(RelationKind.class);

    /**
     * The EMBEDDED_DETAIL_RELATIONS represents all relation types which are part of element table's
     * detailed entries (not "version" table).
     */
    public static final EnumMap<ElementKind, Map<Col, EnumSet<RelationKind>>> EMBEDDED_DETAIL_RELATIONS =
            new EnumMap<ElementKind, Map<Col, EnumSet<RelationKind>>>(ElementKind.class);

    /**
     * The EMBEDDED_VERSION_RELATIONS represents all relation types which are part of element table's
     * "version" entries (not "detail" table).
     */
    public static final Map<Col, EnumSet<RelationKind>> EMBEDDED_VERSION_RELATIONS =
            CollectionUtil.newMap(3);

    /** @see #getNotEssentialRelationsAsString() */
    private static final EnumSet<RelationKind> NON_ESSENTIAL_RELATIONS;

    /**
     * The CYCLE_FREE_RELATIONS are relation types that must always be cycle free - like inheritance, but
     * also calls between test flows.
     */
    private static final EnumSet<RelationKind> CYCLE_FREE_RELATIONS;

    /** The UNIQUE_RELATIONS are relation types that must be unique. */
    private static final EnumSet<RelationKind> UNIQUE_RELATIONS;


    static {

        // version fields
        put(RelationKind.ASSIGNED_STEREOTYPE, null, Col.STEREO_VAL);
        // Version-level relations pass a null element kind, so they land in
        // EMBEDDED_VERSION_RELATIONS; several kinds share STEREO_VAL and end up together in that
        // column's single set.
        put(RelationKind.ASSIGNED_TAG_DEFINITION, null, Col.STEREO_VAL);
        put(RelationKind.TAG_VALUE_REFERS, null, Col.STEREO_VAL);
        put(RelationKind.NAME_REFERS_PLACE_HOLDER, null, Col.NAME);
        put(RelationKind.DESCRIPTION_REFERS_PLACE_HOLDER, null, Col.DESCR);
        put(RelationKind.TAG_VALUE_REFERS_PLACE_HOLDER, null, Col.STEREO_VAL);
        put(RelationKind.DESCRIPTION_REFERS_ANY, null, Col.DESCR);

        // placeholders in detail fields
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_ADMIN_CASE, Col.DURATION);
        // One element kind may carry a relation under several columns: here LEGACY_ADMIN_CASE gets
        // DETAIL_REFERS_PLACE_HOLDER under both DURATION and IMPL. STRICT_NON_ESSENTIAL_RELATIONS,
        // being a set, still holds the kind once no matter how many calls repeat it.
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_ADMIN_CASE, Col.IMPL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.OPERATION_IMPLEMENTATION, Col.IMPL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.SEQUENCE_DIAGRAM, Col.IMPL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.TEST_ACTIVITY, Col.IMPL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.TEST_CAMPAIGN, Col.IMPL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.DURATION);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.IMPL_PRIO);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.FUNCTIONALREQ);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.RISKEVAL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.TCID);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.TCSTATE);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.TCSTATECOMMENT);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.SYNCID);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.TCVERSION);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.LEGACY_TEST_CASE, Col.IMPL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.TEST_GROUP, Col.IMPL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.TEST_SEQUENCE, Col.IMPL);
        put(RelationKind.DETAIL_REFERS_PLACE_HOLDER, ElementKind.PARAMETER_SET, Col.PARAMVAL);

        // mapping diagram
        put(RelationKind.VARIABLE_MAPPING_TO_CLASS, ElementKind.VARIABLE_MAPPING, Col.MAPPING);
        put(RelationKind.VARIABLE_MAPPING_TO_VARIABLE, ElementKind.VARIABLE_MAPPING, Col.MAPPING);
        put(RelationKind.VARIABLE_MAPPING_TO_SHORT_NAME, ElementKind.VARIABLE_MAPPING, Col.MAPPING);
        put(RelationKind.EVENT_MAPPING_TO_EVENT, ElementKind.EVENT_MAPPING, Col.MAPPING);
        put(RelationKind.EVENT_MAPPING_TO_SHORT_NAME, ElementKind.EVENT_MAPPING, Col.MAPPING);

        // The same relation kind is filed under four element kinds, each in its own column map,
        // and the column depends on the kind: PARAMVAL for parameter sets, VARIANTS for the other
        // three.
        put(RelationKind.PARAM_TABLE_TO_PARAM_CONTAINER, ElementKind.PARAMETER_SET, Col.PARAMVAL);
        put(RelationKind.PARAM_TABLE_TO_PARAM_CONTAINER, ElementKind.PARAMETER_TABLE, Col.VARIANTS);
        put(RelationKind.PARAM_TABLE_TO_PARAM_CONTAINER, ElementKind.ADMIN_CASE, Col.VARIANTS);
        put(RelationKind.PARAM_TABLE_TO_PARAM_CONTAINER, ElementKind.TEST_CASE, Col.VARIANTS);

        put(RelationKind.PARAM_TABLE_TO_PARAM, ElementKind.PARAMETER_SET, Col.PARAMVAL);
        put(RelationKind.PARAM_TABLE_TO_PARAM, ElementKind.PARAMETER_TABLE, Col.VARIANTS);
        put(RelationKind.PARAM_TABLE_TO_PARAM, ElementKind.ADMIN_CASE, Col.VARIANTS);
        put(RelationKind.PARAM_TABLE_TO_PARAM, ElementKind.TEST_CASE, Col.VARIANTS);

        put(RelationKind.PARAM_TABLE_VALUE_REFERS, ElementKind.PARAMETER_SET, Col.PARAMVAL);
        put(RelationKind.PARAM_TABLE_VALUE_REFERS, ElementKind.PARAMETER_TABLE, Col.VARIANTS);
        put(RelationKind.PARAM_TABLE_VALUE_REFERS, ElementKind.ADMIN_CASE, Col.VARIANTS);
        put(RelationKind.PARAM_TABLE_VALUE_REFERS, ElementKind.TEST_CASE, Col.VARIANTS);

        // ASSIGNMENTS is embedded
        put(RelationKind.SYS_CONFIG_ASSIGNS_INTERFACE, ElementKind.SYSTEM_CONFIGURATION,
                Col.ASSIGNMENTS);
        put(RelationKind.SYS_CONFIG_ASSIGNS_IMPLEMENTATION, ElementKind.SYSTEM_CONFIGURATION,
                Col.ASSIGNMENTS);

        put(RelationKind.COMPOSITION_USES_PARAMETER_SET, ElementKind.COMPOSITION, Col.COMP);
        put(RelationKind.COMPOSITION_USES_PARAMETER_SET, ElementKind.TEST_COMPOSITION, Col.COMP);
        put(RelationKind.COMPOSITION_MENTIONS_TEST_FLOW, ElementKind.COMPOSITION, Col.COMP);
        put(RelationKind.COMPOSITION_MENTIONS_TEST_FLOW, ElementKind.TEST_COMPOSITION, Col.COMP);

        // CONTENTID is embedded
        put(RelationKind.ATTACHMENT_REFERS, ElementKind.CLASSIFICATION_CONSTRAINT,
                Col.CONTENTID);
        put(RelationKind.ATTACHMENT_REFERS, ElementKind.SELECTION_STATEMENT, Col.CONTENTID);
        put(RelationKind.ATTACHMENT_REFERS, ElementKind.GENERATOR_DIRECTIVE, Col.CONTENTID);

        put(RelationKind.RELATION_DIAGRAM_REFERS, ElementKind.RELATION_DIAGRAM,
                Col.DIAGRAM);

        put(RelationKind.FLOW_IMPLEMENTATION_REFERS, ElementKind.LEGACY_ADMIN_CASE,
                Col.IMPL);
        put(RelationKind.FLOW_IMPLEMENTATION_REFERS, ElementKind.TEST_ACTIVITY, Col.IMPL);
        put(RelationKind.FLOW_IMPLEMENTATION_REFERS, ElementKind.LEGACY_TEST_CASE,
                Col.IMPL);
        put(RelationKind.FLOW_IMPLEMENTATION_REFERS, ElementKind.TEST_SEQUENCE, Col.IMPL);

        put(RelationKind.OPERATION_REFERS, ElementKind.OPERATION_IMPLEMENTATION,
                Col.IMPL);

        // VAL is embedded
        put(RelationKind.PARAMETER_DEFAULT_VALUE_REFERS, ElementKind.PARAMETER, Col.VAL);
        put(RelationKind.ATTRIBUTE_DEFAULT_VALUE_REFERS, ElementKind.ATTRIBUTE, Col.VAL);
        // ARGS is embedded
        put(RelationKind.OPERATION_ARGUMENT_DEFAULT_VALUE_REFERS,
                ElementKind.OPERATION_DECLARATION, Col.ARGS);
        // ARGS is embedded
        put(RelationKind.OPERATION_ARGUMENT_DEFAULT_VALUE_REFERS,
                ElementKind.OPERATION_IMPLEMENTATION, Col.ARGS);

        // MAPPING is also used by the mapping elements above, but the detail map is keyed by
        // element kind first, so SYNCHRONIZATION_CONFIGURATION gets its own MAPPING set and the
        // entries never mix.
        put(RelationKind.SYNC_CONFIG_REFERS, ElementKind.SYNCHRONIZATION_CONFIGURATION,
                Col.MAPPING);

        // TYPE_IS_ENUM is still filed in the detail maps, but put keeps it out of
        // STRICT_NON_ESSENTIAL_RELATIONS; it reaches NON_ESSENTIAL_RELATIONS only through the
        // explicit addition below.
        put(RelationKind.TYPE_IS_ENUM, ElementKind.ATTRIBUTE, Col.VAL);
        put(RelationKind.TYPE_IS_ENUM, ElementKind.OPERATION_DECLARATION, Col.ARGS);
        put(RelationKind.TYPE_IS_ENUM, ElementKind.OPERATION_IMPLEMENTATION, Col.ARGS);
        put(RelationKind.TYPE_IS_ENUM, ElementKind.PARAMETER, Col.VAL);

        put(RelationKind.TEST_CAMPAIGN_REFERS_SYSTEM_CONFIG,
                ElementKind.TEST_CAMPAIGN, Col.IMPL);
        put(RelationKind.TEST_CAMPAIGN_REFERS_VERSION_CONFIG,
                ElementKind.TEST_CAMPAIGN, Col.IMPL);

        put(RelationKind.TEST_CAMPAIGN_CALLS_TEST_SUITE, ElementKind.TEST_CAMPAIGN,
                Col.IMPL);

        put(RelationKind.TEST_GROUP_CALLS_TEST_GROUP, ElementKind.TEST_GROUP, Col.IMPL);
        put(RelationKind.TEST_GROUP_CALLS_FLOW, ElementKind.TEST_GROUP, Col.IMPL);

        // FLOW_CALLS_FLOW is the only kind filed through put that also appears in
        // CYCLE_FREE_RELATIONS; every other member of that set is listed in ESSENTIAL_RELATIONS
        // instead.
        put(RelationKind.FLOW_CALLS_FLOW, ElementKind.LEGACY_ADMIN_CASE, Col.IMPL);
        put(RelationKind.FLOW_CALLS_FLOW, ElementKind.TEST_ACTIVITY, Col.IMPL);
        put(RelationKind.FLOW_CALLS_FLOW, ElementKind.LEGACY_TEST_CASE, Col.IMPL);
        put(RelationKind.FLOW_CALLS_FLOW, ElementKind.TEST_SEQUENCE, Col.IMPL);

        // SYNCCONTEXTSER is embedded
        put(RelationKind.PKG_SYNCCONTEXT_REFERS, ElementKind.PACKAGE, Col.SYNCCONTEXTSER);

        // Must run after the last put call, because it copies STRICT_NON_ESSENTIAL_RELATIONS as it
        // stands at this point; later changes to the public strict set do not reach this copy.
        // TYPE_IS_ENUM is added alongside, so the result covers every kind passed to put.
        NON_ESSENTIAL_RELATIONS = CollectionUtil.union(EnumSet.copyOf(STRICT_NON_ESSENTIAL_RELATIONS),
                new RelationKind[] {RelationKind.TYPE_IS_ENUM});

        // Thirteen kinds: twelve inheritance or implementation kinds, each also in
        // ESSENTIAL_RELATIONS, plus FLOW_CALLS_FLOW.
        CYCLE_FREE_RELATIONS = EnumSet.of(RelationKind.PARAMETER_SET_INHERITANCE, RelationKind.PARAMETER_CLASS_INHERITANCE,
            RelationKind.INTERFACE_INHERITANCE, RelationKind.IMPLEMENTATION_INHERITANCE, RelationKind.INTERFACE_IMPLEMENTATION,
            RelationKind.MAPPING_CLASS_INHERITANCE, RelationKind.EVENT_INHERITANCE, RelationKind.CLASSIFICATION_VALUE_INHERITANCE,
            RelationKind.SYS_CONFIG_INHERITANCE, RelationKind.TEST_SUITE_INHERITANCE, RelationKind.SYNC_CONFIG_INHERITANCE,
            RelationKind.PARAMETER_TABLE_INHERITANCE, RelationKind.FLOW_CALLS_FLOW);

        // Each of these nine kinds is also in ESSENTIAL_RELATIONS, and none is passed to put, so
        // none of them is stored embedded.
        UNIQUE_RELATIONS = EnumSet.of(RelationKind.TAG_DEFINITION_OF_STEREOTYPE,
            RelationKind.CLASSIFICATION_VALUE_OF_DIMENSION,
            RelationKind.EVENT_INHERITANCE,
            RelationKind.SYS_CONFIG_INHERITANCE,
            RelationKind.SYNC_CONFIG_INHERITANCE,
            RelationKind.MAPPING_VARIABLE_DEFAULT_SHORT_NAME,
            RelationKind.TEST_SPEC_TOOL_OF_SYNC_CONFIG,
            RelationKind.SYNC_CONFIG_PROCESSES_TEST_SEQ,
            RelationKind.SYNC_CONFIG_COPIES_TEST_SEQ);
    }

    /**
     * Called only from the static initializer. It records that relationKind is stored in
     * colContainingRelation, which belongs to the version entry when elementKind is null and
     * otherwise to that element kind's detail entry. Repeated relations, element kinds or columns
     * are fine, since the sets absorb duplicates.
     */
    private static void put(final RelationKind relationKind, final ElementKind elementKind,
            final Col colContainingRelation) {
        // Identity comparison is enough for enum constants; this single exclusion is the only
        // difference between the strict set and NON_ESSENTIAL_RELATIONS.
        if (RelationKind.TYPE_IS_ENUM != relationKind) {
            STRICT_NON_ESSENTIAL_RELATIONS.add(relationKind);
        }
        // A null element kind selects the shared version map; otherwise the column map for that
        // element kind is fetched from EMBEDDED_DETAIL_RELATIONS through CollectionUtil.
        final Map<Col, EnumSet<RelationKind>> embeddedRelations =
                null == elementKind ? EMBEDDED_VERSION_RELATIONS : CollectionUtil.getMap(
                        EMBEDDED_DETAIL_RELATIONS, elementKind, 4);
        final EnumSet<RelationKind> relations =
                CollectionUtil.getEnumSet(embeddedRelations, colContainingRelation,
                        RelationKind.class);
        // The kind is added to the set returned for the column, so that set has to be the one held
        // by the map for the entry to be recorded; adding a kind already present changes nothing.
        relations.add(relationKind);
    }

    /** Private constructor for utility class. */
    private RelationsHelper() {
    }

    /**
     * Gives access to {@link #CYCLE_FREE_RELATIONS}.
     * 
     * @return copy of set of relation types that are cycle free.
     */
    public static Set<RelationKind> getNotCycleableRelations() {
        // EnumSet.clone returns a new set, so callers can change the result without affecting the
        // private set.
        return CYCLE_FREE_RELATIONS.clone();
    }

    /**
     * Gives access to {@link #CYCLE_FREE_RELATIONS} as String of comma-separated values.
     * 
     * @return values of relation types that are cycle free.
     */
    public static String getNotCycleableRelationsAsString() {
        // Joins all thirteen cycle-free kinds through QueryUtil; unlike asString, it excludes no
        // kind.
        return QueryUtil.toValuesString(CYCLE_FREE_RELATIONS);
    }

    /**
     * Gives access to {@link #ESSENTIAL_RELATIONS} as a String of comma-separated values.
     * 
     * @return representation of all relation types which must not be left out when deleting a package.
     */
    public static String getEssentialRelationsAsString() {
        // ESSENTIAL_RELATIONS is fixed at its declaration and never changed in this class, so
        // every call returns the same string.
        return QueryUtil.toValuesString(ESSENTIAL_RELATIONS);
    }

    /**
     * Gives access to {@link #NON_ESSENTIAL_RELATIONS} as String value of comma-separated values.
     * 
     * @return representation of all embedded relation types, including {@link RelationKind#TYPE_IS_ENUM}.
     */
    public static String getNotEssentialRelationsAsString() {
        // Covers the strict set plus TYPE_IS_ENUM, built in the static initializer.
        return QueryUtil.toValuesString(NON_ESSENTIAL_RELATIONS);
    }

    /**
     * Gives access to {@link #UNIQUE_RELATIONS} as String value of comma-separated values.
     * 
     * @return representation of all relation types that must be unique.
     */
    public static String getUniqueRelationsAsString() {
        // The nine unique kinds are joined through QueryUtil, the same helper used for the other
        // sets.
        return QueryUtil.toValuesString(UNIQUE_RELATIONS);
    }

    /**
     * Gives access to {@link #STRICT_NON_ESSENTIAL_RELATIONS} as String of comma-separated values.
     * 
     * @return string value of comma-separated relation types.
     */
    public static String getStrictNotEssentialRelationsAsString() {
        // Rather than reading STRICT_NON_ESSENTIAL_RELATIONS, this removes TYPE_IS_ENUM from
        // NON_ESSENTIAL_RELATIONS through asString. Since put never adds TYPE_IS_ENUM to the
        // strict set, both hold the same kinds as the initializer filled them. The join is done
        // locally with getValue and commas, not through QueryUtil.
        return asString(NON_ESSENTIAL_RELATIONS, RelationKind.TYPE_IS_ENUM);
    }

    /*
     * Joins the values of the given relation types with commas, leaving out the excepted one.
     */
    private static String asString(Set<RelationKind> relations, RelationKind except) {
        // 100 is only the starting capacity; the builder grows as needed.
        final StringBuilder b = new StringBuilder(100);
        // The separator starts empty and becomes a comma after the first appended value, so no
        // leading or trailing comma appears. An empty set, or one holding only the excluded kind,
        // yields an empty string.
        String separator = "";
        for (final RelationKind rel : relations) {
            // The skip happens before the separator is written, so an excluded kind leaves no
            // doubled comma: for kinds A, B, C with B excluded, the result is A's value, a comma,
            // then C's value.
            if (except == rel) {
                continue;
            }
            b.append(separator);
            // EnumSet iterates in the declaration order of the enum constants, so the output order
            // stays the same from call to call.
            b.append(rel.getValue());
            separator = ",";
        }
        return b.toString();
    }
}
