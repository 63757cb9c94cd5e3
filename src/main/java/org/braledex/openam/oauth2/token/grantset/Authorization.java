/*
 * Holds one grant's authorization code, access tokens, refresh token, refresh token id and
 * explicit expiry time, and records any change to them in one shared modified flag. Every mutator,
 * and purgeExpiredTokens when it drops something, sets the flag; markAsSaved clears it. Access
 * tokens returned by addAccessToken and getAccessTokens are wrapped in ModifiedAccessToken, whose
 * setters and removers set the same flag, so edits made through those views also count as changes.
 * The overall expiry is the latest of the explicit time and every held token's time, with -1
 * meaning the authorization never expires.
 */
package org.braledex.openam.oauth2.token.grantset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.openam.utils.Time;
import org.braledex.util.Reject;

/**
 * Groups an AuthorizationCode (if required) and a list of AccessTokens to represent a single grant of authorization
 * to a resource, including a grant type, authorized scopes, resource owner, client (relying party) and realm.
 */
public class Authorization {

    /**
     * Keeps insertion order and allows duplicates; removeAccessToken takes out only the first
     * token whose id matches.
     */
    private final List<AccessToken> accessTokens = new ArrayList<>();
    private final Grant grant;
    private AuthorizationCode authorizationCode;
    private RefreshToken refreshToken;
    /**
     * -1 means never expires; otherwise it only ever grows through ensureExpiresAfter and acts as
     * the lower bound in getExpiryTime.
     */
    private long explicitExpiryTime = 0;
    private String refreshTokenId;
    /**
     * Shared with the inner ModifiedAccessToken instances, which set it directly on this object.
     */
    private boolean modified = false;

    /**
     * Starts modified, unlike the full constructor, so a freshly created authorization reports
     * isModified until markAsSaved is called.
     */
    Authorization(Grant grant) {
        this.grant = Reject.checkNotNull(grant, "Grant must not be null");
        modified = true;
    }

    /**
     * Rebuilds an existing authorization from stored parts and leaves modified false; the tokens
     * are copied into this object's own list, so later changes to the caller's list have no effect
     * here.
     */
    Authorization(Grant grant, AuthorizationCode authorizationCode, List<AccessToken> accessTokens,
                  RefreshToken refreshToken, long explicitExpiryTime, String refreshTokenId) {
        Reject.ifNull(accessTokens, "Tokens list must not be null");
        this.grant = Reject.checkNotNull(grant, "Grant must not be null");
        this.authorizationCode = authorizationCode;
        this.accessTokens.addAll(accessTokens);
        this.refreshToken = refreshToken;
        this.explicitExpiryTime = explicitExpiryTime;
        this.refreshTokenId = refreshTokenId;
    }

    public Grant getGrant() {
        return grant;
    }

    public Optional<AuthorizationCode> getAuthorizationCode() {
        return Optional.ofNullable(authorizationCode);
    }

    public void setAuthorizationCode(AuthorizationCode authorizationCode) {
        // The once-only check runs before the null check, so a second call is rejected even with a
        // non-null code.
        Reject.rejectStateIfTrue(this.authorizationCode != null, "AuthorizationCode can only be set once");
        this.authorizationCode = Reject.checkNotNull(authorizationCode, "AuthorizationCode must not be null");
        modified = true;
    }

    public Optional<RefreshToken> getRefreshToken() {
        return Optional.ofNullable(refreshToken);
    }

    public Optional<String> getRefreshTokenId() {
        return Optional.ofNullable(refreshTokenId);
    }

    /**
     * Returns the token being replaced, or empty on the first call.
     */
    public Optional<RefreshToken> setRefreshToken(RefreshToken refreshToken) {
        Reject.ifNull(refreshToken, "RefreshToken cannot be null");
        // The flag is set before the scope check, so it stays true even when the check throws.
        modified = true;
        RefreshToken old = this.refreshToken;
        // The first refresh token may have any scopes; a replacement must carry the same scope
        // set, e.g. {read, write} may replace {write, read}, but {read} may not.
        if (old != null && !scopesMatch(old, refreshToken)) {
            throw new IllegalStateException("new scopes MUST be identical to that of the old refresh token");
        }
        this.refreshToken = refreshToken;
        return Optional.ofNullable(old);
    }

