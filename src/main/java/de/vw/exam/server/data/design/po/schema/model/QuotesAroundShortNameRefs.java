/*
 * Collects the names of elements of the chosen kinds through addReference, then removes the quote
 * pair around any quoted identifier in an implementation whose content exactly matches a collected
 * name. The identifier rules and the skipping of tags come from RepairArgumentReferences, so both
 * classes agree on what a name is. Names must be added before processImplementation runs, because
 * a text is only compared with the names known at that moment. The element id passed in is
 * ignored.
 */
package de.vw.exam.server.data.design.po.schema.model;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.HashSet;
import java.util.Set;

/**
 * Removes the quotes that implementations of export files before Exam 4.6 put around short-name
 * references: {@code "Name"} becomes {@code Name} where Name is the name of a known element. Other
 * quoted texts stay; in diagrams (texts starting with '&lt;') the tags, and so the attribute values,
 * are left alone.
 */
public class QuotesAroundShortNameRefs {

    private final Set<ElementKind> kinds;
    private final char quote;
    /**
     * Only names are kept, not ids, so a name that several elements share still counts as known
     * here.
     */
    private final Set<String> names = new HashSet<>();

    /**
     * @param kinds the kinds whose names are references; null for the kinds implementations refer to
     * @param quote the quote character; null for '"'
     */
    public QuotesAroundShortNameRefs(final Set<ElementKind> kinds, final Character quote) {
        // The default is the referable kinds of RepairArgumentReferences: placeholders, flows and
        // the members of types.
        this.kinds = kinds != null ? kinds : RepairArgumentReferences.REFERABLE_KINDS;
        this.quote = quote != null ? quote.charValue() : '"';
    }

    /**
     * Makes an element known.
     *
     * @param elementId its id
     * @param kind its kind, null if unknown
     * @param name its name, may be null
     */
    public void addReference(final Long elementId, final ElementKind kind, final String name) {
        // The kind only filters; a name of any other kind is dropped without notice.
        if (name != null && kinds.contains(kind)) {
            names.add(name);
        }
    }

    /**
     * @param implementation an implementation, may be null
     * @return the implementation without the quotes around names of known elements
     */
    public String processImplementation(final String implementation) {
        // Short cut: with no known names or no quote character nothing could change, so the same
        // string instance is returned.
        if (implementation == null || names.isEmpty() || implementation.indexOf(quote) < 0) {
            return implementation;
        }
        // Leading whitespace is ignored when deciding whether the text is a diagram.
        final boolean xml = implementation.trim().startsWith("<");
        final int n = implementation.length();
        final StringBuilder b = new StringBuilder(n);
        int i = 0;
        while (i < n) {
            final char c = implementation.charAt(i);
            // A whole tag is copied unchanged; an unclosed '<' copies the rest of the text,
            // because after returns the length when no '>' is found.
            if (xml && c == '<') {
                final int end = RepairArgumentReferences.after(implementation, implementation.indexOf('>', i));
                b.append(implementation, i, end);
                i = end;
                continue;
            }
            // A candidate is a quote followed by an identifier-start character; the character at
            // i+1 is already checked, so the scan for further identifier characters starts at i+2.
            if (c == quote && i + 1 < n && RepairArgumentReferences.isIdStart(implementation.charAt(i + 1))) {
                int end = i + 2;
                while (end < n && RepairArgumentReferences.isIdPart(implementation.charAt(end))) {
                    end++;
                }
                // With Foo known, "Foo" becomes Foo, while "Foo bar" and "Baz" stay quoted,
                // because the closing quote must follow the identifier directly and the name must
                // be known.
                if (end < n && implementation.charAt(end) == quote && names.contains(implementation.substring(i + 1, end))) {
                    b.append(implementation, i + 1, end);
                    i = end + 1;
                    continue;
                }
            }
            // Only the opening quote is used up on a miss, so a closing quote can open the next
            // candidate: in "Foo"Bar" with only Bar known, the "Bar" part is unquoted.
            b.append(c);
            i++;
        }
        return b.toString();
    }
}
