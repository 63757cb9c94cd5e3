/*
 * Keeps stateful OAuth2 access and refresh tokens as JSON in the CTS, through the `tokenStore`
 * handed to `AbstractTokenStore`. The base class supplies the creation flow and calls the
 * `create…0` and `saveNew…0` hooks here, which build `StatefulAccessToken` or
 * `StatefulRefreshToken` objects and persist them. Reads rebuild those objects from stored JSON
 * and check their realm against the request. Grants are never stored on their own: a grant exists
 * only as the grant id carried by its tokens. So revoking a grant deletes every token with that
 * id, and `findAllGrants` rebuilds grants by grouping tokens. Store failures surface as
 * `ServerException`.
 */
package org.braledex.openam.oauth2.token.cts;

import com.sun.identity.common.DNUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.StatefulAccessToken;
import org.braledex.oauth2.core.StatefulRefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2Monitor;
import org.braledex.openam.oauth2.OAuth2NotificationPublisher;
import org.braledex.openam.oauth2.OAuth2Utils;
import org.braledex.openam.oauth2.cts.api.fields.OAuthTokenField;
import org.braledex.openam.oauth2.token.AbstractTokenStore;
import org.braledex.openam.oauth2.token.MayActScriptHandler;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openam.oauth2.token.RealmValidator;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenStoreAuditLogger;
import org.braledex.openam.oauth2.token.TokenStoreUtils;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.query.QueryFilter;
import org.joda.time.Duration;

/**
 * Implementation of a stateful TokenStore using the CTS to store tokens.
 */
@Singleton
public class StatefulTokenStore extends AbstractTokenStore {

    /**
     * All collaborators go to the base class. The `tokenStore`, `realmValidator`, `monitor`,
     * `notificationPublisher`, `providerSettingsFactory`, `clientRegistrationStore` and
     * `tokenStoreUtils` used below are inherited from it.
     */
    @Inject
    public StatefulTokenStore(OAuthTokenStore tokenStore,
            OAuth2ProviderSettingsFactory providerSettingsFactory,
            OpenIdConnectClientRegistrationStore clientRegistrationStore, RealmValidator realmValidator,
            TokenStoreUtils tokenStoreUtils, TokenStoreAuditLogger auditLogger, OAuth2Utils utils,
            OpenIdConnectTokenStore openIdConnectTokenStore, OAuth2Monitor monitor,
            OAuth2NotificationPublisher notificationPublisher, MayActScriptHandler mayActScriptHandler) {
        super(tokenStore, providerSettingsFactory, clientRegistrationStore, realmValidator, tokenStoreUtils,
                auditLogger, utils, openIdConnectTokenStore, monitor, notificationPublisher, mayActScriptHandler);
    }

    @Override
    protected AccessToken createAccessToken0(final Grant grant, final String grantType, final String nonce,
            final String claims, final OAuth2Request request, final long authTime, final Set<String> scope,
            final Integer authLevel, final OAuth2ProviderSettings providerSettings, final String id,
            final String auditId, final String realm, final Duration currentTime, final Duration expiryTime,
            final JsonValue confirmationJwk) {
        // The token name "access_token" is the value `findAllGrants` filters `TOKEN_NAME` on. The
        // expiry is stored as the `Duration`'s milliseconds.
        return new StatefulAccessToken(id, scope, expiryTime.getMillis(), "access_token", grant,
                grantType, nonce, realm, claims, auditId, authTime, authLevel, confirmationJwk);
    }

    @Override
    protected void saveNewAccessToken0(final AccessToken accessToken, final OAuth2Request request)
            throws ServerException {
        try {
            // The token is persisted as its JSON form, and any CTS failure is reported as a
            // `ServerException` without logging.
            tokenStore.create(accessToken.toJsonValue());
        } catch (CoreTokenException e) {
            throw new ServerException("Could not create token", e);
        }
    }

