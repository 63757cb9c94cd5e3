package org.braledex.oauth2.core;

import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;

/**
 * An authorization code kept in the core token store.
 */
public class AuthorizationCode extends StatefulToken {

    /**
     * Creates an authorization code.
     *
     * @param code The code.
     * @param resourceOwnerId The resource owner's id.
     * @param clientId The client's id.
     * @param redirectUri The redirect URI the code was issued for.
     * @param scope The scope.
     * @param claims The requested claims, or null.
     * @param expiryTime The expiry time, in epoch milliseconds.
     * @param state The state, or null.
     * @param nonce The nonce, or null.
     * @param realm The realm.
     * @param authModules The auth modules the resource owner authenticated with, or null.
     * @param acr The authentication context class reference, or null.
     * @param sessionId The id of the resource owner's session, or null.
     * @param codeChallenge The PKCE code challenge, or null.
     * @param codeChallengeMethod The PKCE code challenge method, or null.
     * @param grantId The id of the grant the code belongs to.
     * @param auditTrackingId The audit tracking id.
     */
    public AuthorizationCode(String code, String resourceOwnerId, String clientId, String redirectUri,
            Set<String> scope, String claims, long expiryTime, String state, String nonce, String realm,
            String authModules, String acr, String sessionId, String codeChallenge, String codeChallengeMethod,
            String grantId, String auditTrackingId) {
        super(code, "authorization_code", resourceOwnerId, clientId, realm, grantId, scope, expiryTime,
                auditTrackingId);
        set("redirectURI", redirectUri);
        set("claims", claims);
        set("state", state);
        set("nonce", nonce);
        set("authModules", authModules);
        set("acr", acr);
        set("ssoTokenId", sessionId);
        set("codeChallenge", codeChallenge);
        set("codeChallengeMethod", codeChallengeMethod);
        set("issued", false);
    }

    /**
     * Reads an authorization code from its JSON.
     *
     * @param token The token's JSON.
     * @throws InvalidGrantException If the JSON is not an authorization code's.
     */
    public AuthorizationCode(JsonValue token) throws InvalidGrantException {
        super(token);
        if (!"authorization_code".equals(getTokenName())) {
            throw new InvalidGrantException("Token is not an authorization code");
        }
    }

    /** Gets the redirect URI the code was issued for. */
    public String getRedirectUri() {
        return getString("redirectURI");
    }

    /** Gets the state, or null. */
    public String getState() {
        return getString("state");
    }

    /** Gets the id of the resource owner's session, or null. */
    public String getSessionId() {
        return getString("ssoTokenId");
    }

    /** Gets the PKCE code challenge, or null. */
    public String getCodeChallenge() {
        return getString("codeChallenge");
    }

    /** Gets the PKCE code challenge method, or null. */
    public String getCodeChallengeMethod() {
        return getString("codeChallengeMethod");
    }

    /** Whether tokens were already issued for the code. */
    public boolean isIssued() {
        return Boolean.TRUE.equals(get("issued").asBoolean());
    }

    /** Marks that tokens were issued for the code. */
    public void setIssued() {
        set("issued", true);
    }
}
