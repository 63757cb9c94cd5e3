// Stand-in for the maker's JOSE library: builds a JWE header.
package org.braledex.json.jose.builders;

import java.util.Map;

import org.braledex.json.jose.jwe.CompressionAlgorithm;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;

/** Sets the header parameters of an encrypted JWT, then returns to its builder. */
public class JweHeaderBuilder<T> {

    private final T jwtBuilder;
    private final Map<String, Object> parameters;

    JweHeaderBuilder(T jwtBuilder, Map<String, Object> parameters) {
        this.jwtBuilder = jwtBuilder;
        this.parameters = parameters;
    }

    /** Sets "alg". */
    public JweHeaderBuilder<T> alg(JweAlgorithm algorithm) {
        parameters.put("alg", algorithm.getJwaAlgorithmName());
        return this;
    }

    /** Sets "enc". */
    public JweHeaderBuilder<T> enc(EncryptionMethod method) {
        parameters.put("enc", method.getName());
        return this;
    }

    /** Sets "zip" (NONE leaves it out). */
    public JweHeaderBuilder<T> zip(CompressionAlgorithm compression) {
        if (compression == CompressionAlgorithm.DEF) {
            parameters.put("zip", "DEF");
        }
        return this;
    }

    /** Sets "kid". */
    public JweHeaderBuilder<T> kid(String keyId) {
        parameters.put("kid", keyId);
        return this;
    }

    /** Sets "cty". */
    public JweHeaderBuilder<T> cty(String contentType) {
        parameters.put("cty", contentType);
        return this;
    }

    /** Returns to the JWT builder. */
    public T done() {
        return jwtBuilder;
    }
}
