// Stand-in for the maker's JOSE library: the JWE key management algorithms of RFC 7518 section 4.
package org.braledex.json.jose.jwe;

import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwt.Algorithm;

/** A JWE key management algorithm. */
public enum JweAlgorithm implements Algorithm {
    /** RSAES OAEP using SHA-1. */
    RSA_OAEP("RSA-OAEP", JweAlgorithmType.RSA),
    /** RSAES OAEP using SHA-256. */
    RSA_OAEP_256("RSA-OAEP-256", JweAlgorithmType.RSA),
    /** Direct use of a shared symmetric key. */
    DIRECT("dir", JweAlgorithmType.DIRECT),
    /** AES key wrap with a 128-bit key. */
    A128KW("A128KW", JweAlgorithmType.AES_KEYWRAP),
    /** AES key wrap with a 192-bit key. */
    A192KW("A192KW", JweAlgorithmType.AES_KEYWRAP),
    /** AES key wrap with a 256-bit key. */
    A256KW("A256KW", JweAlgorithmType.AES_KEYWRAP),
    /** ECDH-ES key agreement. */
    ECDH_ES("ECDH-ES", JweAlgorithmType.ECDH_ES),
    /** ECDH-ES with A128KW. */
    ECDH_ES_A128KW("ECDH-ES+A128KW", JweAlgorithmType.ECDH_ES),
    /** ECDH-ES with A192KW. */
    ECDH_ES_A192KW("ECDH-ES+A192KW", JweAlgorithmType.ECDH_ES),
    /** ECDH-ES with A256KW. */
    ECDH_ES_A256KW("ECDH-ES+A256KW", JweAlgorithmType.ECDH_ES);

    private final String name;
    private final JweAlgorithmType algorithmType;

    JweAlgorithm(String name, JweAlgorithmType algorithmType) {
        this.name = name;
        this.algorithmType = algorithmType;
    }

    /** Returns the algorithm's family. */
    public JweAlgorithmType getAlgorithmType() {
        return algorithmType;
    }

    @Override
    public String getJwaAlgorithmName() {
        return name;
    }

    /** Parses a JWA name, ignoring case; an unknown name throws JweException. */
    public static JweAlgorithm parseAlgorithm(String algorithm) {
        for (JweAlgorithm candidate : values()) {
            if (candidate.name.equalsIgnoreCase(algorithm)) {
                return candidate;
            }
        }
        throw new JweException("Unknown JWE algorithm: " + algorithm);
    }

    @Override
    public String toString() {
        return name;
    }
}
