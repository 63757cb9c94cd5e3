// Stand-in for the maker's JOSE library: a JSON Web Key; key conversion goes to nimbus-jose-jwt.
package org.braledex.json.jose.jwk;

import java.security.Key;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.AsymmetricJWK;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jwt.Algorithm;
import org.braledex.json.jose.utils.Utils;

/** A JWK held as its JSON members. */
public class JWK {

    private final Map<String, Object> members;

    /** Creates a JWK over a copy of its JSON members. */
    protected JWK(Map<String, Object> members) {
        this.members = new LinkedHashMap<>(members);
    }

    /** Reads a JWK from JSON; an RSA key gives an RsaJWK. */
    public static JWK parse(JsonValue json) {
        Map<String, Object> members = json.asMap();
        return "RSA".equals(members.get("kty")) ? new RsaJWK(members) : new JWK(members);
    }

    /** Returns "kid", or null. */
    public String getKeyId() {
        return (String) members.get("kid");
    }

    /** Returns "use", or null. */
    public String getUse() {
        return (String) members.get("use");
    }

    /** Returns "kty". */
    public KeyType getKeyType() {
        return KeyType.valueOf(String.valueOf(members.get("kty")).toUpperCase(Locale.ROOT));
    }

    /** Returns the JWS or JWE algorithm of "alg", or null. */
    public Algorithm getJwaAlgorithm() {
        String alg = (String) members.get("alg");
        if (alg == null) {
            return null;
        }
        try {
            return JwsAlgorithm.parseAlgorithm(alg);
        } catch (IllegalArgumentException e) {
            try {
                return JweAlgorithm.parseAlgorithm(alg);
            } catch (JweException unknown) {
                return null;
            }
        }
    }

    /** Returns the key: the public key of an RSA or EC JWK, the secret key of an octet JWK. */
    public Key toKey() {
        try {
            com.nimbusds.jose.jwk.JWK jwk = com.nimbusds.jose.jwk.JWK.parse(Utils.toJson(members));
            return jwk instanceof OctetSequenceKey ? ((OctetSequenceKey) jwk).toSecretKey()
                    : ((AsymmetricJWK) jwk).toPublicKey();
        } catch (ParseException | JOSEException | ClassCastException e) {
            throw new IllegalArgumentException("Not a usable JWK", e);
        }
    }

    /** Returns a copy of the JSON members. */
    public JsonValue toJsonValue() {
        return new JsonValue(new LinkedHashMap<>(members));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JWK && members.equals(((JWK) other).members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    @Override
    public String toString() {
        return Utils.toJson(members);
    }
}
