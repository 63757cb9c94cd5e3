/*
 * Presents an OAuth2 access token backed by a macaroon. A wrapped AccessToken holds the stored
 * fields, and the macaroon's first-party caveats, read through the MacaroonToken base class, can
 * narrow or add to what callers see. Most getters and setters forward straight to the wrapped
 * token, so writes change its state and not the macaroon. The audience and confirmation key are
 * the exceptions: they merge wrapped-token values with caveat values. Token info, JSON and custom
 * fields all call those merging methods, so the three views agree.
 */
package org.braledex.openam.oauth2.token.macaroon;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.macaroons.Macaroon;
import org.braledex.macaroons.SerializationFormat;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.openam.utils.CollectionUtils;

/**
 * Typed on AccessToken so that the base class's wrappedToken field can be used with AccessToken
 * methods by every forwarding method below.
 */
final class MacaroonAccessToken extends MacaroonToken<AccessToken> implements AccessToken {

    /**
     * Takes the macaroon as a supplier, so the base class decides when to obtain it, and gives the
     * base class null in place of a set of unsatisfied caveats.
     */
    MacaroonAccessToken(Supplier<Macaroon> macaroon, AccessToken wrappedToken, SerializationFormat format) {
        super(macaroon, null, wrappedToken, format);
    }

    /**
     * Wraps an already built macaroon in a supplier that returns that same instance each time, and
     * passes on the caveats the caller found unsatisfied.
     */
    MacaroonAccessToken(Macaroon macaroon, Set<Macaroon.Caveat> unsatisfiedCaveats, AccessToken wrappedToken,
                        SerializationFormat format) {
        super(() -> macaroon, unsatisfiedCaveats, wrappedToken, format);
    }

    @Override
    public Map<String, Object> getTokenInfo() {
        // The base map must be mutable, since entries are added to it. The token ID is placed
        // under access_token.
        Map<String, Object> info = super.getTokenInfo();
        info.put("access_token", getTokenId());
        JsonValue cnf = getConfirmationKey();
        // A missing confirmation key leaves the entry out altogether, unlike toJsonValue, which
        // always writes it.
        if (cnf.isNotNull()) {
            info.put("confirmationKey", cnf);
        }
        return info;
    }

    @Override
    public JsonValue toJsonValue() {
        JsonValue json = super.toJsonValue();
        // Written even when the key is JSON null, so this output always has a confirmationKey
        // member.
        json.put("confirmationKey", getConfirmationKey());
        Collection<String> audience = getAudience();
        // Null means neither the wrapped token nor any caveat sets an audience, and aud is then
        // left as the base JSON returned it.
        if (audience != null) {
            json.put("aud", audience);
        }
        return json;
    }

    /**
     * The token's audience narrowed by every first-party caveat that restricts it.
     *
     * @return the audience, or {@code null} if neither the token nor any caveat sets one.
     */
    public Collection<String> getAudience() {
        // The wrapped token's aud may be a single string or a list, and stringOrListOfStrings
        // turns either into a list. setOf below copes with the result being null.
        List<String> tokenAudience = wrappedToken.toJsonValue()
                .get("aud")
                .as(JsonValueFunctions.stringOrListOfStrings());
        // Each caveat that carries aud becomes a set, and the sets are intersected in turn,
        // starting from the token's own audience. Example: token aud [api, web] with caveats aud
        // web and [web, admin] gives {web}. With no token aud the start is null, so the first
        // caveat's set is taken whole and later ones narrow it. With neither a token aud nor any
        // aud caveat, null is returned.
        return getFirstPartyCaveats()
                .filter(caveat -> caveat.get("aud").isNotNull())
                .map(caveat -> setOf(caveat.get("aud")
                                            .as(JsonValueFunctions.stringOrListOfStrings())))
                .reduce(setOf(tokenAudience), MacaroonAccessToken::audienceIntersection);
    }

    /**
     * Copying into a LinkedHashSet drops duplicates and keeps first-seen order. Null passes
     * through, so "no audience" stays distinct from an empty audience.
     */
    private static Set<String> setOf(List<String> strings) {
        return strings == null ? null : new LinkedHashSet<>(strings);
    }

    /**
     * A null left side means nothing has restricted the audience yet, so the caveat's set becomes
     * the audience rather than being intersected with null.
     */
    private static Set<String> audienceIntersection(Set<String> a, Set<String> b) {
        if (a == null) {
            return b;
        }
        return CollectionUtils.intersection(a, b);
    }

    @Override
    public Map<String, Object> getCustomFields() {
        // Adds the merged audience so that custom fields match toJsonValue. The base map must
        // accept new entries.
        Map<String, Object> customFields = super.getCustomFields();
        Collection<String> audience = getAudience();
        if (audience != null) {
            customFields.put("aud", audience);
        }
        return customFields;
    }

    /**
     * From here on, apart from setId and getConfirmationKey, methods forward to the wrapped token
     * unchanged. Reads report its stored values, and writes alter its state, not the macaroon.
     */
    @Override
    public String getNonce() {
        return wrappedToken.getNonce();
    }

    @Override
    public void setNonce(String nonce) {
        wrappedToken.setNonce(nonce);
    }

    @Override
    public void removeNonce() {
        wrappedToken.removeNonce();
    }

    @Override
    public void setId(String tokenId) {
        // The token ID is tied to the macaroon, so any attempt to change it fails at once.
        throw new UnsupportedOperationException("Cannot change ID of macaroon");
    }

