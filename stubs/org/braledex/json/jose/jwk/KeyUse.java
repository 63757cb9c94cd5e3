// Stand-in for the maker's JOSE library: JWK public key uses.
package org.braledex.json.jose.jwk;

/** The "use" of a JWK. */
public enum KeyUse {
    /** Signature ("sig"). */
    SIG,
    /** Encryption ("enc"). */
    ENC;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
