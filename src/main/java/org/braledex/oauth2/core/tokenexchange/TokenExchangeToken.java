/*
 * Carries the response for a token issued by an exchange. The constructor captures the wrapped
 * Token, the issued and response token types, the scope, the remaining lifetime in seconds and the
 * wrapped token's refresh_token. Only toMap, getScope and getConfirmationKey return values. Every
 * other AccessToken method throws the UnsupportedOperationException built by unsupported(), so the
 * object is read only through its response map and scope.
 */
package org.braledex.oauth2.core.tokenexchange;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.Token;
import org.braledex.openam.utils.Time;

/**
 * This is the response object for a token exchange token.
 */
public class TokenExchangeToken implements AccessToken {

    // per RFC: REQUIRED.  A token that represents the issued security token.
    private final Token token;
    // per RFC: REQUIRED.
    private final String issuedTokenType;
    // per RFC: REQUIRED.
    private final String tokenType;
    // Lifetime in seconds.
    private final long expiresInSeconds;
    // per RFC: OPTIONAL.
    private final String refreshToken;

    /**
     * Returned by getScope but not written by toMap, so the response map has no scope entry.
     */
    private final Set<String> scope; // Scope of the new token.

    /**
     * expiry is an absolute time in epoch seconds, not a lifetime; it is unboxed to long, so it
     * must not be null.
     */
    public TokenExchangeToken(final Token token, final String issuedTokenType,
                              final String tokenType, final Long expiry, final Set<String> scope) {
        this.token = token;
        this.issuedTokenType = issuedTokenType;
        this.tokenType = tokenType;
        // Computed once, so expires_in does not shrink after construction. If now is 1000.4 s and
        // expiry is 1600, the Duration is 599.6 s and toSeconds gives 599; an expiry already past
        // gives a negative value.
        this.expiresInSeconds = Duration.between(Time.instant(),
                Instant.ofEpochSecond(expiry)).toSeconds();
        this.scope = scope;
        // A missing refresh_token key yields null; the cast means any value present must be a
        // String.
        this.refreshToken = (String) (token.toMap()).get("refresh_token");
    }

    @Override
    public Set<String> getScope() {
        return scope;
    }

    /*
     * This map will be the marshalable form.
     */
    @Override
    public Map<String, Object> toMap() {
        final HashMap<String, Object> mappedRepresentation = new HashMap<>();
        // The id comes from the wrapped token, because this object's own getTokenId throws.
        mappedRepresentation.put("access_token", token.getTokenId());
        mappedRepresentation.put("expires_in", expiresInSeconds);
        mappedRepresentation.put("issued_token_type", issuedTokenType);
        // This value is exposed only here; getTokenType throws even though the field is set.
        mappedRepresentation.put("token_type", tokenType);
        // HashMap accepts null values, so the refresh_token key is present even when there is no
        // refresh token.
        mappedRepresentation.put("refresh_token", this.refreshToken);
        return mappedRepresentation;
    }

    @Override
    public String getTokenType() {
        throw unsupported();
    }

    @Override
    public String getNonce() {
        throw unsupported();
    }

    @Override
    public void setNonce(final String nonce)  {
        throw unsupported();
    }

    @Override
    public void removeNonce() {
        throw unsupported();
    }

    @Override
    public String getTokenId() {
        throw unsupported();
    }

    @Override
    public void setId(final String id) {
        throw unsupported();
    }

    @Override
    public String getClaims() {
        throw unsupported();
    }

    @Override
    public void setClaims(final String claims)  {
        throw unsupported();
    }

    @Override
    public void removeClaims() {
        throw unsupported();
    }

    @Override
    public void setTokenType(final String tokenType)  {
        throw unsupported();
    }

    @Override
    public void removeTokenType() {
        throw unsupported();
    }

    /**
     * Expiry cannot be checked through this object; callers must rely on the expires_in entry of
     * toMap.
     */
    @Override
    public boolean isExpired() {
        throw unsupported();
    }

    @Override
    public String getRealm() {
        throw unsupported();
    }

    @Override
    public String getClientId() {
        throw unsupported();
    }

    @Override
    public String getResourceOwnerId() {
        throw unsupported();
    }

    @Override
    public long getAuthTimeSeconds() {
        throw unsupported();
    }