    public void setRefreshTokenId(String refreshTokenId) {
        Reject.ifNull(refreshTokenId, "RefreshTokenId cannot be null");
        modified = true;
        this.refreshTokenId = refreshTokenId;
    }

    /**
     * The raw token goes into the list and a wrapper comes back; changes made through the returned
     * object set modified, while changes through the caller's original reference do not.
     */
    public AccessToken addAccessToken(AccessToken accessToken) {
        modified = true;
        accessTokens.add(accessToken);
        return new ModifiedAccessToken(accessToken);
    }

    public List<AccessToken> getAccessTokens() {
        // Each call builds new wrappers around the stored tokens; the list itself cannot be
        // changed, so tokens are added and removed only through addAccessToken and
        // removeAccessToken.
        return Collections.unmodifiableList(accessTokens.stream()
                .map(ModifiedAccessToken::new)
                .collect(Collectors.toList()));
    }

    /**
     * Drops the expired code, access tokens and refresh token; explicitExpiryTime is left alone,
     * so the overall expiry can still lie in the future afterwards.
     */
    void purgeExpiredTokens() {
        if (authorizationCode != null && authorizationCode.isExpired()) {
            authorizationCode = null;
            modified = true;
        }
        // removeIf returns true only when something was removed, and |= keeps any true already set
        // above.
        modified |= accessTokens.removeIf(AccessToken::isExpired);
        if (refreshToken != null && refreshToken.isExpired()) {
            refreshToken = null;
            modified = true;
        }
    }

    public boolean isModified() {
        return modified;
    }

    private boolean scopesMatch(IntrospectableToken first, IntrospectableToken second) {
        Reject.ifNull(first, second);
        // Set equality by containment plus size: {a,b} against {b,a} passes, while {a,b} against
        // {a} fails on size even though every element of the second is present.
        return first.getScope().containsAll(second.getScope()) && first.getScope().size() == second.getScope().size();
    }

    public AccessToken removeAccessToken(String accessTokenId) {
        // It should only be possible to remove one access token matching a given ID.
        Optional<AccessToken> accessToken = accessTokens.stream()
                .filter(token -> token.getTokenId().equals(accessTokenId))
                .findFirst();
        accessToken.ifPresent(token -> {
            // Removes by equals from the list, which takes out the first equal element, the same
            // one found above.
            accessTokens.remove(token);
            modified = true;
        });
        // Returns null, not an empty Optional, when no token has the id.
        return accessToken.orElse(null);
    }

    void markAsSaved() {
        // Called after the owner has written this authorization; it clears only the flag and
        // leaves the tokens untouched.
        modified = false;
    }

    /**
     * Only lengthens the expiry: with the current value 1000, a call with 500 changes nothing and
     * leaves modified alone, a call with 2000 raises it and sets modified, and a call with -1
     * makes it infinite for good.
     */
    void ensureExpiresAfter(long expiryTime) {
        if (explicitExpiryTime == -1) {
            // Explicit expiry time is infinite. Do not modify.
            return;
        }
        if (expiryTime == -1) {
            explicitExpiryTime = expiryTime;
            modified = true;
            return;
        }
        final long newExplicitExpiryTime = Math.max(explicitExpiryTime, expiryTime);
        if (newExplicitExpiryTime != explicitExpiryTime) {
            explicitExpiryTime = newExplicitExpiryTime;
            modified = true;
        }
    }

    long getExplicitExpiryTime() {
        return explicitExpiryTime;
    }

    /**
     * Example: explicit time 0, access tokens at 100 and 300, refresh token at 500 and no code
     * gives 500; if any of these were -1 the result would be -1.
     */
    public long getExpiryTime() {
        if (explicitExpiryTime == -1) {
            return -1;
        }
        List<Long> timestamps = getAccessTokens().stream()
                .map(IntrospectableToken::getExpiryTime)
                .collect(Collectors.toList());
        getAuthorizationCode().map(AuthorizationCode::getExpiryTime).ifPresent(timestamps::add);
        getRefreshToken().map(IntrospectableToken::getExpiryTime).ifPresent(timestamps::add);

        // Infinite times are represented with -1, which always beats any positive integer time when compared
        if (timestamps.contains(-1L)) {
            return -1;
        }
        // Seeding with explicitExpiryTime means an authorization holding no tokens returns that
        // time, 0 by default.
        return timestamps.stream().reduce(explicitExpiryTime, Math::max);
    }

