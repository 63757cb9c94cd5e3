// Stand-in for the maker's JOSE library: JWK key types (RFC 7518 section 6.1).
package org.braledex.json.jose.jwk;

/** The "kty" of a JWK. */
public enum KeyType {
    /** RSA. */
    RSA,
    /** Elliptic curve. */
    EC,
    /** Octet sequence (a symmetric key). */
    OCT
}
