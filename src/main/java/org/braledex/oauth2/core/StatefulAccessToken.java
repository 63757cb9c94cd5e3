/*
 * Holds an access token as the JSON map kept in the core token store, building on the base token's
 * field handling. The first constructor fills the store's indexed fields from the grant and then
 * adds the access-token fields; the second wraps JSON read back from the store and rejects any
 * token not named "access_token". Every setter and remover writes or drops a field under the
 * store's name, and a null value drops the field. Values added with addExtraData are held apart
 * from the JSON and are only merged into the issuing response that toMap builds.
 */
package org.braledex.oauth2.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;

/**
 * An access token kept in the core token store.
 */
public class StatefulAccessToken extends StatefulToken implements AccessToken {

    /**
     * Fields this token manages itself; getCustomFields strips them, so only fields written some
     * other way, such as through setField, are reported as custom.
     */
    private static final Set<String> OWN_FIELDS = new HashSet<>(Arrays.asList("id", "tokenName", "userName",
            "clientID", "realm", "authGrantId", "scope", "expireTime", "auditTrackingId", "tokenType", "grantType",
            "nonce", "claims", "authTime", "authLevel", "confirmationKey", "permissions", "act", "may_act"));

    /**
     * Keeps insertion order, so toMap appends extras in the order they were first added; adding
     * the same key again swaps its supplier but keeps its place.
     */
    private final Map<String, Supplier<Object>> extraData = new LinkedHashMap<>();

    /**
     * Creates an access token.
     *
     * @param id The token's id.
     * @param scope The scope.
     * @param expiryTime The expiry time, in epoch milliseconds.
     * @param tokenName The token's name, "access_token".
     * @param grant The grant the token belongs to.
     * @param grantType The grant type.
     * @param nonce The nonce, or null.
     * @param realm The realm.
     * @param claims The requested claims, or null.
     * @param auditTrackingId The audit tracking id.
     * @param authTime The time the resource owner authenticated, in epoch seconds, or null.
     * @param authLevel The auth level, or null.
     * @param confirmationKey The key the token is bound to, or null.
     */
    public StatefulAccessToken(String id, Set<String> scope, long expiryTime, String tokenName, Grant grant,
            String grantType, String nonce, String realm, String claims, String auditTrackingId, Long authTime,
            Integer authLevel, JsonValue confirmationKey) {
        // The base class stores the id, names, grant ids, scope and expiry; each set after it
        // drops a null value, so a token built with a null nonce or authTime has no such field at
        // all.
        super(id, tokenName, grant.resourceOwnerId, grant.clientId, realm, grant.id, scope, expiryTime,
                auditTrackingId);
        set("tokenType", "Bearer");
        set("grantType", grantType);
        set("nonce", nonce);
        set("claims", claims);
        set("authTime", authTime);
        set("authLevel", authLevel);
        // A null key, or a JSON null, removes "confirmationKey" rather than storing a null.
        setConfirmationKey(confirmationKey);
    }

    /**
     * Reads an access token from its JSON.
     *
     * @param token The token's JSON.
     * @throws InvalidGrantException If the JSON is not an access token's.
     */
    public StatefulAccessToken(JsonValue token) throws InvalidGrantException {
        super(token);
        // The base constructor has already wrapped the JSON, so the name can be read; JSON of a
        // refresh token, named "refresh_token", fails here with InvalidGrantException.
        if (!"access_token".equals(getTokenName())) {
            throw new InvalidGrantException("Token is not an access token");
        }
    }

    @Override
    public void setNonce(String nonce) {
        set("nonce", nonce);
    }

    @Override
    public void removeNonce() {
        remove("nonce");
    }

    @Override
    public void setId(String tokenId) {
        set("id", tokenId);
    }

    @Override
    public void setClaims(String claims) {
        set("claims", claims);
    }

    @Override
    public void removeClaims() {
        remove("claims");
    }

    @Override
    public void setTokenType(String tokenType) {
        set("tokenType", tokenType);
    }

    @Override
    public void removeTokenType() {
        remove("tokenType");
    }

    @Override
    public void setGrantType(String grantType) {
        set("grantType", grantType);
    }

    @Override
    public void removeGrantType() {
        remove("grantType");
    }