    /**
     * With no tokens and explicit time 0 the expiry is 0, so any later current time counts as
     * expired; GrantSet.purgeExpiredTokens relies on this to drop emptied authorizations.
     */
    public final boolean isExpired() {
        if (neverExpires()) {
            return false;
        }
        return Time.currentTimeMillis() > getExpiryTime();
    }

    private boolean neverExpires() {
        // Computes the full expiry, so isExpired works it out twice.
        return getExpiryTime() == -1;
    }

    /**
     * A type of {@link AccessToken} which keeps a reference back to an {@link Authorization} object, so whenever
     * its state is modified, the Authorization can know that it should be written again to the CTS.
     */
    private class ModifiedAccessToken implements AccessToken {

        /**
         * The token stored in accessTokens; every call is passed through, so changes land on the
         * stored object itself.
         */
        private AccessToken delegate;

        private ModifiedAccessToken(AccessToken accessToken) {
            this.delegate = accessToken;
        }

        /** All overridden setters below should mark the parent Authorization as having been modified. **/

        @Override
        public void addExtraData(String key, String value) {
            modified = true;
            delegate.addExtraData(key, value);
        }

        @Override
        public void removeNonce() {
            modified = true;
            delegate.removeNonce();
        }

        @Override
        public void removeClaims() {
            modified = true;
            delegate.removeClaims();
        }

        @Override
        public void removeTokenType() {
            modified = true;
            delegate.removeTokenType();
        }

        @Override
        public void removeGrantType() {
            modified = true;
            delegate.removeGrantType();
        }

        @Override
        public void removeConfirmationKey() {
            modified = true;
            delegate.removeConfirmationKey();
        }

        @Override
        public void removeAuditTrackingId() {
            modified = true;
            delegate.removeAuditTrackingId();
        }

        @Override
        public void removePermissions() {
            modified = true;
            delegate.removePermissions();
        }

        @Override
        public void removeAuthGrantId() {
            modified = true;
            delegate.removeAuthGrantId();
        }

        @Override
        public void removeRealm() {
            modified = true;
            delegate.removeRealm();
        }

        @Override
        public void removeClientId() {
            modified = true;
            delegate.removeClientId();
        }

        @Override
        public void removeResourceOwnerId() {
            modified = true;
            delegate.removeResourceOwnerId();
        }

        @Override
        public void removeScopes() {
            modified = true;
            delegate.removeScopes();
        }

        @Override
        public void removeAuthTime() {
            modified = true;
            delegate.removeAuthTime();
        }

        @Override
        public void removeAuthLevel() {
            modified = true;
            delegate.removeAuthLevel();
        }

        @Override
        public void removeTokenName() {
            modified = true;
            delegate.removeTokenName();
        }

        @Override
        public void addExtraData(String key, Supplier<String> valueFunction) {
            modified = true;
            delegate.addExtraData(key, valueFunction);
        }

        @Override
        public void addExtraJsonData(String key, Supplier<JsonValue> jsonFunction) {
            modified = true;
            delegate.addExtraJsonData(key, jsonFunction);
        }

        @Override
        public void setPermissions(JsonValue permissions) {
            modified = true;
            delegate.setPermissions(permissions);
        }

        @Override
        public void setNonce(String nonce) {
            modified = true;
            delegate.setNonce(nonce);
        }

        /**
         * Changing the id through the wrapper changes which token removeAccessToken and the
         * GrantSet lookups will match, since they compare getTokenId.
         */
        @Override
        public void setId(String tokenId) {
            modified = true;
            delegate.setId(tokenId);
        }

        @Override
        public void setClaims(String claims) {
            modified = true;
            delegate.setClaims(claims);
        }

        @Override
        public void setTokenType(String tokenType) {
            modified = true;
            delegate.setTokenType(tokenType);
        }

        @Override
        public void setAct(JsonValue act) {
            modified = true;
            delegate.setAct(act);
        }

        @Override
        public void setMayAct(JsonValue mayAct) {
            modified = true;
            delegate.setMayAct(mayAct);
        }

