/*
 * Stores only grant sets and their authorizations, while the tokens themselves are JWTs handled by
 * StatelessTokenHelper. Token creation, reads and access token deletion are delegated to that
 * helper and tagged with TokenType.OAUTH2_GRANT_SET. Before a token is created, its
 * authorization's expiry is pushed out with ensureExpiresAfter. The grant set behind a token is
 * found by reading the JWT and parsing its jti. Refresh token reads hand isRefreshTokenRevoked to
 * the helper, which compares the token's jti with the refresh token id recorded on the
 * authorization.
 */
package org.braledex.openam.oauth2.token.grantset;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.blacklist.BlacklistException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2Monitor;
import org.braledex.openam.oauth2.OAuth2NotificationPublisher;
import org.braledex.openam.oauth2.OAuth2Utils;
import org.braledex.openam.oauth2.token.MayActScriptHandler;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenStoreUtils;
import org.braledex.openam.oauth2.token.stateless.StatelessTokenHelper;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.joda.time.Duration;

/**
 * Responsible for storing, retrieving, listing and deleting GrantSets, Authorizations and Tokens, all in a stateless way.
 */
@Singleton
public class StatelessGrantSetTokenStore extends AbstractGrantSetTokenStore {

    /**
     * Does all the JWT work; this store adds grant set bookkeeping, monitor counts and
     * notifications around it.
     */
    private final StatelessTokenHelper statelessTokenHelper;

    /**
     * Creates an instance of the stateless token store.
     *
     * @param monitor                   Monitor to count events.
     * @param utils                     Token store utilities for retrieving provider settings.
     * @param tokenStoreUtils           Utilities for token store operations.
     * @param cts                       CTS Persistent Store implementation which queries/stores tokens in the repo.
     * @param providerSettingsFactory   Token store configuration provider.
     * @param openIdConnectTokenStore   Token store for OpenID Connect.
     * @param tokenAdapter              Token adapter for handling grant sets.
     * @param statelessTokenHelper      Handler to delegate stateless token operations.
     * @param notificationPublisher     Notification publisher.
     * @param mayActScriptHandler       MayAct Script handler.
     */
    @SuppressWarnings("squid:S00107")
    @Inject
    public StatelessGrantSetTokenStore(OAuth2Monitor monitor, OAuth2Utils utils, TokenStoreUtils tokenStoreUtils,
            OAuth2ProviderSettingsFactory providerSettingsFactory, Provider<CTSPersistentStore> cts,
            GrantSetTokenAdapter tokenAdapter,
            OpenIdConnectTokenStore openIdConnectTokenStore, StatelessTokenHelper statelessTokenHelper,
            OAuth2NotificationPublisher notificationPublisher, MayActScriptHandler mayActScriptHandler) {
        super(monitor, utils, tokenStoreUtils, providerSettingsFactory, cts, tokenAdapter, openIdConnectTokenStore,
                notificationPublisher, mayActScriptHandler);
        this.statelessTokenHelper = statelessTokenHelper;
    }

    @Override
    protected String getGrantSetIdForToken(OAuth2Request request, String tokenId) throws NotFoundException, ServerException  {
        // The token id is a JWT rather than a reference, so the grant set reference is taken from
        // its jti claim. If the helper cannot read the token, its exception propagates.
        Jwt jwt = statelessTokenHelper.readToken(request, tokenId);
        return parseGrantSetIdFromTokenReference(jwt.getClaimsSet().getJwtId());
    }