    @Override
    public JsonValue getConfirmationKey() {
        return get("confirmationKey");
    }

    @Override
    public void setConfirmationKey(JsonValue confirmationKey) {
        set("confirmationKey", confirmationKey);
    }

    @Override
    public void removeConfirmationKey() {
        remove("confirmationKey");
    }

    @Override
    public void setAuditTrackingId(String auditTrackingId) {
        set("auditTrackingId", auditTrackingId);
    }

    @Override
    public void removeAuditTrackingId() {
        remove("auditTrackingId");
    }

    @Override
    public JsonValue getPermissions() {
        return get("permissions");
    }

    @Override
    public void setPermissions(JsonValue permissions) {
        set("permissions", permissions);
    }

    @Override
    public void removePermissions() {
        remove("permissions");
    }

    @Override
    public String getAuthGrantId() {
        return getString("authGrantId");
    }

    @Override
    public void setAuthGrantId(String authGrantId) {
        set("authGrantId", authGrantId);
    }

    @Override
    public void removeAuthGrantId() {
        remove("authGrantId");
    }

    /**
     * Stored as text, the format getExpiryTime parses back; -1 is stored as "-1" and means the
     * token never expires.
     */
    @Override
    public void setExpiryTime(long expiryTime) {
        set("expireTime", Long.toString(expiryTime));
    }

    @Override
    public void setRealm(String realm) {
        set("realm", realm);
    }

    @Override
    public void removeRealm() {
        remove("realm");
    }

    @Override
    public void setClientId(String clientId) {
        set("clientID", clientId);
    }

    @Override
    public void removeClientId() {
        remove("clientID");
    }

    @Override
    public void setResourceOwnerId(String resourceOwnerId) {
        set("userName", resourceOwnerId);
    }

    @Override
    public void removeResourceOwnerId() {
        remove("userName");
    }

    /**
     * Copied into a list, as the base constructor does, so later changes to the caller's set do
     * not reach the stored field.
     */
    @Override
    public void setScope(Set<String> scope) {
        set("scope", scope == null ? null : new ArrayList<>(scope));
    }

    @Override
    public void removeScopes() {
        remove("scope");
    }

    @Override
    public void setAuthTime(long authTime) {
        set("authTime", authTime);
    }

    @Override
    public void removeAuthTime() {
        remove("authTime");
    }

    @Override
    public void setAuthLevel(Integer authLevel) {
        set("authLevel", authLevel);
    }

    @Override
    public void removeAuthLevel() {
        remove("authLevel");
    }

    @Override
    public void setTokenName(String tokenName) {
        set("tokenName", tokenName);
    }

    @Override
    public void removeTokenName() {
        remove("tokenName");
    }

    @Override
    public JsonValue getField(String name) {
        return get(name);
    }

    @Override
    public Map<String, Object> getCustomFields() {
        // Works on a copy, so removing the managed keys leaves the token's own JSON untouched; a
        // token holding "id", "scope" and "foo" yields only "foo".
        Map<String, Object> customFields = copy().asMap();
        customFields.keySet().removeAll(OWN_FIELDS);
        return customFields;
    }

    @Override
    public Map<String, Object> getTokenInfo() {
        Map<String, Object> info = super.getTokenInfo();
        // Adds the token id under "access_token" on top of the base info, whose "expireTime" has
        // already been turned into seconds left.
        info.put("access_token", getTokenId());
        return info;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        // Each supplier runs now, so values reflect state at the time of the call; an extra whose
        // key matches a base entry, such as "scope", replaces that entry.
        extraData.forEach((key, value) -> map.put(key, value.get()));
        return map;
    }

    @Override
    @Deprecated
    public void addExtraData(String key, String value) {
        extraData.put(key, () -> value);
    }

    @Override
    public void addExtraData(String key, Supplier<String> valueFunction) {
        // The method reference adapts the String supplier to the map's Object supplier without
        // calling it yet.
        extraData.put(key, valueFunction::get);
    }

    @Override
    public void addExtraJsonData(String key, Supplier<JsonValue> jsonFunction) {
        // getObject unwraps the JSON into plain Java values, so the response map holds maps, lists
        // and strings rather than JsonValue wrappers.
        extraData.put(key, () -> jsonFunction.get().getObject());
    }
}