        @Override
        public void setGrantType(String grantType) {
            modified = true;
            delegate.setGrantType(grantType);
        }

        @Override
        public void setConfirmationKey(JsonValue confirmationKey) {
            modified = true;
            delegate.setConfirmationKey(confirmationKey);
        }

        @Override
        public void setAuditTrackingId(String auditTrackingId) {
            modified = true;
            delegate.setAuditTrackingId(auditTrackingId);
        }

        @Override
        public void setAuthGrantId(String authGrantId) {
            modified = true;
            delegate.setAuthGrantId(authGrantId);
        }

        /**
         * Changing the expiry here alters what getExpiryTime and purgeExpiredTokens later see for
         * this authorization.
         */
        @Override
        public void setExpiryTime(long expiryTime) {
            modified = true;
            delegate.setExpiryTime(expiryTime);
        }

        @Override
        public void setRealm(String realm) {
            modified = true;
            delegate.setRealm(realm);
        }

        @Override
        public void setClientId(String clientId) {
            modified = true;
            delegate.setClientId(clientId);
        }

        @Override
        public void setResourceOwnerId(String resourceOwnerId) {
            modified = true;
            delegate.setResourceOwnerId(resourceOwnerId);
        }

        @Override
        public void setScope(Set<String> scope) {
            modified = true;
            delegate.setScope(scope);
        }

        @Override
        public void setAuthTime(long authTime) {
            modified = true;
            delegate.setAuthTime(authTime);
        }

        @Override
        public void setAuthLevel(Integer authLevel) {
            modified = true;
            delegate.setAuthLevel(authLevel);
        }

        @Override
        public void setTokenName(String tokenName) {
            modified = true;
            delegate.setTokenName(tokenName);
        }

        @Override
        public void setField(String name, Object field) {
            modified = true;
            delegate.setField(name, field);
        }

        /**
         * Getters only delegate and never touch the flag, so reading a token never causes the
         * authorization to be written again.
         */
        @Override
        public String getNonce() {
            return delegate.getNonce();
        }

        @Override
        public String getTokenId() {
            return delegate.getTokenId();
        }

        @Override
        public String getTokenName() {
            return delegate.getTokenName();
        }

        @Override
        public String getClaims() {
            return delegate.getClaims();
        }

        @Override
        public String getTokenType() {
            return delegate.getTokenType();
        }

        @Override
        public String getGrantType() {
            return delegate.getGrantType();
        }

        @Override
        public JsonValue getConfirmationKey() {
            return delegate.getConfirmationKey();
        }

        @Override
        public Map<String, Object> toMap() {
            return delegate.toMap();
        }

        @Override
        public Map<String, Object> getTokenInfo() {
            return delegate.getTokenInfo();
        }

        @Override
        public JsonValue toJsonValue() {
            return delegate.toJsonValue();
        }

        @Override
        public String getAuditTrackingId() {
            return delegate.getAuditTrackingId();
        }

        @Override
        public JsonValue getPermissions() {
            return delegate.getPermissions();
        }

        @Override
        public String getAuthGrantId() {
            return delegate.getAuthGrantId();
        }

        @Override
        public Map<String, Object> getCustomFields() {
            return delegate.getCustomFields();
        }

        @Override
        public long getExpiryTime() {
            return delegate.getExpiryTime();
        }

        @Override
        public boolean isExpired() {
            // Delegated, so expiry checks on a wrapper give the same answer as on the stored
            // token.
            return delegate.isExpired();
        }

        @Override
        public String getRealm() {
            return delegate.getRealm();
        }

        @Override
        public String getClientId() {
            return delegate.getClientId();
        }

        @Override
        public JsonValue getAct() {
            return delegate.getAct();
        }

        @Override
        public JsonValue getMayAct() {
            return delegate.getMayAct();
        }

        @Override
        public JsonValue getField(String key) {
            return delegate.getField(key);
        }

        @Override
        public String getResourceOwnerId() {
            return delegate.getResourceOwnerId();
        }

        @Override
        public Set<String> getScope() {
            return delegate.getScope();
        }

        @Override
        public long getAuthTimeSeconds() {
            return delegate.getAuthTimeSeconds();
        }

        @Override
        public Integer getAuthLevel() {
            return delegate.getAuthLevel();
        }
    }
}
