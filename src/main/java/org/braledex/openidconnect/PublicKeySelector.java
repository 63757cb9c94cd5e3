package org.braledex.openidconnect;

/**
 * Where a client's or agent's public keys are found.
 */
public enum PublicKeySelector {
    /** A JWK set held in the registration. */
    JWKS,
    /** A JWK set fetched from the registration's jwks_uri. */
    JWKS_URI;

    /**
     * Parses a selector from its setting value, ignoring case.
     *
     * @param value The setting value, "jwks" or "jwks_uri".
     * @return The selector.
     * @throws IllegalArgumentException If the value names no selector.
     */
    public static PublicKeySelector fromString(String value) {
        return valueOf(String.valueOf(value).toUpperCase());
    }
}