    @Override
    public Integer getAuthLevel() {
        throw unsupported();
    }

    @Override
    public String getGrantType() {
        throw unsupported();
    }

    @Override
    public void setGrantType(final String grantType)  {
        throw unsupported();
    }

    @Override
    public void removeGrantType() {
        throw unsupported();
    }

    /**
     * This getter returns null instead of throwing, so code that reads the confirmation key of any
     * AccessToken gets an empty result here rather than an exception.
     */
    @Override
    public JsonValue getConfirmationKey()  {
        return null;
    }

    @Override
    public void setConfirmationKey(final JsonValue confirmationKey)  {
        throw unsupported();
    }

    @Override
    public void removeConfirmationKey() {
        throw unsupported();
    }

    @Override
    public String getTokenName() {
        throw unsupported();
    }

    @Override
    public void addExtraData(final String key, final String value) {
        throw unsupported();
    }

    @Override
    public void addExtraData(final String key, final Supplier<String> valueSupplier) {
        throw unsupported();
    }

    @Override
    public void addExtraJsonData(final String key, final Supplier<JsonValue> valueSupplier) {
        throw unsupported();
    }

    @Override
    public Map<String, Object> getTokenInfo() {
        throw unsupported();
    }

    @Override
    public JsonValue toJsonValue() {
        throw unsupported();
    }

    @Override
    public String getAuditTrackingId() {
        throw unsupported();
    }

    @Override
    public JsonValue getAct() {
        throw unsupported();
    }

    @Override
    public void setAct(JsonValue act) {
        throw unsupported();
    }

    @Override
    public JsonValue getField(String field) {
        throw unsupported();
    }

    @Override
    public JsonValue getMayAct() {
        throw unsupported();
    }

    @Override
    public void setMayAct(JsonValue mayAct) {
        throw unsupported();
    }

    @Override
    public void setAuditTrackingId(String auditTrackingId) {
        throw unsupported();
    }

    @Override
    public void removeAuditTrackingId() {
        throw unsupported();
    }

    @Override
    public JsonValue getPermissions() {
        throw unsupported();
    }

    @Override
    public void setPermissions(JsonValue value) {
        throw unsupported();
    }

    @Override
    public void removePermissions() {
        throw unsupported();
    }

    @Override
    public String getAuthGrantId() {
        throw unsupported();
    }

    @Override
    public void setAuthGrantId(String authGrantId) {
        throw unsupported();
    }

    @Override
    public void removeAuthGrantId() {
        throw unsupported();
    }

    /**
     * The exception is created here and thrown by each caller. Its stack trace is filled in on
     * creation, so the top frame is this helper and the next frame names the method that was
     * refused.
     */
    private UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("This token type is for representation and return only.");
    }

    @Override
    public long getExpiryTime() {
        throw unsupported();
    }

    @Override
    public void setExpiryTime(long expiryTime) {
        throw unsupported();
    }

    @Override
    public void setRealm(String realm) {
        throw unsupported();
    }

    @Override
    public void removeRealm() {
        throw unsupported();
    }

    @Override
    public void setClientId(final String clientId) {
        throw unsupported();
    }

    @Override
    public void removeClientId() {
        throw unsupported();
    }

    @Override
    public void setResourceOwnerId(String resourceOwnerId) {
        throw unsupported();
    }

    @Override
    public void removeResourceOwnerId() {
        throw unsupported();
    }

    @Override
    public void setScope(final Set<String> scopes) {
        throw unsupported();
    }

    @Override
    public void removeScopes() {
        throw unsupported();
    }

    @Override
    public void setAuthTime(final long timeSeconds) {
        throw unsupported();
    }

    @Override
    public void removeAuthTime() {
        throw unsupported();
    }

    @Override
    public void setAuthLevel(Integer authLevel) {
        throw unsupported();
    }

    @Override
    public void removeAuthLevel() {
        throw unsupported();
    }

    @Override
    public void setTokenName(String tokenName) {
        throw unsupported();
    }

    @Override
    public void removeTokenName() {
        throw unsupported();
    }

    /**
     * Like every other setter and remover, this throws, so no method changes the state set in the
     * constructor.
     */
    @Override
    public void setField(String field, Object value) {
        throw unsupported();
    }

}
