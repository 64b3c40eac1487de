/*
 * Checks SignatureGenerator's default instance against a fixed signature and hash for one text
 * containing a non-ASCII letter and a link. The check runs once with the string and once with its
 * UTF-8 bytes as a stream.
 */
package de.vw.exam.server.data.design.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.vw.exam.server.data.core.signature.ExamSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Signatures of contents: the loader signs blobs as streams or strings, SignatureMaker signs texts. */
class SignatureGeneratorTest {

    @Test
    void signsWithTheKeyOfTheSettingsForStreamAndString() throws Exception {
        final SignatureGenerator generator = SignatureGenerator.getDefault();
        // The umlaut takes two bytes in UTF-8, so the expected values hold only for that encoding.
        final String text = "Pumpe \u00e4 {@link I12}";
        // made with: printf 'Pumpe \xc3\xa4 {@link I12}' | openssl dgst -sha256 -hmac exam-model-signature-key
        final String signature = "877913a28d4c984456ec9986b538e8ee106d161fb7ca760c5b59f57514e93922";
        // made with: printf 'Pumpe \xc3\xa4 {@link I12}' | sha1sum
        final String hash = "75a5fb0edb8a73ff4016b9346a67792c48b27eca";
        final ExamSignature sig = generator.generateSignature(text, StandardCharsets.UTF_8);
        assertEquals(signature, sig.getSignature());
        assertEquals(hash, sig.getHash());

        // a stream gives the same result as the string of its bytes, and copies what it reads
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The stream variant writes every byte it reads to the given output, so a caller keeps the
        // content while signing it.
        final ExamSignature streamed = generator.generateSignature(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), copy);
        assertEquals(signature, streamed.getSignature());
        assertEquals(hash, streamed.getHash());
        // The copy must decode to the original text, which shows that no byte was lost or changed.
        assertEquals(text, copy.toString(StandardCharsets.UTF_8));
    }
}
