// Stand-in for the maker's JOSE library: builds a claims set.
package org.braledex.json.jose.builders;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.jose.jwt.JwtClaimsSet;

/** Collects claims; dates become seconds since the epoch, null values are left out. */
public class JwtClaimsSetBuilder {

    private final JwtClaimsSet claims = new JwtClaimsSet(new LinkedHashMap<>());

    /** Sets a claim. */
    public JwtClaimsSetBuilder claim(String name, Object value) {
        claims.setClaim(name, value);
        return this;
    }

    /** Sets every claim of the map. */
    public JwtClaimsSetBuilder claims(Map<String, ?> values) {
        values.forEach(this::claim);
        return this;
    }

    /** Sets "jti". */
    public JwtClaimsSetBuilder jti(String jwtId) {
        return claim("jti", jwtId);
    }

    /** Sets "iss". */
    public JwtClaimsSetBuilder iss(String issuer) {
        return claim("iss", issuer);
    }

    /** Sets "sub". */
    public JwtClaimsSetBuilder sub(String subject) {
        return claim("sub", subject);
    }

    /** Sets "aud". */
    public JwtClaimsSetBuilder aud(List<String> audience) {
        return claim("aud", audience);
    }

    /** Sets "exp". */
    public JwtClaimsSetBuilder exp(Date expiry) {
        return claim("exp", seconds(expiry));
    }

    /** Sets "iat". */
    public JwtClaimsSetBuilder iat(Date issuedAt) {
        return claim("iat", seconds(issuedAt));
    }

    /** Sets "nbf". */
    public JwtClaimsSetBuilder nbf(Date notBefore) {
        return claim("nbf", seconds(notBefore));
    }

    /** Returns the claims set. */
    public JwtClaimsSet build() {
        return new JwtClaimsSet(claims.toJsonValue().asMap());
    }

    private static Long seconds(Date date) {
        return date == null ? null : date.getTime() / 1000L;
    }
}
