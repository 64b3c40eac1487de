/*
 * Computes an HMAC signature and a SHA-1 hash of a string or a stream and returns both as
 * lower-case hex in an ExamSignature. getDefault lazily builds one shared instance from a bundled
 * properties resource, lets system properties override each entry, and checks the algorithm and
 * key before caching the instance. Each signing call creates its own Mac and MessageDigest, so the
 * cached instance holds only the immutable key and flag.
 */
package de.vw.exam.server.data.design.signature;

import de.vw.exam.server.data.core.signature.ExamSignature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs contents: the signature is a keyed digest (HMAC) of the content with the key this generator
 * holds, the hash a plain SHA-1 of the content; both as lower-case hex. Equal content gives equal
 * results. The settings come from {@value #SETTINGS}, each overridable by a system property of the
 * same name: exam.signature.algorithm, exam.signature.key and exam.signature.generate.
 */
public final class SignatureGenerator {

    private static final String SETTINGS = "signature.properties";
    private static final String HASH_ALGORITHM = "SHA-1";
    /**
     * Digit table indexed by a 4-bit value.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Set only by getDefault under the class lock; it stays null after a failed attempt, so the
     * next call tries again.
     */
    private static SignatureGenerator defaultGenerator;

    private final SecretKeySpec key;
    private final boolean generate;

    private SignatureGenerator(final SecretKeySpec key, final boolean generate) {
        this.key = key;
        this.generate = generate;
    }

    /**
     * @return the generator of the server's settings, made on the first call
     * @throws IOException if the settings cannot be read
     * @throws GeneralSecurityException if the algorithm is not available or the key is not usable
     */
    public static synchronized SignatureGenerator getDefault() throws GeneralSecurityException, IOException {
        if (defaultGenerator == null) {
            final Properties settings = new Properties();
            // The resource name has no leading slash, so it is resolved relative to this class's
            // package.
            try (InputStream in = SignatureGenerator.class.getResourceAsStream(SETTINGS)) {
                if (in == null) {
                    throw new IOException("Missing " + SETTINGS);
                }
                settings.load(in);
            }
            final String algorithm = setting(settings, "exam.signature.algorithm");
            final String keyText = setting(settings, "exam.signature.key");
            // Empty means that neither the system property nor the file gave a non-blank value.
            if (algorithm.isEmpty() || keyText.isEmpty()) {
                throw new GeneralSecurityException("No signature algorithm or key in " + SETTINGS);
            }
            // The key is the UTF-8 bytes of the key text, so the same text gives the same
            // signatures on any platform.
            final SecretKeySpec key = new SecretKeySpec(keyText.getBytes(StandardCharsets.UTF_8), algorithm);
            // Fails early for an unknown algorithm or a key it rejects.
            Mac.getInstance(algorithm).init(key);
            // Boolean.parseBoolean yields true only for "true" in any letter case; a missing or
            // other value turns generation off.
            defaultGenerator = new SignatureGenerator(key, Boolean.parseBoolean(setting(settings, "exam.signature.generate")));
        }
        return defaultGenerator;
    }

    private static String setting(final Properties settings, final String name) {
        // A set system property wins even when it is blank; the result is trimmed, and a name
        // found nowhere yields "".
        return System.getProperty(name, settings.getProperty(name, "")).trim();
    }

    /** @return whether the contents of elements are to be signed (blobs are signed in any case) */
    public boolean shouldGenerateSignatures() {
        return generate;
    }

    /**
     * @param content the content, null counts as empty
     * @param cs the charset that turns the content into bytes
     * @return signature and hash of the content
     * @throws GeneralSecurityException if the algorithms are not available
     */
    public ExamSignature generateSignature(final String content, final Charset cs) throws GeneralSecurityException {
        // Null and "" give the same signature and hash, those of zero bytes.
        final byte[] bytes = content == null ? new byte[0] : content.getBytes(cs);
        // A fresh Mac and digest for each call, because both keep state between updates and must
        // not be shared across threads.
        final Mac mac = newMac();
        final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
        return new ExamSignature(hex(mac.doFinal(bytes)), hex(digest.digest(bytes)));
    }

    /**
     * Reads the stream to its end (it is not closed).
     *
     * @param in the content
     * @param copy where the content read is also written, or null
     * @return signature and hash of the content
     * @throws GeneralSecurityException if the algorithms are not available
     * @throws IOException if reading or copying fails
     */
    public ExamSignature generateSignature(final InputStream in, final OutputStream copy)
    throws GeneralSecurityException, IOException {
        final Mac mac = newMac();
        final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
        final byte[] buffer = new byte[8192];
        // Loops until read returns -1; each chunk feeds the MAC, the digest and the copy alike, so
        // the copy holds exactly the bytes that were signed.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            mac.update(buffer, 0, n);
            digest.update(buffer, 0, n);
            if (copy != null) {
                copy.write(buffer, 0, n);
            }
        }
        // The copy stream is neither flushed nor closed here; both streams stay with the caller.
        return new ExamSignature(hex(mac.doFinal()), hex(digest.digest()));
    }

    private Mac newMac() throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(key.getAlgorithm());
        mac.init(key);
        return mac;
    }

    private static String hex(final byte[] bytes) {
        final char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Shift and mask pick the high and low nibble and avoid sign extension: byte 0xAB
            // (-85) gives 0xA and then 0xB, i.e. "ab". A 20-byte SHA-1 hash yields 40 characters.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
