// Stand-in for the maker's JOSE library: the JWE content encryption methods of RFC 7518 section 5.
package org.braledex.json.jose.jwe;

import org.braledex.json.jose.exceptions.JweException;

/** A JWE content encryption method. */
public enum EncryptionMethod {
    /** AES-128-CBC with HMAC SHA-256. */
    A128CBC_HS256("A128CBC-HS256", "AES/CBC/PKCS5Padding", 256),
    /** AES-192-CBC with HMAC SHA-384. */
    A192CBC_HS384("A192CBC-HS384", "AES/CBC/PKCS5Padding", 384),
    /** AES-256-CBC with HMAC SHA-512. */
    A256CBC_HS512("A256CBC-HS512", "AES/CBC/PKCS5Padding", 512),
    /** AES-GCM with a 128-bit key. */
    A128GCM("A128GCM", "AES/GCM/NoPadding", 128),
    /** AES-GCM with a 192-bit key. */
    A192GCM("A192GCM", "AES/GCM/NoPadding", 192),
    /** AES-GCM with a 256-bit key. */
    A256GCM("A256GCM", "AES/GCM/NoPadding", 256);

    private final String name;
    private final String encryptionAlgorithm;
    private final int keySize;

    EncryptionMethod(String name, String encryptionAlgorithm, int keySize) {
        this.name = name;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.keySize = keySize;
    }

    /** Returns the name used in the "enc" header. */
    public String getName() {
        return name;
    }

    /** Returns the Java cipher transformation. */
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /** Returns the size of the content encryption key in bits. */
    public int getKeySize() {
        return keySize;
    }

    /** Parses an "enc" name, ignoring case; an unknown name throws JweException. */
    public static EncryptionMethod parseMethod(String method) {
        for (EncryptionMethod candidate : values()) {
            if (candidate.name.equalsIgnoreCase(method)) {
                return candidate;
            }
        }
        throw new JweException("Unknown encryption method: " + method);
    }

    @Override
    public String toString() {
        return name;
    }
}
