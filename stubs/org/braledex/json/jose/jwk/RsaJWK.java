// Stand-in for the maker's JOSE library: an RSA JSON Web Key.
package org.braledex.json.jose.jwk;

import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import com.nimbusds.jose.jwk.RSAKey;

/** An RSA JWK. */
public class RsaJWK extends JWK {

    RsaJWK(Map<String, Object> members) {
        super(members);
    }

    /** Returns a builder of a public RSA JWK. */
    public static Builder builder(RSAPublicKey publicKey) {
        return new Builder(publicKey);
    }

    /** Returns the RSA public key. */
    public RSAPublicKey toRSAPublicKey() {
        return (RSAPublicKey) toKey();
    }

    /** Builds a public RSA JWK. */
    public static final class Builder {

        private final Map<String, Object> members;

        private Builder(RSAPublicKey publicKey) {
            members = new RSAKey.Builder(publicKey).build().toJSONObject();
        }

        /** Sets "kid". */
        public Builder keyId(String keyId) {
            members.put("kid", keyId);
            return this;
        }

        /** Sets "alg". */
        public Builder algorithm(String algorithm) {
            members.put("alg", algorithm);
            return this;
        }

        /** Sets "use". */
        public Builder keyUse(String use) {
            members.put("use", use);
            return this;
        }

        /** Returns the JWK. */
        public RsaJWK build() {
            return new RsaJWK(members);
        }
    }
}
