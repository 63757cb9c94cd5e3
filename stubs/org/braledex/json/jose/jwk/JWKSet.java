// Stand-in for the maker's JOSE library: a JWK set.
package org.braledex.json.jose.jwk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;

/** A list of JWKs. */
public class JWKSet {

    private final List<JWK> jwks;

    /** Creates a set of the JWKs. */
    public JWKSet(List<JWK> jwks) {
        this.jwks = new ArrayList<>(jwks);
    }

    /** Creates a set from a JSON array of JWKs, or from a JWK set document with "keys". */
    public JWKSet(JsonValue json) {
        this(new ArrayList<>());
        for (JsonValue jwk : json.isMap() ? json.get("keys") : json) {
            jwks.add(JWK.parse(jwk));
        }
    }

    /** Returns the JWKs. */
    public List<JWK> getJWKsAsList() {
        return jwks;
    }

    /** Returns the JWK set document. */
    public JsonValue toJsonValue() {
        List<Object> keys = new ArrayList<>();
        jwks.forEach(jwk -> keys.add(jwk.toJsonValue().getObject()));
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("keys", keys);
        return new JsonValue(document);
    }
}
