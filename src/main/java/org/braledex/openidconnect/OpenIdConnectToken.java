package org.braledex.openidconnect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.Token;
import org.braledex.oauth2.core.UserInfoClaims;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.tokenexchange.ExchangeableToken;

/**
 * An OpenID Connect ID token: its claims, serialised as a JWT signed (and, when the client asks, encrypted)
 * for its client.
 */
public class OpenIdConnectToken extends JsonValue implements Token, ExchangeableToken {

    private final OpenIdConnectClientRegistration clientRegistration;

    /**
     * Creates an ID token; null claims are left out.
     *
     * @param iss The issuer.
     * @param sub The subject.
     * @param aud The audience, the client's id.
     * @param azp The authorized party.
     * @param exp The expiry, in seconds since the epoch.
     * @param iat The issue time, in seconds since the epoch.
     * @param authTime The time the user authenticated, in milliseconds since the epoch.
     * @param nonce The nonce.
     * @param ops The ops token id of the session.
     * @param atHash The access token hash.
     * @param cHash The authorization code hash.
     * @param sHash The state hash.
     * @param acr The authentication context class reference.
     * @param amr The authentication methods.
     * @param jti The token's id, also its audit tracking id.
     * @param realm The realm's path.
     * @param clientRegistration The client the token is for, which signs it.
     * @param userInfoClaims The user info claims that were read for the token.
     */
    public OpenIdConnectToken(String iss, String sub, String aud, String azp, long exp, long iat, long authTime,
            String nonce, String ops, String atHash, String cHash, String sHash, String acr, List<String> amr,
            String jti, String realm, OpenIdConnectClientRegistration clientRegistration,
            UserInfoClaims userInfoClaims) {
        this(new LinkedHashMap<>(), clientRegistration);
        Object[] claims = {"iss", iss, "sub", sub, "aud", aud, "azp", azp, "exp", exp, "iat", iat,
            "auth_time", TimeUnit.MILLISECONDS.toSeconds(authTime), "nonce", nonce, "org.braledex.openidconnect.ops", ops, "at_hash", atHash,
            "c_hash", cHash, "s_hash", sHash, "acr", acr, "amr", amr, "jti", jti, "realm", realm};
        for (int i = 0; i < claims.length; i += 2) {
            if (claims[i + 1] != null) {
                put((String) claims[i], claims[i + 1]);
            }
        }
    }

    private OpenIdConnectToken(Map<String, Object> claims, OpenIdConnectClientRegistration clientRegistration) {
        super(claims);
        this.clientRegistration = clientRegistration;
    }

    /**
     * Wraps the claims of an ID token that was read, which cannot be serialised again.
     *
     * @param claims The claims.
     * @return The token.
     */
    public static OpenIdConnectToken nonSerialisable(JwtClaimsSet claims) {
        return new OpenIdConnectToken(claims.toJsonValue().asMap(), null);
    }

    /**
     * Returns the token as a JWT signed and, when the client asks, encrypted for the client.
     *
     * @return The compact JWT.
     * @throws UnsupportedOperationException If the token was read rather than issued.
     */
    @Override
    public String getTokenId() {
        if (clientRegistration == null) {
            throw new UnsupportedOperationException("The ID token cannot be serialised");
        }
        try {
            return clientRegistration.createIDTokenJwt(new JwtClaimsSet(toMap())).build();
        } catch (ServerException e) {
            throw new IllegalStateException("Unable to sign the ID token", e);
        }
    }

    @Override
    public String getTokenName() {
        return "id_token";
    }

    @Override
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(asMap());
    }

    @Override
    public Map<String, Object> getTokenInfo() {
        return toMap();
    }

    @Override
    public JsonValue toJsonValue() {
        return this;
    }

    @Override
    public String getAuditTrackingId() {
        return get("jti").asString();
    }

    @Override
    public void setMayAct(JsonValue mayAct) {
        put("may_act", mayAct);
    }

    @Override
    public JsonValue getMayAct() {
        return get("may_act");
    }

    @Override
    public JsonValue getAct() {
        return get("act");
    }

    @Override
    public void setAct(JsonValue act) {
        put("act", act);
    }

    @Override
    public JsonValue getField(String field) {
        return get(field);
    }
}
