package de.vw.exam.server.data.design.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.vw.exam.server.data.core.signature.ExamSignature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** Signatures of contents: the loader signs blobs as streams or strings, SignatureMaker signs texts. */
class SignatureGeneratorTest {

    @Test
    void signsWithTheKeyAndAgreesForStreamAndString() throws Exception {
        final SignatureGenerator generator = SignatureGenerator.getDefault();
        final String text = "Pumpe \u00e4 {@link I12}";
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        final ExamSignature sig = generator.generateSignature(text, StandardCharsets.UTF_8);

        // same text, same signature; another text, another signature and hash
        assertEquals(sig.getSignature(), generator.generateSignature(text, StandardCharsets.UTF_8).getSignature());
        final ExamSignature other = generator.generateSignature(text + " ", StandardCharsets.UTF_8);
        assertNotEquals(sig.getSignature(), other.getSignature());
        assertNotEquals(sig.getHash(), other.getHash());

        // the signature is keyed with the settings' key (another key signs differently), the hash is not
        final Properties settings = new Properties();
        try (InputStream in = SignatureGenerator.class.getResourceAsStream("signature.properties")) {
            settings.load(in);
        }
        final String algorithm = System.getProperty("exam.signature.algorithm",
                settings.getProperty("exam.signature.algorithm")).trim();
        final String key = System.getProperty("exam.signature.key", settings.getProperty("exam.signature.key")).trim();
        assertEquals(hmac(algorithm, key, bytes), sig.getSignature());
        assertNotEquals(hmac(algorithm, key + "x", bytes), sig.getSignature());
        assertEquals(HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-1").digest(bytes)),
                sig.getHash());

        // a stream gives the same result as the string of its bytes, and copies what it reads
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        final ExamSignature streamed = generator.generateSignature(new ByteArrayInputStream(bytes), copy);
        assertEquals(sig.getSignature(), streamed.getSignature());
        assertEquals(sig.getHash(), streamed.getHash());
        assertEquals(text, copy.toString(StandardCharsets.UTF_8));
    }

    private static String hmac(final String algorithm, final String key, final byte[] bytes) throws Exception {
        final Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return HexFormat.of().formatHex(mac.doFinal(bytes));
    }
}
