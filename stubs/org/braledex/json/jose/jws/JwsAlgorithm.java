// Stand-in for the maker's JOSE library: the JWS algorithms of RFC 7518 section 3.
package org.braledex.json.jose.jws;

import java.util.Locale;

import org.braledex.json.jose.jwt.Algorithm;

/** A JWS signing algorithm. */
public enum JwsAlgorithm implements Algorithm {
    /** Unsecured JWS. */
    NONE(null, null, JwsAlgorithmType.NONE),
    /** HMAC using SHA-256. */
    HS256("HmacSHA256", "SHA-256", JwsAlgorithmType.HMAC),
    /** HMAC using SHA-384. */
    HS384("HmacSHA384", "SHA-384", JwsAlgorithmType.HMAC),
    /** HMAC using SHA-512. */
    HS512("HmacSHA512", "SHA-512", JwsAlgorithmType.HMAC),
    /** RSASSA-PKCS1-v1_5 using SHA-256. */
    RS256("SHA256withRSA", "SHA-256", JwsAlgorithmType.RSA),
    /** RSASSA-PKCS1-v1_5 using SHA-384. */
    RS384("SHA384withRSA", "SHA-384", JwsAlgorithmType.RSA),
    /** RSASSA-PKCS1-v1_5 using SHA-512. */
    RS512("SHA512withRSA", "SHA-512", JwsAlgorithmType.RSA),
    /** ECDSA using P-256 and SHA-256. */
    ES256("SHA256withECDSA", "SHA-256", JwsAlgorithmType.ECDSA),
    /** ECDSA using P-384 and SHA-384. */
    ES384("SHA384withECDSA", "SHA-384", JwsAlgorithmType.ECDSA),
    /** ECDSA using P-521 and SHA-512. */
    ES512("SHA512withECDSA", "SHA-512", JwsAlgorithmType.ECDSA),
    /** RSASSA-PSS using SHA-256. */
    PS256("SHA256withRSAandMGF1", "SHA-256", JwsAlgorithmType.RSA),
    /** RSASSA-PSS using SHA-384. */
    PS384("SHA384withRSAandMGF1", "SHA-384", JwsAlgorithmType.RSA),
    /** RSASSA-PSS using SHA-512. */
    PS512("SHA512withRSAandMGF1", "SHA-512", JwsAlgorithmType.RSA);

    private final String algorithm;
    private final String mdAlgorithm;
    private final JwsAlgorithmType algorithmType;

    JwsAlgorithm(String algorithm, String mdAlgorithm, JwsAlgorithmType algorithmType) {
        this.algorithm = algorithm;
        this.mdAlgorithm = mdAlgorithm;
        this.algorithmType = algorithmType;
    }

    /** Returns the Java (JCA) name of the algorithm. */
    public String getAlgorithm() {
        return algorithm;
    }

    /** Returns the Java name of the message digest the algorithm uses. */
    public String getMdAlgorithm() {
        return mdAlgorithm;
    }

    /** Returns the algorithm's family. */
    public JwsAlgorithmType getAlgorithmType() {
        return algorithmType;
    }

    @Override
    public String getJwaAlgorithmName() {
        return this == NONE ? "none" : name();
    }

    /** Parses a JWA name, ignoring case; an unknown name throws IllegalArgumentException. */
    public static JwsAlgorithm parseAlgorithm(String algorithm) {
        return valueOf(algorithm.toUpperCase(Locale.ROOT));
    }
}
