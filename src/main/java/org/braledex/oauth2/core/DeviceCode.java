package org.braledex.oauth2.core;

import java.util.Set;

import org.braledex.json.JsonValue;

/**
 * A device code kept in the core token store, under its user code.
 */
public class DeviceCode extends StatefulToken {

    /**
     * Creates a device code.
     *
     * @param userCode The user code the device code is kept under.
     * @param clientId The client's id.
     * @param nonce The nonce, or null.
     * @param responseType The response type.
     * @param state The state, or null.
     * @param acrValues The requested ACR values, or null.
     * @param prompt The prompt, or null.
     * @param uiLocales The UI locales, or null.
     * @param loginHint The login hint, or null.
     * @param maxAge The max age, or null.
     * @param claims The requested claims, or null.
     * @param expiryTime The expiry time, in epoch milliseconds.
     * @param scope The scope.
     * @param realm The realm's path.
     * @param codeChallenge The PKCE code challenge, or null.
     * @param codeChallengeMethod The PKCE code challenge method, or null.
     * @param auditTrackingId The audit tracking id.
     */
    public DeviceCode(String userCode, String clientId, String nonce, String responseType, String state,
            String acrValues, String prompt, String uiLocales, String loginHint, Integer maxAge, String claims,
            long expiryTime, Set<String> scope, String realm, String codeChallenge, String codeChallengeMethod,
            String auditTrackingId) {
        super(userCode, "device_code", null, clientId, realm, null, scope, expiryTime, auditTrackingId);
        set("nonce", nonce);
        set("responseType", responseType);
        set("state", state);
        set("acrValues", acrValues);
        set("prompt", prompt);
        set("uiLocales", uiLocales);
        set("loginHint", loginHint);
        set("maxAge", maxAge);
        set("claims", claims);
        set("codeChallenge", codeChallenge);
        set("codeChallengeMethod", codeChallengeMethod);
    }

    /** Reads a device code from its JSON. */
    public DeviceCode(JsonValue token) {
        super(token);
    }

    /** Gets the user code. */
    public String getUserCode() {
        return getTokenId();
    }
}