    @Override
    protected RefreshToken createRefreshToken0(final Grant grant, final String grantType, final OAuth2Request request,
            final String validatedClaims, final long authTime,
            final Integer authLevel, final OAuth2ProviderSettings providerSettings, final String realm,
            final Duration currentTime, final String id, final String auditId, final Duration expiryTime,
            final String authModules, final String acr, final String ops, final String sid)
            throws NotFoundException, ServerException {
        // Scope comes from the grant itself. The name "refresh_token" is what `findAllGrants`
        // queries for and what `getMaxExpiryTime` checks to add an access-token lifetime.
        final StatefulRefreshToken refreshToken =  new StatefulRefreshToken(id, grant.scope,
                expiryTime.getMillis(), "Bearer", "refresh_token", grant, grantType, realm, authModules, acr, auditId,
                authTime, authLevel);
        // `ops`, `sid` and `validatedClaims` are set only when non-blank, so a blank value leaves
        // that field unset rather than empty.
        if (StringUtils.isNotBlank(ops)) {
            refreshToken.setOps(ops);
        }
        if (StringUtils.isNotBlank(sid)) {
            refreshToken.setSid(sid);
        }
        if (StringUtils.isNotBlank(validatedClaims)) {
            refreshToken.setClaims(validatedClaims);
        }

        return refreshToken;
    }

    @Override
    protected void saveNewRefreshToken0(final RefreshToken refreshToken, final OAuth2Request request)
            throws ServerException {
        // Only a `StatefulRefreshToken` is accepted, because the store's create call here takes
        // that type directly rather than its JSON.
        Reject.ifFalse(refreshToken instanceof StatefulRefreshToken, "Should be stateful refresh token");
        try {
            tokenStore.create((StatefulRefreshToken) refreshToken);
        } catch (CoreTokenException e) {
            throw new ServerException("Could not create token", e);
        }
    }

    @Override
    public void saveUpdatedAccessToken(final OAuth2Request request, final AccessToken accessToken)
            throws ServerException {
        logMessage("Saving updated access token");
        try {
            // The stored JSON is replaced by the token's current JSON form. Unlike creation, a
            // failure is logged before being rethrown.
            tokenStore.update(accessToken.toJsonValue());
        } catch (CoreTokenException e) {
            logError("Unable to update access token", e);
            throw new ServerException("Could not update token in CTS", e);
        }
    }

    @Override
    public void saveUpdatedRefreshToken(final RefreshToken refreshToken, final OAuth2Request request)
            throws ServerException {
        logMessage("Saving updated refresh token");
        try {
            tokenStore.update(refreshToken.toJsonValue());
        } catch (CoreTokenException e) {
            logError("Unable to update refresh token", e);
            throw new ServerException("Could not update token in CTS", e);
        }
    }

    @Override
    public AccessToken readAccessToken(final OAuth2Request request, final String tokenId,
            final TokenStore.CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {
        logMessage("Reading access token");
        final JsonValue token;
        try {
            // A store failure becomes a `ServerException`, while a missing token (null) becomes an
            // `InvalidGrantException` just below.
            token = tokenStore.read(tokenId);
        } catch (CoreTokenException e) {
            logError("Unable to read access token", e);
            throw new ServerException("Could not read token in CTS: " + e.getMessage(), e);
        }
        if (token == null) {
            logError("Unable to read access token");
            throw new InvalidGrantException();
        }
        // The `StatefulAccessToken` constructor can reject JSON that is not an access token with
        // `InvalidGrantException`; `read()` relies on that to tell the two token kinds apart.
        final StatefulAccessToken accessToken = new StatefulAccessToken(token);
        // The realm check runs only after the token is loaded, and it must pass before the token
        // is returned to the caller.
        realmValidator.validateTokenRealm(accessToken.getRealm(), request);
        return accessToken;
    }

    @Override
    public RefreshToken readRefreshToken(final OAuth2Request request, final String tokenId) throws ServerException,
            InvalidGrantException, NotFoundException {
        logMessage("Reading refresh token");
        final JsonValue token;
        try {
            token = tokenStore.read(tokenId);
        } catch (CoreTokenException e) {
            logError("Unable to read refresh token", e);
            throw new ServerException("Could not read token in CTS: " + e.getMessage(), e);
        }
        if (token == null) {
            logError("Unable to read refresh token");
            throw new InvalidGrantException();
        }
        final StatefulRefreshToken refreshToken = new StatefulRefreshToken(token);
        realmValidator.validateTokenRealm(refreshToken.getRealm(), request);
        return refreshToken;
    }

    /**
     * The request and realm are not used: revocation goes by grant id alone.
     */
    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId) throws ServerException,
            NotFoundException {
        revokeGrant(grantId);
    }

