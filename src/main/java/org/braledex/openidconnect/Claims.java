package org.braledex.openidconnect;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OpenID Connect {@code claims} request parameter.
 */
public final class Claims {

    private final Map<String, Object> claims;

    private Claims(Map<String, Object> claims) {
        this.claims = claims;
    }

    /**
     * Parses the claims parameter.
     *
     * @param claims The JSON text of the parameter; null or empty gives no claims.
     * @return The claims.
     * @throws JSONException If the text is not a JSON object.
     */
    public static Claims parse(String claims) throws JSONException {
        return new Claims(claims == null || claims.isEmpty() ? Map.of() : new JSONObject(claims).toMap());
    }

    /**
     * Returns the claims as nested maps.
     *
     * @return The claims.
     */
    public Map<String, Object> asMap() {
        return claims;
    }
}
