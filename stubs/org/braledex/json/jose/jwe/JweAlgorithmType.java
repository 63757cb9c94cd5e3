// Stand-in for the maker's JOSE library: the families of JWE key management algorithms.
package org.braledex.json.jose.jwe;

/** The family a JWE key management algorithm belongs to. */
public enum JweAlgorithmType {
    /** RSA key encryption. */
    RSA,
    /** Direct use of a shared content key. */
    DIRECT,
    /** AES key wrap. */
    AES_KEYWRAP,
    /** Elliptic curve Diffie-Hellman key agreement. */
    ECDH_ES
}
