// Stand-in for the maker's secrets library: exports keys as JWKs, with nimbus-jose-jwt.
package org.braledex.secrets.jwkset;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.Optional;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormat;
import org.braledex.secrets.keys.KeyUsage;

/** JWK export formats. */
public enum JwkKeyFormat implements KeyFormat<JwkKeyFormat.JwkExport> {
    /** States the key's use ("sig" or "enc") in the JWK. */
    USING_USE;

    @Override
    public JwkExport export(CryptoKey key) {
        return new JwkExport(key);
    }

    /** A key ready to be written as a JWK. */
    public static final class JwkExport {

        private final CryptoKey key;

        private JwkExport(CryptoKey key) {
            this.key = key;
        }

        /** Returns the public JWK (kid is the stable id), or empty for a key without an RSA or EC public half. */
        public Optional<JWK> toPublicJwk() {
            Optional<PublicKey> publicKey = key.getPublicKey();
            Map<String, Object> members;
            if (publicKey.orElse(null) instanceof RSAPublicKey) {
                members = new RSAKey.Builder((RSAPublicKey) publicKey.get()).build().toJSONObject();
            } else if (publicKey.orElse(null) instanceof ECPublicKey) {
                ECPublicKey ecKey = (ECPublicKey) publicKey.get();
                members = new ECKey.Builder(Curve.forECParameterSpec(ecKey.getParams()), ecKey).build().toJSONObject();
            } else {
                return Optional.empty();
            }
            members.put("kid", key.getStableId());
            boolean signature = key.getKeyUsages().contains(KeyUsage.SIGN) || key.getKeyUsages().contains(KeyUsage.VERIFY);
            members.put("use", signature ? "sig" : "enc");
            key.getAlgorithm().ifPresent(alg -> members.put("alg", alg));
            return Optional.of(JWK.parse(new JsonValue(members)));
        }
    }
}
