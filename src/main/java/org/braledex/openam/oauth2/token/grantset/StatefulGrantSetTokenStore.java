/*
 * Keeps access and refresh tokens inside their grant set, so a token id is enough to find the
 * grant set: getGrantSetIdForToken parses the reference straight out of the id. Reads and deletes
 * load the grant set through the base class's getGrantSetByTokenId and then search it for the
 * token id. Creation builds stateful token objects. An access token is attached to its
 * authorization, whereas a refresh token is only built and returned. Grant revocation and access
 * token deletion remove an entry from the loaded grant set, save it, count the event on the
 * monitor and publish a notification.
 */
package org.braledex.openam.oauth2.token.grantset;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.StatefulAccessToken;
import org.braledex.oauth2.core.StatefulRefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2Monitor;
import org.braledex.openam.oauth2.OAuth2NotificationPublisher;
import org.braledex.openam.oauth2.OAuth2Utils;
import org.braledex.openam.oauth2.token.MayActScriptHandler;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenStoreUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.util.LambdaExceptionUtils;
import org.joda.time.Duration;

/**
 * Responsible for storing, retrieving, listing and deleting GrantSets, Authorizations and Tokens, all in a stateful way.
 */
@Singleton
public class StatefulGrantSetTokenStore extends AbstractGrantSetTokenStore {

    /**
     * Passes every collaborator to the base class; this store keeps no fields of its own.
     */
    @Inject
    public StatefulGrantSetTokenStore(OAuth2Monitor monitor,
                                      OAuth2Utils utils,
                                      TokenStoreUtils tokenStoreUtils,
                                      OAuth2ProviderSettingsFactory providerSettingsFactory,
                                      Provider<CTSPersistentStore> cts,
                                      GrantSetTokenAdapter tokenAdapter,
                                      OpenIdConnectTokenStore openIdConnectTokenStore,
                                      OAuth2NotificationPublisher notificationPublisher,
                                      MayActScriptHandler mayActScriptHandler) {
        super(monitor, utils, tokenStoreUtils, providerSettingsFactory, cts, tokenAdapter, openIdConnectTokenStore,
                notificationPublisher, mayActScriptHandler);
    }

    @Override
    protected String getGrantSetIdForToken(OAuth2Request request, String tokenId) {
        // The id itself carries the grant set reference, so no storage read or request data is
        // needed to resolve it.
        return parseGrantSetIdFromTokenReference(tokenId);
    }

    @Override
    protected void revokeGrant(String grantId, OAuth2ProviderSettings providerSettings) throws ServerException {
        // Loads the grant set named by the grant id and removes the authorization that holds this
        // grant. An unknown grant set or grant does nothing: nothing is saved, counted or
        // notified.
        logMessage("Revoking grant");
        String grantSetId = parseGrantSetIdFromTokenReference(grantId);
        // The LambdaExceptionUtils wrappers let the checked exceptions from fromToken and
        // removeAuthorization escape the Optional lambdas to this method's caller.
        readGrantSetToken(grantSetId)
                .map(LambdaExceptionUtils.rethrowFunction(tokenAdapter::fromToken))
                .ifPresent(LambdaExceptionUtils.rethrowConsumer(grantSet -> {
                    grantSet.findAuthorizationByGrant(grantId)
                            .ifPresent(LambdaExceptionUtils.rethrowConsumer(grantSet::removeAuthorization));
                    // The grant set is only modified when an authorization matched, so this check
                    // stops a save and a notification for a grant that was not present.
                    if (grantSet.isModified()) {
                        saveGrantSet(grantSet);
                        monitor.grantRevoked();
                        notificationPublisher.sendGrantRevokedNotification(grantId);
                    }
                }));
    }

    @Override
    protected AccessToken createAccessToken0(Authorization authorization,
                                             Grant grant,
                                             String grantType,
                                             String nonce,
                                             String claims,
                                             OAuth2Request request,
                                             long authTime,
                                             Set<String> scope,
                                             Integer authLevel,
                                             OAuth2ProviderSettings providerSettings,
                                             String id,
                                             String auditId,
                                             Realm realm,
                                             Duration currentTime,
                                             Duration expiryTime,
                                             JsonValue confirmationJwk) throws NotFoundException, ServerException {

        // The token type string is fixed, and the expiry Duration is stored as its millisecond
        // value.
        AccessToken accessToken = new StatefulAccessToken(id, scope, expiryTime.getMillis(), "access_token", grant,
                grantType, nonce, realm.asPath(), claims, auditId, authTime, authLevel, confirmationJwk);

        // The value returned by addAccessToken is handed back, not the locally built object.
        return authorization.addAccessToken(accessToken);
    }

