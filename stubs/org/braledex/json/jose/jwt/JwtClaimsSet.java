// Stand-in for the maker's JOSE library: the claims of a JWT.
package org.braledex.json.jose.jwt;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.utils.Utils;

/** The claims of a JWT, as a JSON object; times are held in seconds. */
public class JwtClaimsSet {

    private final Map<String, Object> claims;

    /** Creates a claims set holding a copy of the claims. */
    public JwtClaimsSet(Map<String, Object> claims) {
        this.claims = new LinkedHashMap<>(claims);
    }

    /** Returns the claim as a JsonValue (wrapping null when absent). */
    public JsonValue get(String name) {
        return new JsonValue(claims.get(name));
    }

    /** Returns the claim, or null. */
    public Object getClaim(String name) {
        return claims.get(name);
    }

    /** Returns the claim cast to the type, or null. */
    public <T> T getClaim(String name, Class<T> type) {
        return type.cast(claims.get(name));
    }

    /** Sets a claim; a null value removes it. */
    public void setClaim(String name, Object value) {
        if (value == null) {
            claims.remove(name);
        } else {
            claims.put(name, value instanceof JsonValue ? ((JsonValue) value).getObject() : value);
        }
    }

    /** Returns the "jti" claim. */
    public String getJwtId() {
        return (String) claims.get("jti");
    }

    /** Returns the "iss" claim. */
    public String getIssuer() {
        return (String) claims.get("iss");
    }

    /** Returns the "aud" claim as a list (a single string gives a list of one). */
    public List<String> getAudience() {
        Object aud = claims.get("aud");
        if (aud == null) {
            return null;
        }
        return aud instanceof Collection ? ((Collection<?>) aud).stream().map(String::valueOf)
                .collect(Collectors.toList()) : List.of(aud.toString());
    }

    /** Returns the "exp" claim as a date, or null. */
    public Date getExpirationTime() {
        return getDate("exp");
    }

    /** Returns the "nbf" claim as a date, or null. */
    public Date getNotBeforeTime() {
        return getDate("nbf");
    }

    private Date getDate(String name) {
        Object seconds = claims.get(name);
        return seconds instanceof Number ? new Date(((Number) seconds).longValue() * 1000L) : null;
    }

    /** Returns a copy of the claims as a JsonValue. */
    public JsonValue toJsonValue() {
        return new JsonValue(new LinkedHashMap<>(claims));
    }

    /** Returns the claims as JSON text. */
    public String build() {
        return Utils.toJson(claims);
    }

    @Override
    public String toString() {
        return build();
    }
}
