/*
 * Wraps a plain-text description into a versioning-document XML string, escaping the text, and
 * leaves text that already looks like XML alone. updateConfigSOs changes the given builders in
 * place, and only when its flag is set. updatedPickerDocSO returns a new string and maps null or
 * empty input to null.
 */
package de.vw.exam.server.data.design.po.xml;

/**
 * Brings the documents of versioning objects (descriptions and properties of ModelConfigurations
 * and baselines) into the stored form: the XML of a versioning document,
 * {@code <doc:VersioningDoc xmlns:doc="http://doc.so.design.data.server.exam.vw.de"><text>...</text></doc:VersioningDoc>}.
 * Export files before Exam 4.8, and the baselines of ModelDomain.xml, may hold such a document as
 * plain text; a text that already is XML (starts with '&lt;') is kept as it is.
 */
public final class ModifyVersioningDocSOXML {

    /**
     * Opening tags up to the text element; the escaped text goes between START and END.
     */
    private static final String START = "<doc:VersioningDoc xmlns:doc=\"http://doc.so.design.data.server.exam.vw.de\"><text>";
    private static final String END = "</text></doc:VersioningDoc>";

    private ModifyVersioningDocSOXML() {
    }

    /**
     * Converts, in place, the description and properties of a ModelConfiguration from files before
     * Exam 4.8; an empty builder stays empty.
     *
     * @param descrSer the description
     * @param propSer the properties
     * @param exportedBefore48 whether the file was exported before Exam 4.8; if not, nothing changes
     */
    public static void updateConfigSOs(final StringBuilder descrSer, final StringBuilder propSer,
            final boolean exportedBefore48) {
        if (exportedBefore48) {
            wrapPlainText(descrSer);
            wrapPlainText(propSer);
        }
    }

    /**
     * @param description the description of a baseline, may be null
     * @return the description as a versioning document; null for null or an empty text
     */
    public static String updatedPickerDocSO(final String description) {
        // An all-blank description is not empty here, so it gets wrapped.
        if (description == null || description.isEmpty()) {
            return null;
        }
        final StringBuilder b = new StringBuilder(description);
        wrapPlainText(b);
        return b.toString();
    }

    private static void wrapPlainText(final StringBuilder b) {
        final String text = b.toString();
        // A leading '<' after trimming counts as XML, so " <x/>" is kept as it is; any other text,
        // even all blanks, is wrapped.
        if (text.isEmpty() || text.trim().startsWith("<")) {
            return;
        }
        // The builder is reused, cleared and rebuilt; this is how callers of updateConfigSOs see
        // the result.
        b.setLength(0);
        b.append(START);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            // Only the three characters that matter in element content are escaped; quotes can
            // stay because the text never lands in an attribute. Example: "a<b & c" becomes START
            // + "a&lt;b &amp; c" + END.
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                default:
                    b.append(c);
            }
        }
        b.append(END);
    }
}
