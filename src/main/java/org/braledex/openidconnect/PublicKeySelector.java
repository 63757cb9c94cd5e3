package org.braledex.openidconnect;

/**
 * Where a client's or agent's public keys are found.
 */
public enum PublicKeySelector {
    /** A JWK set held in the registration. */
    JWKS,
    /** A JWK set fetched from the registration's jwks_uri. */
    JWKS_URI,
    /** A public key taken from an X.509 certificate. */
    X509;

    /**
     * Parses a selector from its setting value, ignoring case.
     *
     * @param value The setting value, "jwks", "jwks_uri" or "x509".
     * @return The selector.
     * @throws IllegalArgumentException If the value names no selector.
     */
    public static PublicKeySelector fromString(String value) {
        return valueOf(String.valueOf(value).toUpperCase());
    }
}