    /**
     * The `tokenId` argument is ignored, so the whole grant is revoked, not just that one token.
     */
    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId, String tokenId) throws ServerException,
            NotFoundException {
        revokeGrant(grantId);
    }

    /**
     * Will delete all tokens (refresh & access) that are associated with a particular grant.
     * Will send a grant revoked notification if any token was deleted.
     *
     * @param grantId The grant ID.
     *
     * @throws ServerException If the attempt to delete the associated tokens fails for any reason.
     */
    @Override
    public void revokeGrant(Context context, Realm realm, String grantId) throws ServerException {
        revokeGrant(grantId);
    }

    /**
     * All tokens carrying the grant id are found in one query and deleted one at a time. A failed
     * delete is logged and the loop goes on. For example, if 3 tokens are found and 1 delete
     * fails, it logs "Failed to revoke 1 from 3 tokens" and still records and notifies the
     * revocation, because at least one token went. Only a failed query escapes, as a
     * `ServerException`.
     */
    private void revokeGrant(String grantId) throws ServerException {
        logMessage("Revoking grant: {}", grantId);
        int deletedTokens = 0;
        try {
            final JsonValue userTokens = queryForToken(
                    QueryFilter.equalTo(OAuthTokenField.AUTH_GRANT_ID.getField(), grantId));
            String tokenId = null;
            for (JsonValue userToken : userTokens) {
                try {
                    // The id attribute may be stored as a string or as an array, and
                    // `getAttributeValue` handles both.
                    tokenId = getAttributeValue(userToken, OAuthTokenField.ID.getOAuthField());
                    delete(tokenId);
                    deletedTokens = deletedTokens + 1;
                } catch (ServerException e) {
                    logError("Failed to delete token", e);
                }
            }
            final int allTokens = userTokens.size();
            if (deletedTokens < allTokens) {
                final int notRevoked = allTokens - deletedTokens;
                logError("Failed to revoke {} from {} tokens", notRevoked, allTokens);
            }
            if (deletedTokens > 0) {
                monitor.grantRevoked();
                notificationPublisher.sendGrantRevokedNotification(grantId);
            }
        } catch (ServerException | NotFoundException e) {
            logError("Failed to fetch all the related tokens for the grant {}", grantId, e);
            throw new ServerException("Failed to revoke refresh and access tokens", e);
        }
    }

    /**
     * Returns the string value, or the first item when the attribute is a collection. Any other
     * JSON type yields null.
     */
    private String getAttributeValue(final JsonValue token, final String attributeName) {
        String value = null;
        final JsonValue jsonValue = token.get(attributeName);
        if (jsonValue.isString()) {
            value = jsonValue.asString();
        } else if (jsonValue.isCollection()) {
            value = CollectionUtils.getFirstItem(jsonValue.asCollection(String.class));
        }
        return value;
    }

    /**
     * A CTS query failure is logged with the filter and rethrown as a `ServerException`.
     */
    private JsonValue queryForToken(QueryFilter<CoreTokenField> queryFilter) throws ServerException, NotFoundException {
        try {
            return tokenStore.query(queryFilter);
        } catch (CoreTokenException e) {
            logError("Unable to read the token using to query: {}", queryFilter, e);
            throw new ServerException("Could not read token in CTS: " + e.getMessage(), e);
        }
    }

    /**
     * Nothing is saved, because a stateful grant has no record of its own beyond the grant id on
     * its tokens.
     */
    @Override
    protected void saveNewGrant0(Grant grant, OAuth2Request request) {
        // noop
    }

    @Override
    public void saveUpdatedGrant(final OAuth2Request request, final Grant grant) throws ServerException, NotFoundException {
        // Only logs, since there is no separate grant record to update.
        logMessage("Saving updated grant");
    }

    @Override
    public List<GrantWithExpiry> findAllGrants(final Realm realm, final String resourceOwnerId)
            throws ServerException, NotFoundException {
        logMessage("Finding all grants in realm {} for resource owner", realm);
        // The owner is matched both as given and in `DNtoName` form, so tokens stored under either
        // form are found. The query is limited to the realm and to access or refresh tokens.
        final JsonValue tokens = queryForToken(QueryFilter.<CoreTokenField>and(
                QueryFilter.<CoreTokenField>or(
                        QueryFilter.equalTo(OAuthTokenField.USER_NAME.getField(), resourceOwnerId),
                        QueryFilter.equalTo(OAuthTokenField.USER_NAME.getField(),
                                DNUtils.DNtoName(resourceOwnerId))),
                QueryFilter.equalTo(OAuthTokenField.REALM.getField(), realm),
                QueryFilter.<CoreTokenField>or(
                        QueryFilter.equalTo(OAuthTokenField.TOKEN_NAME.getField(), "access_token"),
                        QueryFilter.equalTo(OAuthTokenField.TOKEN_NAME.getField(), "refresh_token"))));
        // Tokens are grouped by grant id. A token without a grant id lands under the null key,
        // which `HashMap` allows.
        final Map<String, List<JsonValue>> tokensByGrantId = new HashMap<>();
        for (JsonValue token : tokens) {
            final String grantId = getAttributeValue(token, OAuthTokenField.AUTH_GRANT_ID.getOAuthField());
            List<JsonValue> tokensForGrantId = tokensByGrantId.get(grantId);
            if (tokensForGrantId == null) {
                tokensForGrantId = new ArrayList<>();
                tokensByGrantId.put(grantId, tokensForGrantId);
            }
            tokensForGrantId.add(token);
        }
        List<GrantWithExpiry> grants;
        if (tokensByGrantId.size() > 0) {
            grants = new ArrayList<>();
            // Provider settings are looked up once, since every token shares the one realm.
            final OAuth2ProviderSettings providerSettings = providerSettingsFactory.getRealmProviderSettings(realm);
            for (Map.Entry<String, List<JsonValue>> grantTokens : tokensByGrantId.entrySet()) {
                // Scope is the union over all the grant's tokens. For example, an access token
                // with `{read}` and a refresh token with `{read, write}` give `{read, write}`.
                final Set<String> scope = new HashSet<>();
                final JsonValue firstToken = grantTokens.getValue().get(0);
                for (JsonValue token : grantTokens.getValue()) {
                    scope.addAll(token.get(OAuthTokenField.SCOPE.getOAuthField()).asCollection(String.class));
                }
                // The client id is taken from the first token of the group only.
                final String clientId = getAttributeValue(firstToken, OAuthTokenField.CLIENT_ID.getOAuthField());
                final OpenIdConnectClientRegistration clientRegistration;
                try {
                    clientRegistration = clientRegistrationStore.get(clientId, realm);
                } catch (InvalidClientException e) {
                    // A grant whose client can no longer be found is skipped, so it is missing
                    // from the result rather than failing the whole call.
                    logMessage("Client {} no longer exists in realm {} for {}", clientId, realm, grantTokens.getKey());
                    continue;
                }
                final long expiryTime = getMaxExpiryTime(grantTokens.getValue(), providerSettings, clientRegistration);
                // The grant carries `resourceOwnerId` exactly as passed in, even for tokens
                // matched by the DN-derived name, and the realm is given as its path.
                final Grant grant = new Grant(grantTokens.getKey(), clientId, resourceOwnerId, realm.asPath(), scope);
                grants.add(new GrantWithExpiry(grant, expiryTime));
            }
        } else {
            grants = Collections.emptyList();
        }
        return grants;
    }

    private long getMaxExpiryTime(final List<JsonValue> tokens, final OAuth2ProviderSettings oAuth2ProviderSettings,
            final OpenIdConnectClientRegistration clientRegistration) throws ServerException {
        // When refresh tokens are issued and a new one is issued on each refresh, the grant can be
        // extended without end, so `-1` (no expiry) is returned without reading any token.
        if (oAuth2ProviderSettings.issueRefreshTokens() && oAuth2ProviderSettings.issueRefreshTokensOnRefreshingToken()) {
            return -1;
        } else {
            long maxExpiryMilliseconds = -1L;
            // The result is the latest expiry over the tokens, and any token with `-1` makes the
            // whole grant `-1` at once. A refresh token's expiry gets one access-token lifetime
            // added, since an access token minted from it at its last moment outlives it. For
            // example, an access token at 1000 and a refresh token at 5000 with a 3600000 ms
            // lifetime give 3605000.
            for (JsonValue token : tokens) {
                long tokenExpiryMilliseconds = Long.parseLong(getAttributeValue(token,
                        OAuthTokenField.EXPIRY_TIME.getOAuthField()));
                if (tokenExpiryMilliseconds == -1L) {
                    return -1L;
                } else if ("refresh_token".equals(
                        getAttributeValue(token, OAuthTokenField.TOKEN_NAME.getOAuthField()))) {
                    tokenExpiryMilliseconds += tokenStoreUtils.getAccessTokenLifetime(
                            oAuth2ProviderSettings, clientRegistration).getMillis();
                }
                if (tokenExpiryMilliseconds > maxExpiryMilliseconds) {
                    maxExpiryMilliseconds = tokenExpiryMilliseconds;
                }
            }
            return maxExpiryMilliseconds;
        }
    }

    @Override
    public void deleteAccessToken(final OAuth2Request request, final String tokenId,
            final String auditTrackingId) throws ServerException {
        logMessage("Deleting access token");
        delete(tokenId);
        // Only access-token deletion updates the monitor and sends a notification, keyed by the
        // audit tracking id. `deleteRefreshToken` does neither.
        monitor.accessTokenRevoked();
        notificationPublisher.sendAccessTokenRevokedNotification(auditTrackingId);
    }

    @Override
    public void deleteRefreshToken(final OAuth2Request request, final String tokenId) throws ServerException {
        logMessage("Deleting refresh token");
        delete(tokenId);
    }

    /**
     * The shared delete used by revocation and by both delete methods. A CTS failure is logged and
     * rethrown as a `ServerException`.
     */
    private void delete(String tokenId) throws ServerException {
        try {
            tokenStore.delete(tokenId);
        } catch (CoreTokenException e) {
            logError("Unable to delete token", e);
            throw new ServerException("Could not delete token in CTS: " + e.getMessage(), e);
        }
    }

    @Override
    public IntrospectableToken read(final OAuth2Request request, final String tokenId) throws ServerException {
        logMessage("Reading token");

        try {
            // Unlike the typed reads, a missing token returns null here instead of throwing.
            final JsonValue token = tokenStore.read(tokenId);
            if (token == null) {
                return null;
            }
            // The access-token form is tried first. If its constructor rejects the JSON, the
            // refresh-token form is tried, and if that also rejects it, the outer catch turns the
            // `InvalidGrantException` into a `ServerException`.
            try {
                return new StatefulAccessToken(token);
            } catch (InvalidGrantException e) {
                return new StatefulRefreshToken(token);
            }
        } catch (CoreTokenException | InvalidGrantException e) {
            logError("Unable to read token", e);
            throw new ServerException("Could not read token in CTS: " + e.getMessage(), e);
        }
    }

}
