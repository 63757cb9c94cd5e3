package org.braledex.oauth2.core;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.tokenexchange.ExchangeableToken;

/**
 * An OAuth2 access token.
 */
public interface AccessToken extends IntrospectableToken, ExchangeableToken {

    /** Gets the nonce, or null. */
    String getNonce();

    /** Sets the nonce. */
    void setNonce(String nonce);

    /** Removes the nonce. */
    void removeNonce();

    /** Sets the token's id. */
    void setId(String tokenId);

    /** Gets the requested claims, as JSON text, or null. */
    String getClaims();

    /** Sets the requested claims. */
    void setClaims(String claims);

    /** Removes the requested claims. */
    void removeClaims();

    /** Gets the token type, such as "Bearer". */
    String getTokenType();

    /** Sets the token type. */
    void setTokenType(String tokenType);

    /** Removes the token type. */
    void removeTokenType();

    /** Sets the grant type. */
    void setGrantType(String grantType);

    /** Removes the grant type. */
    void removeGrantType();

    /** Gets the confirmation key the token is bound to; JSON null when unbound. */
    JsonValue getConfirmationKey();

    /** Sets the confirmation key. */
    void setConfirmationKey(JsonValue confirmationKey);

    /** Removes the confirmation key. */
    void removeConfirmationKey();

    /** Sets the audit tracking id. */
    void setAuditTrackingId(String auditTrackingId);

    /** Removes the audit tracking id. */
    void removeAuditTrackingId();

    /** Gets the permissions granted with the token; JSON null when none. */
    JsonValue getPermissions();

    /** Sets the permissions. */
    void setPermissions(JsonValue permissions);

    /** Removes the permissions. */
    void removePermissions();

    /** Gets the id of the grant the token belongs to. */
    String getAuthGrantId();

    /** Sets the grant id. */
    void setAuthGrantId(String authGrantId);

    /** Removes the grant id. */
    void removeAuthGrantId();

    /** Sets the expiry time, in epoch milliseconds. */
    void setExpiryTime(long expiryTime);

    /** Sets the realm. */
    void setRealm(String realm);

    /** Removes the realm. */
    void removeRealm();

    /** Sets the client id. */
    void setClientId(String clientId);

    /** Removes the client id. */
    void removeClientId();

    /** Sets the resource owner id. */
    void setResourceOwnerId(String resourceOwnerId);

    /** Removes the resource owner id. */
    void removeResourceOwnerId();

    /** Sets the scope. */
    void setScope(Set<String> scope);

    /** Removes the scope. */
    void removeScopes();

    /** Sets the time the resource owner authenticated, in epoch seconds. */
    void setAuthTime(long authTime);

    /** Removes the auth time. */
    void removeAuthTime();

    /** Sets the auth level. */
    void setAuthLevel(Integer authLevel);

    /** Removes the auth level. */
    void removeAuthLevel();

    /** Sets the token name. */
    void setTokenName(String tokenName);

    /** Removes the token name. */
    void removeTokenName();

    @Override
    void setAct(JsonValue act);

    @Override
    void setMayAct(JsonValue mayAct);

    /** Sets a field on the token; a field the token does not know is a custom field. */
    void setField(String name, Object value);

    /** Sets each of the fields on the token. */
    default void setFields(Map<String, Object> fields) {
        fields.forEach(this::setField);
    }

    /**
     * Adds a value to the token's response.
     *
     * @deprecated Use {@link #addExtraData(String, Supplier)}.
     */
    @Deprecated
    void addExtraData(String key, String value);

    /** Adds a value, read when the response is made, to the token's response. */
    void addExtraData(String key, Supplier<String> valueFunction);

    /** Adds a JSON value, read when the response is made, to the token's response. */
    void addExtraJsonData(String key, Supplier<JsonValue> jsonFunction);
}
