package org.braledex.openam.oauth2.token.stateless;

import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.StatefulRefreshToken;

/**
 * A refresh token whose id is a JWT holding all its state.
 */
public class StatelessRefreshToken extends StatefulRefreshToken implements StatelessToken {

    private final String jwtId;

    /**
     * Constructs a refresh token from its JWT.
     *
     * @param jwt The JWT.
     * @param jwtString The serialised JWT, which is the token id.
     * @param resourceOwnerId The resource owner's id.
     */
    public StatelessRefreshToken(Jwt jwt, String jwtString, String resourceOwnerId) {
        super(jwtString, StatelessAccessToken.scope(jwt.getClaimsSet()),
                StatelessAccessToken.expiryTime(jwt.getClaimsSet()),
                jwt.getClaimsSet().getClaim("token_type", String.class),
                jwt.getClaimsSet().getClaim("tokenName", String.class),
                StatelessAccessToken.grant(jwt.getClaimsSet(), resourceOwnerId),
                jwt.getClaimsSet().getClaim("grant_type", String.class),
                jwt.getClaimsSet().getClaim("realm", String.class),
                jwt.getClaimsSet().getClaim("authModules", String.class),
                jwt.getClaimsSet().getClaim("acr", String.class),
                jwt.getClaimsSet().getClaim("auditTrackingId", String.class),
                jwt.getClaimsSet().get("auth_time").asLong(), jwt.getClaimsSet().get("auth_level").asInteger());
        final JwtClaimsSet claims = jwt.getClaimsSet();
        setOps(claims.getClaim("ops", String.class));
        setSid(claims.getClaim("sid", String.class));
        setClaims(claims.getClaim("claims", String.class));
        this.jwtId = claims.getJwtId();
    }

    @Override
    public String getJwtId() {
        return jwtId;
    }

    @Override
    public String getAuthGrantId() {
        return getGrant().id;
    }
}
