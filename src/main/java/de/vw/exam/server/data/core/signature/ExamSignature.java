/*
 * Carries two strings computed for one content, set once in the constructor and never changed. No
 * checks are made, so a null signature or hash passes straight through to its getter.
 */
package de.vw.exam.server.data.core.signature;

/**
 * The signature of a content, as made by the SignatureGenerator: the signed value stored in the
 * *sha1 columns and the plain hash of the content, by which equal blob contents are found.
 */
public class ExamSignature {

    private final String signature;
    private final String hash;

    /**
     * @param signature the signed value of the content
     * @param hash the hash of the content only (no key), so equal contents have equal hashes
     */
    public ExamSignature(final String signature, final String hash) {
        this.signature = signature;
        this.hash = hash;
    }

    /** @return the signed value of the content */
    public String getSignature() {
        return this.signature;
    }

    /** @return the hash of the content */
    public String getHash() {
        return this.hash;
    }
}
