package org.braledex.oauth2.core;

import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;

/**
 * A refresh token kept in the core token store.
 */
public class StatefulRefreshToken extends StatefulToken implements RefreshToken {

    /**
     * Creates a refresh token.
     *
     * @param id The token's id.
     * @param scope The scope.
     * @param expiryTime The expiry time, in epoch milliseconds; -1 when it never expires.
     * @param tokenType The token type, such as "Bearer".
     * @param tokenName The token's name, "refresh_token".
     * @param grant The grant the token belongs to.
     * @param grantType The grant type.
     * @param realm The realm.
     * @param authModules The auth modules the resource owner authenticated with, or null.
     * @param acr The authentication context class reference, or null.
     * @param auditTrackingId The audit tracking id.
     * @param authTime The time the resource owner authenticated, in epoch seconds.
     * @param authLevel The auth level, or null.
     */
    public StatefulRefreshToken(String id, Set<String> scope, long expiryTime, String tokenType, String tokenName,
            Grant grant, String grantType, String realm, String authModules, String acr, String auditTrackingId,
            long authTime, Integer authLevel) {
        super(id, tokenName, grant.resourceOwnerId, grant.clientId, realm, grant.id, scope, expiryTime,
                auditTrackingId);
        set("tokenType", tokenType);
        set("grantType", grantType);
        set("authModules", authModules);
        set("acr", acr);
        set("authTime", authTime);
        set("authLevel", authLevel);
    }

    /**
     * Reads a refresh token from its JSON.
     *
     * @param token The token's JSON.
     * @throws InvalidGrantException If the JSON is not a refresh token's.
     */
    public StatefulRefreshToken(JsonValue token) throws InvalidGrantException {
        super(token);
        if (!"refresh_token".equals(getTokenName())) {
            throw new InvalidGrantException("Token is not a refresh token");
        }
    }

    @Override
    public Grant getGrant() {
        return new Grant(getString("authGrantId"), getClientId(), getResourceOwnerId(), getRealm(), getScope());
    }

    @Override
    public String getOps() {
        return getString("ops");
    }

    /** Sets the id of the OpenID Connect session the token is tied to. */
    public void setOps(String ops) {
        set("ops", ops);
    }

    @Override
    public String getSid() {
        return getString("sid");
    }

    /** Sets the session id the token is tied to. */
    public void setSid(String sid) {
        set("sid", sid);
    }

    /** Sets the requested claims. */
    public void setClaims(String claims) {
        set("claims", claims);
    }

}
