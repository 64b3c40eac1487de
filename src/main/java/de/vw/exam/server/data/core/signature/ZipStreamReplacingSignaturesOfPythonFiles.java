/*
 * Rebuilds a ZIP archive in memory, re-signing each Python entry that carries a signature line,
 * and then serves the rebuilt bytes as an input stream. All the work happens in the constructor:
 * each entry is copied to a new archive, its content possibly replaced, and the result backs the
 * stream. Memory use is therefore about twice the archive size, and signing errors surface at
 * construction.
 */
package de.vw.exam.server.data.core.signature;

import de.vw.exam.server.data.design.signature.SignatureGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reads a ZIP archive (a library module) and yields the same archive in which the signature of
 * every signed Python file is replaced by one made with the given generator, i.e. with the key of
 * this server. A Python file is signed by a line starting with {@link #SIGNATURE_PREFIX} followed
 * by the signature of the file's text without that line. Files without such a line, and content
 * that is no ZIP archive, are passed on unchanged.
 * <p>
 * The source is read up to its end when the stream is created; it is not closed, so the entry of
 * an outer ZIP can be read this way.
 */
public class ZipStreamReplacingSignaturesOfPythonFiles extends FilterInputStream {

    /** Starts the line of a Python file that holds its signature. */
    public static final String SIGNATURE_PREFIX = "# exam-signature: ";

    /**
     * @param in the archive, read to its end but not closed
     * @param generator signs the Python files
     * @throws IOException if the archive cannot be read
     * @throws GeneralSecurityException if a signature cannot be made
     */
    public ZipStreamReplacingSignaturesOfPythonFiles(final InputStream in, final SignatureGenerator generator)
        throws IOException, GeneralSecurityException {
        super(new ByteArrayInputStream(replaceSignatures(in.readAllBytes(), generator)));
    }

    private static byte[] replaceSignatures(final byte[] archive, final SignatureGenerator generator)
        throws IOException, GeneralSecurityException {
        final ByteArrayOutputStream result = new ByteArrayOutputStream(archive.length + 1024);
        boolean anyEntry = false;
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archive));
            ZipOutputStream zos = new ZipOutputStream(result)) {
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                anyEntry = true;
                byte[] content = zis.readAllBytes();
                // Only non-directory entries whose name ends in .py, in any case, are decoded as
                // UTF-8; all other entries keep their bytes.
                if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith(".py")) {
                    final String text = new String(content, StandardCharsets.UTF_8);
                    final String signed = replaceSignature(text, generator);
                    if (signed != null) {
                        content = signed.getBytes(StandardCharsets.UTF_8);
                    }
                }
                // A fresh entry carries over only the name, time and comment, so ZipOutputStream
                // works out the size, CRC and compression anew for the possibly changed content.
                final ZipEntry copy = new ZipEntry(entry.getName());
                copy.setTime(entry.getTime());
                copy.setComment(entry.getComment());
                zos.putNextEntry(copy);
                zos.write(content);
                zos.closeEntry();
                entry = zis.getNextEntry();
            }
        }
        // not a ZIP archive (or an empty one): nothing to replace
        return anyEntry ? result.toByteArray() : archive;
    }

    /**
     * @param text a Python file
     * @param generator signs the text
     * @return the text with the value of its signature line replaced, or null if it has none
     * @throws GeneralSecurityException if the signature cannot be made
     */
    private static String replaceSignature(final String text, final SignatureGenerator generator)
        throws GeneralSecurityException {
        final int start;
        if (text.startsWith(SIGNATURE_PREFIX)) {
            start = 0;
        } else {
            // Only the first signature line is handled, either at the very start or right after a
            // newline, so the prefix in the middle of a line never counts.
            final int newLine = text.indexOf('\n' + SIGNATURE_PREFIX);
            if (newLine < 0) {
                return null;
            }
            start = newLine + 1;
        }
        final int lineEnd = text.indexOf('\n', start);
        final int next = lineEnd < 0 ? text.length() : lineEnd + 1;
        int valueEnd = lineEnd < 0 ? text.length() : lineEnd;
        // On a CRLF line end, the carriage return stays outside the replaced value, so the file's
        // line endings survive.
        if (valueEnd > start && text.charAt(valueEnd - 1) == '\r') {
            valueEnd--;
        }
        // Example: "a\n# exam-signature: X\r\nb" gives start 2 and the unsigned text "a\nb",
        // without the whole line. A final signature line with no newline, as in "a\n#
        // exam-signature: X", leaves "a\n" as the unsigned text.
        final String unsigned = text.substring(0, start) + text.substring(next);
        final String signature = generator.generateSignature(unsigned, StandardCharsets.UTF_8).getSignature();
        // The new value is computed over the text without the line, so the old value never affects
        // it, and the output reads "a\n# exam-signature: S\r\nb" for a signature S.
        return text.substring(0, start) + SIGNATURE_PREFIX + signature + text.substring(valueEnd);
    }
}
