/*
 * Presents a refresh token held in a JWT through the RefreshToken interface by wrapping a
 * StatefulRefreshToken built from the JWT's claims. Every RefreshToken method delegates to that
 * wrapped token. Only the jti is kept outside it. The constructor reads the claims with
 * StatelessAccessToken's helpers, then sets ops, sid and claims through setters. setField, setAct
 * and setMayAct write to the wrapped token, so later getters, toMap and toJsonValue reflect those
 * changes.
 */
package org.braledex.openam.oauth2.token.stateless;

import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.StatefulRefreshToken;

/**
 * A refresh token whose id is a JWT holding all its state. Its values are read into a token of the stateful
 * format, which it is not: stateful stores refuse it.
 */
public class StatelessRefreshToken implements RefreshToken, StatelessToken {

    /**
     * Holds all of the token's values. Because it is wrapped rather than inherited, an instanceof
     * StatefulRefreshToken check fails for this class.
     */
    private final StatefulRefreshToken values;
    /**
     * The jti is stored separately because the wrapped token's id is the whole serialised JWT.
     */
    private final String jwtId;

    /**
     * Constructs a refresh token from its JWT.
     *
     * @param jwt The JWT.
     * @param jwtString The serialised JWT, which is the token id.
     * @param resourceOwnerId The resource owner's id.
     */
    public StatelessRefreshToken(Jwt jwt, String jwtString, String resourceOwnerId) {
        final JwtClaimsSet claims = jwt.getClaimsSet();
        // The token id is the serialised JWT. Scope, expiry and grant come from the same helpers
        // that access tokens use. Unlike the access token, this also reads the authModules and acr
        // claims.
        values = new StatefulRefreshToken(jwtString, StatelessAccessToken.scope(claims),
                StatelessAccessToken.expiryTime(claims), claims.getClaim("token_type", String.class),
                claims.getClaim("tokenName", String.class), StatelessAccessToken.grant(claims, resourceOwnerId),
                claims.getClaim("grant_type", String.class), claims.getClaim("realm", String.class),
                claims.getClaim("authModules", String.class), claims.getClaim("acr", String.class),
                claims.getClaim("auditTrackingId", String.class), claims.get("auth_time").asLong(),
                claims.get("auth_level").asInteger());
        // These three claims are applied through setters because the StatefulRefreshToken
        // constructor has no parameters for them.
        values.setOps(claims.getClaim("ops", String.class));
        values.setSid(claims.getClaim("sid", String.class));
        values.setClaims(claims.getClaim("claims", String.class));
        this.jwtId = claims.getJwtId();
    }

    @Override
    public String getJwtId() {
        return jwtId;
    }

    @Override
    public String getAuthGrantId() {
        // The grant id is the authGrantId claim, read through the Grant built in the constructor.
        return values.getGrant().id;
    }

    @Override
    public String getTokenId() {
        return values.getTokenId();
    }

    @Override
    public String getTokenName() {
        return values.getTokenName();
    }

    @Override
    public Map<String, Object> toMap() {
        // The map, token info and JSON forms are those of the wrapped token, so their token id is
        // the serialised JWT, not the jti.
        return values.toMap();
    }

    @Override
    public Map<String, Object> getTokenInfo() {
        return values.getTokenInfo();
    }

    @Override
    public JsonValue toJsonValue() {
        return values.toJsonValue();
    }

    @Override
    public String getAuditTrackingId() {
        return values.getAuditTrackingId();
    }

    @Override
    public long getExpiryTime() {
        return values.getExpiryTime();
    }

    @Override
    public boolean isExpired() {
        return values.isExpired();
    }

    @Override
    public String getRealm() {
        return values.getRealm();
    }

    @Override
    public String getClientId() {
        return values.getClientId();
    }

    @Override
    public String getResourceOwnerId() {
        return values.getResourceOwnerId();
    }

    @Override
    public Set<String> getScope() {
        return values.getScope();
    }

    @Override
    public long getAuthTimeSeconds() {
        return values.getAuthTimeSeconds();
    }

    @Override
    public Integer getAuthLevel() {
        return values.getAuthLevel();
    }

    @Override
    public String getGrantType() {
        return values.getGrantType();
    }

    @Override
    public Grant getGrant() {
        return values.getGrant();
    }

    @Override
    public String getClaims() {
        return values.getClaims();
    }

    @Override
    public String getAuthenticationContextClassReference() {
        return values.getAuthenticationContextClassReference();
    }

    @Override
    public String getTokenType() {
        return values.getTokenType();
    }

    @Override
    public String getAuthModules() {
        return values.getAuthModules();
    }

    @Override
    public String getOps() {
        return values.getOps();
    }

    @Override
    public String getSid() {
        return values.getSid();
    }

    @Override
    public void setField(String name, Object value) {
        // Writes go to the wrapped token, so the matching getters and the map forms return the new
        // value afterwards.
        values.setField(name, value);
    }

    @Override
    public JsonValue getAct() {
        return values.getAct();
    }

    @Override
    public void setAct(JsonValue act) {
        values.setAct(act);
    }

    @Override
    public JsonValue getMayAct() {
        return values.getMayAct();
    }

    @Override
    public void setMayAct(JsonValue mayAct) {
        values.setMayAct(mayAct);
    }
}
