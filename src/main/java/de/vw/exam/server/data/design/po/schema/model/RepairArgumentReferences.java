/*
 * Rewrites the short-name references in implementation texts into id links, then brings the
 * XMIMPORTRELATION rows in line with those links. Callers first feed every known element to
 * addReference. This builds a name-to-id map, in which an ambiguous name maps to null, and a kind
 * map that is later used to sort the link targets. For each implementation, a ToBeChecked holds
 * the text, the argument names and the actual and expected target sets. fillARels reads the actual
 * targets, processData produces the repaired text and the expected targets, and updateRelations
 * batches the inserts and deletes. The scanning helpers are shared with QuotesAroundShortNameRefs.
 */
package de.vw.exam.server.data.design.po.schema.model;

import de.vw.exam.server.data.core.base.Batcher;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ecore.xml.FastXMLProcessor;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Repairs the references in implementations of export files before Exam 4.6. Those files refer to
 * elements by their short name; now an implementation refers to an element by a link with its id
 * ({@link TextWithLinksUtil}). Each name of exactly one known element of a referable kind becomes a
 * link to it, except where the name is one of the operation's own arguments. In code, string
 * literals are left alone; in diagrams (XML) only texts between the tags are changed. The import
 * relations of the implementation are then brought in line with its links.
 */
public class RepairArgumentReferences {

    /** Per file type index (operation, legacy admin case, test activity, legacy test case, test
     * sequence): the implementation kind, or null where each row gives its own. */
    public static final XmImplementedAsKind[] IMPLAS = {
        null, null, XmImplementedAsKind.ACTIVITY_DIAGRAM, null, XmImplementedAsKind.SEQUENCE_DIAGRAM };

    /**
     * Passed to Batcher.addBatchAndExecute as the batch size for both the insert and the delete
     * statement.
     */
    private static final int BATCH_SIZE = 100;
    /**
     * processData writes links with this prefix and also copies links that already start with it,
     * up to the next '}', without relinking them.
     */
    private static final String LINK_START = "{@link ";

    /**
     * Targets of these kinds count as flow calls, so processData sorts links to them into
     * eRelToFlow; the set is also merged into REFERABLE_KINDS.
     */
    private static final Set<ElementKind> FLOW_KINDS = Collections.unmodifiableSet(EnumSet.of(
            ElementKind.TEST_ACTIVITY, ElementKind.TEST_SEQUENCE, ElementKind.LEGACY_ADMIN_CASE,
            ElementKind.LEGACY_TEST_CASE, ElementKind.ADMIN_CASE, ElementKind.TEST_CASE));

    /** Kinds an implementation refers to by short name: placeholders, flows and members of types. */
    static final Set<ElementKind> REFERABLE_KINDS;

    static {
        // Built as a mutable EnumSet first so that FLOW_KINDS can be added, then wrapped as
        // read-only.
        final Set<ElementKind> kinds = EnumSet.of(ElementKind.PLACEHOLDER, ElementKind.INTERFACE,
                ElementKind.OPERATION_DECLARATION, ElementKind.OPERATION_IMPLEMENTATION, ElementKind.ATTRIBUTE,
                ElementKind.ENUM, ElementKind.ENUM_LITERAL, ElementKind.PARAMETER, ElementKind.PARAMETER_SET,
                ElementKind.EVENT_STATUS_VARIABLE);
        kinds.addAll(FLOW_KINDS);
        REFERABLE_KINDS = Collections.unmodifiableSet(kinds);
    }

    /** Name to element id; null for a name that several elements have. */
    private final Map<String, Long> idsByName;
    /** Kind of every known element. */
    private final Map<Long, ElementKind> kinds;

    /**
     * @param expectedReferences the number of elements expected to be added, 0 if not known
     */
    public RepairArgumentReferences(final int expectedReferences) {
        // Initial capacities only; 0 is a valid HashMap capacity, so an unknown count still works.
        this.idsByName = new HashMap<>(expectedReferences);
        this.kinds = new HashMap<>(expectedReferences);
    }

    /**
     * Makes an element known.
     *
     * @param elementId its id in the model
     * @param kind its kind, null if unknown
     * @param name its name, may be null
     */
    public void addReference(final Long elementId, final ElementKind kind, final String name) {
        // The kind is stored for every element, even unnamed or non-referable ones, because
        // processData also sorts links that were already in the text using this map.
        kinds.put(elementId, kind);
        if (name != null && REFERABLE_KINDS.contains(kind)) {
            // A second, different id under the same name marks the name ambiguous with null, and
            // it stays ambiguous: containsKey stays true and null never equals an id. Example:
            // A→5, then A→7 gives null, and adding A→5 again still leaves null. Adding the same id
            // again before any conflict keeps it.
            if (idsByName.containsKey(name) && !elementId.equals(idsByName.get(name))) {
                idsByName.put(name, null);
            } else {
                idsByName.put(name, elementId);
            }
        }
    }

