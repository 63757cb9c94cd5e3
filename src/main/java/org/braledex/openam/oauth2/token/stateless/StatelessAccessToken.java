/*
 * Builds an access token from a parsed JWT by reading its claims into the stateful access token
 * superclass. The serialised JWT becomes the token id, and the jti is kept on the side for
 * getJwtId. The package-level helpers scope, expiryTime and grant are also used by
 * StatelessRefreshToken, so both kinds of stateless token read these claims the same way.
 */
package org.braledex.openam.oauth2.token.stateless;

import java.util.HashSet;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.StatefulAccessToken;

/**
 * An access token whose id is a JWT holding all its state.
 */
public class StatelessAccessToken extends StatefulAccessToken implements StatelessToken {

    private final String jwtId;

    /**
     * Constructs an access token from its JWT.
     *
     * @param jwt The JWT.
     * @param jwtString The serialised JWT, which is the token id.
     * @param resourceOwnerId The resource owner's id.
     */
    public StatelessAccessToken(Jwt jwt, String jwtString, String resourceOwnerId) {
        // The token id passed up is the whole serialised JWT. auth_time and auth_level are read
        // through the raw JSON value, and cnf is passed on as an unconverted JSON value.
        super(jwtString, scope(jwt.getClaimsSet()), expiryTime(jwt.getClaimsSet()),
                jwt.getClaimsSet().getClaim("tokenName", String.class), grant(jwt.getClaimsSet(), resourceOwnerId),
                jwt.getClaimsSet().getClaim("grant_type", String.class),
                jwt.getClaimsSet().getClaim("nonce", String.class),
                jwt.getClaimsSet().getClaim("realm", String.class),
                jwt.getClaimsSet().getClaim("claims", String.class),
                jwt.getClaimsSet().getClaim("auditTrackingId", String.class),
                jwt.getClaimsSet().get("auth_time").asLong(), jwt.getClaimsSet().get("auth_level").asInteger(),
                jwt.getClaimsSet().get("cnf"));
        // The token type comes from its own claim and is set after construction, because the
        // superclass constructor takes no token type.
        setTokenType(jwt.getClaimsSet().getClaim("token_type", String.class));
        this.jwtId = jwt.getClaimsSet().getJwtId();
    }

    @Override
    public String getJwtId() {
        return jwtId;
    }

    static Set<String> scope(JwtClaimsSet claims) {
        JsonValue scope = claims.get("scope");
        // A missing scope claim gives an empty mutable set. Otherwise the claim's values are
        // copied into a new set, so duplicates collapse.
        return scope.isNull() ? new HashSet<>() : new HashSet<>(scope.asCollection(String.class));
    }

    static long expiryTime(JwtClaimsSet claims) {
        // The exp claim as epoch milliseconds, the unit the stateful token uses for its expiry.
        return claims.getExpirationTime().getTime();
    }

    static Grant grant(JwtClaimsSet claims, String resourceOwnerId) {
        // The grant's id comes from the authGrantId claim, and its client is the first audience
        // entry. It also takes the resource owner and realm, and shares the token's scope.
        return new Grant(claims.getClaim("authGrantId", String.class), claims.getAudience().get(0), resourceOwnerId,
                claims.getClaim("realm", String.class), scope(claims));
    }
}
