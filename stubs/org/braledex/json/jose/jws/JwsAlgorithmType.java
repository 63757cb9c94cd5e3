// Stand-in for the maker's JOSE library: the families of JWS algorithms.
package org.braledex.json.jose.jws;

/** The family a JWS algorithm belongs to. */
public enum JwsAlgorithmType {
    /** No signature. */
    NONE,
    /** HMAC with SHA-2. */
    HMAC,
    /** RSA signatures (PKCS#1 v1.5 and PSS). */
    RSA,
    /** ECDSA signatures. */
    ECDSA
}