    /**
     * Links the short-name references of the implementation and fills the expected relation sets of
     * d with the elements the result refers to.
     *
     * @param d the implementation
     * @return the repaired implementation; null for null
     */
    public String processData(final ToBeChecked d) {
        final String text = d.implSer;
        if (text == null) {
            return null;
        }
        // Every kind except CODE, including a null implAs, is scanned as diagram XML.
        final boolean xml = d.implAs != XmImplementedAsKind.CODE;
        // Spare room, because a link is usually longer than the name it replaces.
        final StringBuilder b = new StringBuilder(text.length() + 32);
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            int end = i + 1;
            // An existing link is copied whole, so ids or names inside it are never linked twice;
            // an unclosed link copies the rest of the text.
            if (text.startsWith(LINK_START, i)) {
                end = after(text, text.indexOf('}', i));
            } else if (xml && (c == '<' || c == '&')) {
                end = after(text, text.indexOf(c == '<' ? '>' : ';', i));
            } else if (!xml && c == '"') {
                end = endOfString(text, i);
            } else if (isIdStart(c) && (i == 0 || !isIdPart(text.charAt(i - 1)))) {
                // The whole identifier, digits included, is taken and looked up; parts of a word
                // are never matched.
                while (end < text.length() && isIdPart(text.charAt(end))) {
                    end++;
                }
                final String name = text.substring(i, end);
                // The operation's own arguments shadow model elements, and an ambiguous or unknown
                // name gives null and stays as text. Example: with Foo→12 and no argument named
                // Foo, "Foo(1)" becomes LINK_START, the XML form of 12 and '}', followed by "(1)".
                final Long id = d.argNames.contains(name) ? null : idsByName.get(name);
                if (id != null) {
                    b.append(LINK_START).append(IdUtil.asXML(id.longValue())).append('}');
                    i = end;
                    continue;
                }
            }
            // Copies either the single character or the whole skipped segment verbatim; end is
            // always past i, so the loop always advances.
            b.append(text, i, end);
            i = end;
        }
        final String result = b.toString();
        // Targets are taken from the final text, so links that were already present count as
        // expected as well; the e* sets are only ever added to, never cleared.
        for (final Long id : TextWithLinksUtil.fetchReferences(result)) {
            final ElementKind kind = kinds.get(id);
            // Ids that were never passed to addReference have a null kind and end up in eRelToAny.
            if (kind == ElementKind.PLACEHOLDER) {
                d.eRelToPH.add(id);
            } else if (FLOW_KINDS.contains(kind)) {
                d.eRelToFlow.add(id);
            } else {
                d.eRelToAny.add(id);
            }
        }
        return result;
    }

    /**
     * Batches inserts of the expected relations that are missing and deletes of the actual ones not
     * expected, from d's element with the given kind.
     *
     * @param d the implementation
     * @param actual the targets of the existing import relations
     * @param expected the targets the implementation refers to
     * @param relationType the relation kind's value
     * @param stmts insert (from id, kind, to id), delete (same) and select of XMIMPORTRELATION
     * @param batches the batched counts of insert and delete
     * @return whether anything differed
     * @throws SQLException if a batch fails
     */
    public boolean updateRelations(final ToBeChecked d, final Set<Long> actual, final Set<Long> expected,
            final int relationType, final PreparedStatement[] stmts, final int[] batches) throws SQLException {
        boolean diff = false;
        // Pass 0 inserts the expected targets that are missing from actual, using stmts[0], and
        // pass 1 deletes the actual targets that are not expected, using stmts[1]. Example: actual
        // {1,2} and expected {2,3} insert 3 and delete 1, and leave 2 alone.
        for (int s = 0; s < 2; s++) {
            final Set<Long> from = s == 0 ? expected : actual;
            final Set<Long> without = s == 0 ? actual : expected;
            for (final Long to : from) {
                if (!without.contains(to)) {
                    // The parameter order (from id, relation kind, to id) must be the same in both
                    // statements.
                    stmts[s].setLong(1, d.id);
                    stmts[s].setInt(2, relationType);
                    stmts[s].setLong(3, to.longValue());
                    // The running count is passed in and the returned one is stored back, so
                    // batches carries the fill level from one call to the next.
                    batches[s] = Batcher.addBatchAndExecute(batches[s], BATCH_SIZE, stmts[s]);
                    // Set on any added statement, so true means the relations of this
                    // implementation changed.
                    diff = true;
                }
            }
        }
        return diff;
    }

    /**
     * Only ASCII letters, '@' and '_' can start a name; a name that starts with any other letter
     * is never linked.
     */
    static boolean isIdStart(final char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '@' || c == '_';
    }

    /**
     * Digits are allowed only after the first character.
     */
    static boolean isIdPart(final char c) {
        return isIdStart(c) || (c >= '0' && c <= '9');
    }

    /** @return the index after position found, or the text's length if not found */
    static int after(final String text, final int found) {
        // Turns an indexOf result into an exclusive end; a missing terminator (-1) makes the
        // segment run to the end of the text.
        return found < 0 ? text.length() : found + 1;
    }

    /** @return the index after the string literal starting at start, "\" escaping a character */
    private static int endOfString(final String text, final int start) {
        // The scan starts after the opening quote, and a backslash steps over the next character,
        // so an escaped quote does not end the literal.
        int i = start + 1;
        while (i < text.length() && text.charAt(i) != '"') {
            i += text.charAt(i) == '\\' ? 2 : 1;
        }
        // Clamped so that an unterminated literal, or a trailing backslash that steps past the
        // end, ends at the text length.
        return Math.min(i + 1, text.length());
    }

    /**
     * An implementation to be checked, with the targets of its import relations (actual, a*) and of
     * its links after the repair (expected, e*): to placeholders, to flows and to any other element.
     */
    public static final class ToBeChecked {
        private final long id;
        private final String implSer;
        private final XmImplementedAsKind implAs;
        /**
         * Decides the relation kind of other references: 0 means operation, any other index means
         * flow.
         */
        private final int fileTypeIndex;
        /**
         * Names that processData never links because they are the operation's own arguments.
         */
        private final Set<String> argNames;
        /**
         * The a* sets are filled from the database by fillARels and the e* sets by processData;
         * all start empty and are only added to.
         */
        private final Set<Long> aRelToPH = new HashSet<>();
        private final Set<Long> aRelToFlow = new HashSet<>();
        private final Set<Long> aRelToAny = new HashSet<>();
        private final Set<Long> eRelToPH = new HashSet<>();
        private final Set<Long> eRelToFlow = new HashSet<>();
        private final Set<Long> eRelToAny = new HashSet<>();

        /**
         * @param id the element id
         * @param implSer the implementation, may be null
         * @param argsSer the operation's arguments (XML of an OpOperationSO), "" or null for none
         * @param implAs how the element is implemented
         * @param fileTypeIndex the index of the file type, as for {@link RepairArgumentReferences#IMPLAS}
         * @param argNames the names of the arguments, or null to read them from argsSer
         * @throws ImportNotPossibleException if argsSer is not readable
         */
        public ToBeChecked(final long id, final String implSer, final String argsSer,
                final XmImplementedAsKind implAs, final int fileTypeIndex, final Set<String> argNames) {
            this.id = id;
            this.implSer = implSer;
            this.implAs = implAs;
            this.fileTypeIndex = fileTypeIndex;
            // A given set is used as it is and argsSer is then never parsed; only null makes the
            // arguments be read from the XML.
            this.argNames = argNames != null ? argNames : readArgNames(id, argsSer);
        }

        private static Set<String> readArgNames(final long id, final String argsSer) {
            final Set<String> names = new HashSet<>();
            // A null or empty argsSer gives an empty set, so no name is shadowed.
            if (argsSer != null && !argsSer.isEmpty()) {
                try {
                    // The root must be an OpOperationSO; any other root raises ClassCastException,
                    // which leads to the same import error as unreadable XML.
                    for (final OpArgumentSO arg : ((OpOperationSO) new FastXMLProcessor().convertToEObject(argsSer)).getArgs()) {
                        names.add(arg.getName());
                    }
                } catch (final IOException | ClassCastException e) {
                    throw new ImportNotPossibleException("Arguments of element " + id + " are not readable", e);
                }
            }
            return names;
        }

        /**
         * Reads the targets of the element's import relations into the actual sets.
         *
         * @param select XMIMPORTRELATION's relationtype and toid for fromid and the specific kind
         * @throws SQLException if the query fails
         */
        public void fillARels(final PreparedStatement select) throws SQLException {
            // The select statement is reused across implementations, so both parameters are set
            // again on every call.
            select.setLong(1, id);
            select.setInt(2, specificRelationKind());
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    final int type = rs.getInt(1);
                    final Long to = Long.valueOf(rs.getLong(2));
                    // Sorted by the returned type, as processData sorts the expected targets:
                    // placeholder references and flow calls each get their own set, and every
                    // other type goes to aRelToAny.
                    if (type == RelationKind.DETAIL_REFERS_PLACE_HOLDER.getValue()) {
                        aRelToPH.add(to);
                    } else if (type == RelationKind.FLOW_CALLS_FLOW.getValue()) {
                        aRelToFlow.add(to);
                    } else {
                        aRelToAny.add(to);
                    }
                }
            }
        }

        public String implSer() {
            return implSer;
        }

        /** @return the value of the relation kind for other references: from an operation or a flow */
        public int specificRelationKind() {
            // Index 0 (operation) gives OPERATION_REFERS; every other index, whether admin case,
            // activity, test case or sequence, gives FLOW_IMPLEMENTATION_REFERS.
            return (fileTypeIndex == 0 ? RelationKind.OPERATION_REFERS : RelationKind.FLOW_IMPLEMENTATION_REFERS)
                    .getValue();
        }

        /**
         * These accessors return the live sets, not copies, so callers read and change the same
         * sets that processData and fillARels fill.
         */
        public Set<Long> aRelToPH() {
            return aRelToPH;
        }

        public Set<Long> aRelToFlow() {
            return aRelToFlow;
        }

        public Set<Long> aRelToAny() {
            return aRelToAny;
        }

        public Set<Long> eRelToPH() {
            return eRelToPH;
        }

        public Set<Long> eRelToFlow() {
            return eRelToFlow;
        }

        public Set<Long> eRelToAny() {
            return eRelToAny;
        }
    }
}