    @Override
    public AccessToken readAccessToken(OAuth2Request request, String tokenId, TokenStore.CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {
        // Throws InvalidGrantException when the grant set loads but holds no access token with
        // this id.
        return getGrantSetByTokenId(request, tokenId, cacheStrategy)
                .findAccessToken(tokenId)
                .orElseThrow(InvalidGrantException::new);
    }

    @Override
    public void deleteAccessToken(OAuth2Request request, String tokenId, String auditTrackingId) throws ServerException,
            InvalidGrantException, NotFoundException {
        // Always uses REQUEST caching, whatever strategy a read would use.
        GrantSet grantSet = getGrantSetByTokenId(request, tokenId, TokenStore.CacheStrategy.REQUEST);
        // The grant set is saved, counted and notified only when an access token was actually
        // removed; a missing token id is a no-op.
        grantSet.removeAccessToken(tokenId).ifPresent(LambdaExceptionUtils.rethrowConsumer(accessToken -> {
            // The saved grant set is put into the request context under GRANT_SET, so later reads
            // of that key in the same request get the updated copy.
            request.setContextFor(OAuth2Request.ContextKey.GRANT_SET, saveGrantSet(grantSet));
            monitor.accessTokenRevoked();
            notificationPublisher.sendAccessTokenRevokedNotification(auditTrackingId);
        }));
    }

    /**
     * Unlike createAccessToken0, this does not add the refresh token to the authorization; it only
     * builds it. Scope comes from the grant rather than from a parameter.
     */
    @Override
    protected RefreshToken createRefreshToken0(Authorization authorization,
                                               Grant grant,
                                               String grantType,
                                               OAuth2Request request,
                                               String validatedClaims,
                                               long authTime,
                                               Integer authLevel,
                                               OAuth2ProviderSettings providerSettings,
                                               Realm realm,
                                               Duration currentTime,
                                               String refreshTokenId,
                                               String auditId,
                                               Duration expiryTime,
                                               String authModules,
                                               String acr,
                                               String ops,
                                               String sid)
            throws NotFoundException, ServerException {

        StatefulRefreshToken refreshToken = new StatefulRefreshToken(refreshTokenId, grant.scope, expiryTime.getMillis(),
                "Bearer", "refresh_token", grant, grantType, realm.asPath(), authModules, acr, auditId,
                authTime, authLevel);

        // ops, sid and claims are set only when non-blank, so null, empty or whitespace-only
        // values leave them unset.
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
    public RefreshToken readRefreshToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        // Always loads with REQUEST caching. A grant set without this refresh token id yields
        // InvalidGrantException.
        return getGrantSetByTokenId(request, tokenId, TokenStore.CacheStrategy.REQUEST)
                .findRefreshToken(tokenId)
                .orElseThrow(InvalidGrantException::new);
    }

    @Override
    public IntrospectableToken read(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        // Returns null instead of throwing when the grant set cannot be found or holds no token
        // with this id. ServerException and NotFoundException still propagate.
        try {
            GrantSet grantSet = getGrantSetByTokenId(request, tokenId, TokenStore.CacheStrategy.REQUEST);
            return readTokenFromGrantSet(grantSet, tokenId).orElse(null);
        } catch (InvalidGrantException e) {
            // Unable to find grant set by token ID so token doesn't exist
            return null;
        }
    }

    private Optional<IntrospectableToken> readTokenFromGrantSet(GrantSet grantSet, String tokenId) {
        // Access tokens are tried first, and the refresh lookup runs only when no access token
        // matches. An id present as both therefore resolves to the access token.
        return readAccessTokenFromGrantSet(grantSet, tokenId)
                .map(Optional::of)
                .orElseGet(() -> readRefreshTokenFromGrantSet(grantSet, tokenId));
    }

    private Optional<IntrospectableToken> readAccessTokenFromGrantSet(GrantSet grantSet, String tokenId) {
        // The identity map widens Optional<AccessToken> to Optional<IntrospectableToken>, which
        // Optional's invariance would otherwise not allow.
        return grantSet.findAccessToken(tokenId).map(accessToken -> accessToken);
    }

    private Optional<IntrospectableToken> readRefreshTokenFromGrantSet(GrantSet grantSet, String tokenId) {
        // The same identity map widens the refresh token Optional to the common
        // IntrospectableToken type.
        return grantSet.findRefreshToken(tokenId).map(refreshToken -> refreshToken);
    }
}
