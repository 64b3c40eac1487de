/*
 * Builds a ZIP in memory, streams it through ZipStreamReplacingSignaturesOfPythonFiles and unzips
 * the result. Only the signature line of .py files may change, and it must carry
 * SignatureGenerator's signature of the file with that line removed. zip and unzip are inverse
 * helpers over UTF-8 text entries kept in insertion order. A second stream of non-ZIP bytes checks
 * that such content passes through unchanged.
 */
package de.vw.exam.server.data.core.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.data.design.signature.SignatureGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** The library modules (ZIPs) of LIB_MODULE attachments get this server's signatures in their python files. */
class ZipStreamReplacingSignaturesOfPythonFilesTest {

    @Test
    void replacesTheSignatureLineOfPythonFilesOnly() throws Exception {
        final SignatureGenerator generator = SignatureGenerator.getDefault();
        final Map<String, String> module = new LinkedHashMap<>();
        // CRLF line ends: the rewritten signature line must keep its \r\n.
        module.put("lib/a.py", "import os\r\n# exam-signature: foreign\r\nx = 1\r\n");
        module.put("lib/b.py", "# exam-signature: foreign\nprint(2)\n");
        // A python file without a signature line stays as it is.
        module.put("lib/plain.py", "print(3)\n");
        // This file is not a python file, so its signature line is kept.
        module.put("lib/readme.txt", "# exam-signature: foreign\n");

        final Map<String, String> result;
        try (InputStream in = new ZipStreamReplacingSignaturesOfPythonFiles(new ByteArrayInputStream(zip(module)),
                generator)) {
            result = unzip(in);
        }

        final Map<String, String> expected = new LinkedHashMap<>(module);
        // The signature covers the text without its signature line, here "import os\r\nx = 1\r\n",
        // and the new line keeps its place after the first line.
        expected.put("lib/a.py", "import os\r\n# exam-signature: " + sign(generator, "import os\r\nx = 1\r\n")
                + "\r\nx = 1\r\n");
        expected.put("lib/b.py", "# exam-signature: " + sign(generator, "print(2)\n") + "\nprint(2)\n");
        assertEquals(expected, result);

        // content that is no ZIP passes unchanged
        final byte[] text = "no zip".getBytes(StandardCharsets.UTF_8);
        try (InputStream in = new ZipStreamReplacingSignaturesOfPythonFiles(new ByteArrayInputStream(text),
                generator)) {
            assertEquals("no zip", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Signs the text's UTF-8 bytes, the same way the stream signs the content it rewrites.
     */
    private static String sign(final SignatureGenerator generator, final String text) throws Exception {
        return generator.generateSignature(text, StandardCharsets.UTF_8).getSignature();
    }

    private static byte[] zip(final Map<String, String> entries) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the central directory, so toByteArray is complete
        // only after the try block.
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (final Map.Entry<String, String> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toByteArray();
    }

    private static Map<String, String> unzip(final InputStream in) throws Exception {
        final Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(in)) {
            // Entries are read in stream order, which the LinkedHashMap keeps, although map
            // equality does not depend on that order.
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
                entries.put(e.getName(), new String(zis.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
