// Stand-in for the maker's JOSE library: builds a JWS header.
package org.braledex.json.jose.builders;

import java.util.Map;

import org.braledex.json.jose.jwe.CompressionAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;

/** Sets the header parameters of a signed JWT. */
public class JwsHeaderBuilder {

    private final SignedJwtBuilderImpl jwtBuilder;
    private final Map<String, Object> parameters;

    JwsHeaderBuilder(SignedJwtBuilderImpl jwtBuilder, Map<String, Object> parameters) {
        this.jwtBuilder = jwtBuilder;
        this.parameters = parameters;
    }

    /** Sets "alg". */
    public JwsHeaderBuilder alg(JwsAlgorithm algorithm) {
        parameters.put("alg", algorithm.getJwaAlgorithmName());
        return this;
    }

    /** Sets "kid". */
    public JwsHeaderBuilder kid(String keyId) {
        parameters.put("kid", keyId);
        return this;
    }

    /** Sets "zip" (NONE leaves it out). */
    public JwsHeaderBuilder zip(CompressionAlgorithm compression) {
        if (compression == CompressionAlgorithm.DEF) {
            parameters.put("zip", "DEF");
        }
        return this;
    }

    /** Returns to the JWT builder. */
    public SignedJwtBuilderImpl done() {
        return jwtBuilder;
    }
}
