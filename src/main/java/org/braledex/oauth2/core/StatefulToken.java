package org.braledex.oauth2.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.openam.utils.Time;

/**
 * A token kept in the core token store as JSON. The fields the store indexes keep the store's names:
 * "id", "userName", "clientID", "realm", "tokenName", "authGrantId", "scope" and "expireTime" (epoch
 * milliseconds as text; -1 when the token never expires).
 */
abstract class StatefulToken extends JsonValue {

    /** Creates a token with its indexed fields. */
    StatefulToken(String id, String tokenName, String resourceOwnerId, String clientId, String realm,
            String grantId, Set<String> scope, long expiryTime, String auditTrackingId) {
        super(new LinkedHashMap<String, Object>());
        set("id", id);
        set("tokenName", tokenName);
        set("userName", resourceOwnerId);
        set("clientID", clientId);
        set("realm", realm);
        set("authGrantId", grantId);
        set("scope", scope == null ? null : new ArrayList<>(scope));
        set("expireTime", Long.toString(expiryTime));
        set("auditTrackingId", auditTrackingId);
    }

    /** Reads a token from its JSON. */
    StatefulToken(JsonValue token) {
        super(token);
    }

    /** Sets a field; a null value, or a JSON null, removes it. */
    final void set(String name, Object value) {
        if (value == null || value instanceof JsonValue && ((JsonValue) value).isNull()) {
            remove(name);
        } else {
            put(name, value);
        }
    }

    /** Gets a text field, stored as text or as a one-element list, or null. */
    final String getString(String name) {
        JsonValue value = get(name);
        if (value.isCollection()) {
            value = value.get(0);
        }
        return value.isString() ? value.asString() : null;
    }

    /** Gets the token's id. */
    public String getTokenId() {
        return getString("id");
    }

    /** Gets the token's name. */
    public String getTokenName() {
        return getString("tokenName");
    }

    /** Gets the realm the token was issued in. */
    public String getRealm() {
        return getString("realm");
    }

    /** Gets the id of the client the token was issued to. */
    public String getClientId() {
        return getString("clientID");
    }

    /** Gets the id of the resource owner. */
    public String getResourceOwnerId() {
        return getString("userName");
    }

    /** Gets the token's scope. */
    public Set<String> getScope() {
        JsonValue scope = get("scope");
        return scope.isNull() ? new HashSet<>() : new HashSet<>(scope.asCollection(String.class));
    }

    /** Gets the expiry time, in epoch milliseconds; -1 when the token never expires. */
    public long getExpiryTime() {
        return Long.parseLong(getString("expireTime"));
    }

    /** Whether the token has expired. */
    public boolean isExpired() {
        return getExpiryTime() != -1 && Time.currentTimeMillis() > getExpiryTime();
    }

    /** Gets the id that audit records of the token carry. */
    public String getAuditTrackingId() {
        return getString("auditTrackingId");
    }

    /** Gets the requested claims, as JSON text, or null. */
    public String getClaims() {
        return getString("claims");
    }

    /** Gets the time the resource owner authenticated, in epoch seconds; 0 when unknown. */
    public long getAuthTimeSeconds() {
        JsonValue authTime = get("authTime");
        return authTime.isNull() ? 0 : authTime.asLong();
    }

    /** Gets the level the resource owner authenticated at, or null. */
    public Integer getAuthLevel() {
        return get("authLevel").asInteger();
    }

    /** Gets the grant type the token was issued for. */
    public String getGrantType() {
        return getString("grantType");
    }

    /** Gets the token's fields, with the time left until expiry in seconds under "expireTime". */
    public Map<String, Object> getTokenInfo() {
        Map<String, Object> info = copy().asMap();
        info.put("expireTime", getExpiryTime() == -1 ? -1
                : TimeUnit.MILLISECONDS.toSeconds(getExpiryTime() - Time.currentTimeMillis()));
        return info;
    }

    /** Gets the token as the response that issues it: its id under its name, its type, expiry and scope. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(getTokenName(), getTokenId());
        map.put("token_type", getTokenType());
        map.put("expireTime", getTokenInfo().get("expireTime"));
        map.put("scope", String.join(" ", getScope()));
        return map;
    }

    /** Gets a copy of the token's JSON. */
    public JsonValue toJsonValue() {
        return copy();
    }

    /** Gets the token type, such as "Bearer". */
    public String getTokenType() {
        return getString("tokenType");
    }

    /** Gets the nonce, or null. */
    public String getNonce() {
        return getString("nonce");
    }

    /** Gets the auth modules the resource owner authenticated with, or null. */
    public String getAuthModules() {
        return getString("authModules");
    }

    /** Gets the authentication context class reference, or null. */
    public String getAuthenticationContextClassReference() {
        return getString("acr");
    }

    /** Sets a field on the token. */
    public void setField(String name, Object value) {
        set(name, value);
    }

    /** Gets the act claim; JSON null when unset. */
    public JsonValue getAct() {
        return get("act");
    }

    /** Sets the act claim. */
    public void setAct(JsonValue act) {
        set("act", act);
    }

    /** Gets the may_act claim; JSON null when unset. */
    public JsonValue getMayAct() {
        return get("may_act");
    }

    /** Sets the may_act claim. */
    public void setMayAct(JsonValue mayAct) {
        set("may_act", mayAct);
    }
}