    @Override
    protected void revokeGrant(String grantId, OAuth2ProviderSettings providerSettings) throws ServerException {
        // Removes the authorization and saves only when the grant set was modified, as the
        // stateful store does, and also blacklists the grant id.
        logMessage("Revoking grant");
        String grantSetId = parseGrantSetIdFromTokenReference(grantId);

        readGrantSetToken(grantSetId)
                .map(LambdaExceptionUtils.rethrowFunction(tokenAdapter::fromToken))
                .ifPresent(LambdaExceptionUtils.rethrowConsumer(grantSet -> {
                    grantSet.findAuthorizationByGrant(grantId)
                            .ifPresent(LambdaExceptionUtils.rethrowConsumer(grantSet::removeAuthorization));
                    if (grantSet.isModified()) {
                        // The save happens before blacklisting. If blacklisting fails, the
                        // authorization is already removed, but a ServerException is raised and
                        // nothing is counted or notified.
                        saveGrantSet(grantSet);
                        try {
                            statelessTokenHelper.blacklistAuthGrantId(providerSettings, grantSet.getClientId(),
                                    Realms.of(grantSet.getRealm()), grantId);
                            monitor.grantRevoked();
                            notificationPublisher.sendGrantRevokedNotification(grantId);
                        } catch (OAuth2Exception | BlacklistException | RealmLookupException e) {
                            logError("Failed to blacklist auth grant ID {}", grantId, e);
                            throw new ServerException("Failed to blacklist auth grant ID", e);
                        }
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

        // Stretches the authorization so it does not expire before this access token. The token
        // itself is not stored on the authorization, unlike the stateful store.
        authorization.ensureExpiresAfter(expiryTime.getMillis());

        return statelessTokenHelper.createAccessToken(grant, grantType, nonce, claims, request, authTime, scope,
                authLevel, providerSettings, id, auditId, realm.asPath(), currentTime, expiryTime, confirmationJwk,
                TokenType.OAUTH2_GRANT_SET);
    }

    @Override
    public AccessToken readAccessToken(OAuth2Request request, String tokenId, TokenStore.CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {
        // Reading needs no grant set lookup, so cacheStrategy plays no part here.
        return statelessTokenHelper.readAccessToken(request, tokenId);
    }

    @Override
    public void deleteAccessToken(OAuth2Request request, String tokenId, String auditTrackingId)
            throws ServerException, NotFoundException {
        Optional<JwtClaimsSet> deletedTokenClaims = statelessTokenHelper.deleteAccessToken(request, tokenId);
        // Counting and notification happen only when the helper returns claims; an empty Optional
        // skips both.
        deletedTokenClaims.ifPresent(claims -> {
            monitor.accessTokenRevoked();
            notificationPublisher.sendAccessTokenRevokedNotification(auditTrackingId);
        });
    }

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

        OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils.getClientRegistration(grant.clientId,
                request);
        // The authorization is stretched to the whole grant lifetime, computed from the provider
        // settings and the client registration. The refresh token's own expiryTime is not used for
        // this.
        Duration grantExpiryTime = tokenStoreUtils.calculateGrantExpiryTime(currentTime, providerSettings,
                clientRegistration);
        authorization.ensureExpiresAfter(grantExpiryTime.getMillis());

        return statelessTokenHelper.createRefreshToken(grant, grantType, request, validatedClaims, authTime,
                authLevel, providerSettings, realm.asPath(), currentTime, refreshTokenId, auditId, expiryTime,
                authModules, acr, ops, TokenType.OAUTH2_GRANT_SET, sid);
    }

    @Override
    public RefreshToken readRefreshToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        // The revocation check lets the helper reject a refresh token whose jti no longer matches
        // the one recorded on its authorization.
        return statelessTokenHelper.readRefreshToken(request, tokenId, claims -> isRefreshTokenRevoked(request, claims));
    }

    @Override
    public IntrospectableToken read(OAuth2Request request, String tokenId) throws ServerException {
        // Uses the same revocation check as readRefreshToken, so introspection also treats a
        // superseded refresh token as revoked.
        return statelessTokenHelper.read(request, tokenId, claims -> isRefreshTokenRevoked(request, claims));
    }

    /**
     * Finds the authorization through the token's authGrantId claim and compares jti values. For
     * example, if the authorization records refresh id R2, a token with jti R1 returns true and
     * one with jti R2 returns false.
     */
    @VisibleForTesting
    boolean isRefreshTokenRevoked(OAuth2Request request, JwtClaimsSet refreshToken)
            throws InvalidGrantException, NotFoundException {
        String grantId = refreshToken.get("authGrantId").asString();
        try {
            GrantSet grantSet = getGrantSetByGrantId(request, grantId);
            Optional<Authorization> authorization = grantSet.findAuthorizationByGrant(grantId);
            if (!authorization.isPresent()) {
                // A missing authorization counts as revoked, because its grant has been removed
                // from the set.
                return true; //No authorizations so token must be revoked.
            }
            Optional<String> refreshTokenId = authorization.get().getRefreshTokenId();
            if (!refreshTokenId.isPresent()) {
                // With no recorded refresh id there is nothing to compare against, so the token is
                // treated as not revoked.
                return false; //No refresh tokens so no way to tell if this one is revoked.
            }
            return !refreshToken.getJwtId().equals(refreshTokenId.get());
        } catch (ServerException e) {
            logError("Could not check refresh token for revocation", e);
            // A storage failure is turned into InvalidGrantException, so the token is rejected
            // instead of being reported as a server error.
            throw new InvalidGrantException("Could not check refresh token for revocation", e);
        }
    }

}