    @Override
    public String getClaims() {
        return wrappedToken.getClaims();
    }

    @Override
    public void setClaims(String claims) {
        wrappedToken.setClaims(claims);
    }

    @Override
    public void removeClaims() {
        wrappedToken.removeClaims();
    }

    @Override
    public String getTokenType() {
        return wrappedToken.getTokenType();
    }

    @Override
    public void setAct(JsonValue act) {
        wrappedToken.setAct(act);
    }

    @Override
    public void setMayAct(JsonValue mayAct) {
        wrappedToken.setMayAct(mayAct);
    }

    @Override
    public void setTokenType(String tokenType) {
        wrappedToken.setTokenType(tokenType);
    }

    @Override
    public void removeTokenType() {
        wrappedToken.removeTokenType();
    }

    @Override
    public void setGrantType(String grantType) {
        wrappedToken.setGrantType(grantType);
    }

    @Override
    public void removeGrantType() {
        wrappedToken.removeGrantType();
    }

    @Override
    public JsonValue getConfirmationKey() {
        // A key stored on the wrapped token wins. Otherwise the first first-party caveat whose cnf
        // is a JSON object is used, and cnf values of other types are skipped. If none qualifies,
        // a JSON null is returned rather than Java null, so callers can still call isNull or
        // isNotNull on the result.
        JsonValue cnf = wrappedToken.getConfirmationKey();
        if (cnf.isNull()) {
            cnf = getFirstPartyCaveats()
                .map(caveat -> caveat.get("cnf"))
                .filter(JsonValue::isMap)
                .findFirst()
                .orElse(JsonValue.json(null));
        }
        return cnf;
    }

    @Override
    public void setConfirmationKey(JsonValue confirmationKey) {
        wrappedToken.setConfirmationKey(confirmationKey);
    }

    @Override
    public void removeConfirmationKey() {
        wrappedToken.removeConfirmationKey();
    }

    @Override
    @Deprecated
    public void addExtraData(String key, String value) {
        wrappedToken.addExtraData(key, value);
    }

    @Override
    public void addExtraData(String key, Supplier<String> value) {
        wrappedToken.addExtraData(key, value);
    }

    @Override
    public void addExtraJsonData(String key, Supplier<JsonValue> value) {
        wrappedToken.addExtraJsonData(key, value);
    }

    @Override
    public void setAuditTrackingId(String auditTrackingId) {
        wrappedToken.setAuditTrackingId(auditTrackingId);
    }

    @Override
    public void removeAuditTrackingId() {
        wrappedToken.removeAuditTrackingId();
    }

    @Override
    public JsonValue getPermissions() {
        return wrappedToken.getPermissions();
    }

    @Override
    public void setPermissions(JsonValue permissions) {
        wrappedToken.setPermissions(permissions);
    }

    @Override
    public void removePermissions() {
        wrappedToken.removePermissions();
    }

    @Override
    public String getAuthGrantId() {
        return wrappedToken.getAuthGrantId();
    }

    @Override
    public void setAuthGrantId(String authGrantId) {
        wrappedToken.setAuthGrantId(authGrantId);
    }

    @Override
    public void removeAuthGrantId() {
        wrappedToken.removeAuthGrantId();
    }

    @Override
    public void setExpiryTime(long expiryTime) {
        wrappedToken.setExpiryTime(expiryTime);
    }

    @Override
    public void setRealm(String realm) {
        wrappedToken.setRealm(realm);
    }

    @Override
    public void removeRealm() {
        wrappedToken.removeRealm();
    }

    @Override
    public void setClientId(String clientId) {
        wrappedToken.setClientId(clientId);
    }

    @Override
    public void removeClientId() {
        wrappedToken.removeClientId();
    }

    @Override
    public void setResourceOwnerId(String resourceOwnerId) {
        wrappedToken.setResourceOwnerId(resourceOwnerId);
    }

    @Override
    public void removeResourceOwnerId() {
        wrappedToken.removeResourceOwnerId();
    }

    @Override
    public void setScope(Set<String> scopes) {
        wrappedToken.setScope(scopes);
    }

    @Override
    public void removeScopes() {
        wrappedToken.removeScopes();
    }

    @Override
    public void setAuthTime(long authTime) {
        wrappedToken.setAuthTime(authTime);
    }

    @Override
    public void removeAuthTime() {
        wrappedToken.removeAuthTime();
    }

    @Override
    public void setAuthLevel(Integer authLevel) {
        wrappedToken.setAuthLevel(authLevel);
    }

    @Override
    public void removeAuthLevel() {
        wrappedToken.removeAuthLevel();
    }

    @Override
    public JsonValue getAct() {
        return wrappedToken.getAct();
    }

    @Override
    public JsonValue getMayAct() {
        return wrappedToken.getMayAct();
    }

    /**
     * Reads from the wrapped token only, so the caveat-derived aud and cnf values are not seen
     * through this method.
     */
    @Override
    public JsonValue getField(String key) {
        return wrappedToken.getField(key);
    }

    @Override
    public void setTokenName(String tokenName) {
        wrappedToken.setTokenName(tokenName);
    }

    @Override
    public void removeTokenName() {
        wrappedToken.removeTokenName();
    }

    @Override
    public void setField(String field, Object value) {
        // Stores into the wrapped token. Caveats on the macaroon are untouched, so a later
        // getAudience can still narrow what was set here.
        wrappedToken.setField(field, value);
    }

    @Override
    public void setFields(Map<String, Object> fields) {
        wrappedToken.setFields(fields);
    }

}
