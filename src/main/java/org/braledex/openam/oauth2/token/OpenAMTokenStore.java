/*
 * Routes each TokenStore operation to a concrete store that TokenStoreRouter picks in one of three
 * ways. Creation and grant writes use the request's current storage scheme, operations on existing
 * tokens use the token id, and realm-wide revocation and grant listing use the realm. Created
 * tokens, and tokens read back (access tokens only under the REQUEST cache strategy), are kept on
 * the OAuth2Request, so a later read in the same request returns that object without a store
 * lookup. Refresh handling bridges the one-to-one and grant-set schemes. createRefreshToken
 * records the old refresh token in the request context, and saveGrantSet later reads it back, so
 * createRefreshToken must run first for the migration path to apply.
 */
package org.braledex.openam.oauth2.token;

import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.GlobalOAuth2ProviderSettings;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.token.grantset.Authorization;
import org.braledex.openam.oauth2.token.grantset.GrantSet;
import org.braledex.openam.oauth2.token.stateless.StatelessRefreshToken;
import org.braledex.services.context.Context;

/**
 * Token store that delegates the storage and retrieval of OAuth2 tokens and grants to the token store chosen by the
 * {@link TokenStoreRouter}, either for the current request, for a given token id or for a realm.
 * <p>
 * Tokens created or read through this store are cached on the request. When stateless refresh tokens are migrated
 * between the one-to-one and the grant-set storage schemes, the grant or the authorization in the grant set is
 * updated before being handed on to the delegate token store.
 */
@Singleton
public class OpenAMTokenStore implements TokenStore {

    /**
     * Chooses the delegate store and also reports both the service-wide storage scheme and the
     * scheme a given token was stored under, which the migration checks compare.
     */
    private final TokenStoreRouter router;
    /**
     * Supplies per-request provider settings, used to modify access tokens before they are saved
     * and to decide whether stateless refresh-on-refresh is active.
     */
    private final OAuth2ProviderSettingsFactory settingsFactory;

    /**
     * Constructs an instance of the OpenAMTokenStore.
     *
     * @param router An instance of the TokenStoreRouter.
     * @param settingsFactory An instance of the OAuth2ProviderSettingsFactory.
     */
    @Inject
    public OpenAMTokenStore(TokenStoreRouter router, OAuth2ProviderSettingsFactory settingsFactory) {
        this.router = router;
        this.settingsFactory = settingsFactory;
    }

    /**
     * OLD_REFRESH_TOKEN is set in this class only by getGrantSetForRequest, so the migration
     * branch depends on a preceding createRefreshToken call in the same request.
     */
    @Override
    public void saveGrantSet(OAuth2Request request) throws ServerException, NotFoundException {

        final RefreshToken oldRefreshToken =
                request.getContextFor(OAuth2Request.ContextKey.OLD_REFRESH_TOKEN, RefreshToken.class).orElse(null);
        final TokenStore tokenStore;
        // Taken when the old token lives under the grant-set scheme but the service is now
        // one-to-one, for example after the administrator switched schemes between issuing and
        // refreshing.
        if (isMigratedStatelessOneToOneToken(request, oldRefreshToken)) {

            final RefreshToken refreshToken = request.getToken(RefreshToken.class);
            // The cast requires the new refresh token cached on the request to be a
            // StatelessRefreshToken; any other type fails here with a ClassCastException.
            final String refreshTokenId = ((StatelessRefreshToken) refreshToken).getJwtId();

            // A missing grant set and a grant set without an authorization for the old grant both
            // end in the same NotFoundException.
            final GrantSet grantSet =
                    request.getContextFor(OAuth2Request.ContextKey.GRANT_SET, GrantSet.class)
                            .orElseThrow(() -> new NotFoundException("Unable to locate grant"));
            final Authorization authorization = grantSet.findAuthorizationByGrant(oldRefreshToken.getGrant())
                    .orElseThrow(() -> new NotFoundException("Unable to locate grant"));
            // Mutates the authorization held in the request's grant set, so the save below
            // persists the new refresh token's JWT id in place of the old one.
            authorization.setRefreshTokenId(refreshTokenId);

            // Ensure we use the correct token store when handling migrated tokens.
            tokenStore = router.getTokenStoreForTokenId(request, oldRefreshToken.getTokenId());
        } else {

            // Use the appropriate token store for the currently-configured storage scheme.
            tokenStore = router.getTokenStoreForRequest(request);
        }

        // The request itself carries the grant set, so only the choice of store differs between
        // the two branches.
        tokenStore.saveGrantSet(request);
    }

    /**
     * Created on the store for the current scheme, then cached so readAuthorizationCode in the
     * same request returns it without a lookup.
     */
    @Override
    public AuthorizationCode createAuthorizationCode(Grant grant, String redirectUri, String nonce,
                                                     OAuth2Request request, String codeChallenge,
                                                     String codeChallengeMethod)
            throws ServerException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForRequest(request);
        final AuthorizationCode authorizationCode =
                tokenStore.createAuthorizationCode(grant, redirectUri, nonce, request, codeChallenge, codeChallengeMethod);
        request.setToken(AuthorizationCode.class, authorizationCode);
        return authorizationCode;
    }

    /**
     * Routed by the code's own token id rather than by the request, so it lands in the store the
     * router associates with that id.
     */
    @Override
    public void saveNewAuthorizationCode(AuthorizationCode authorizationCode, OAuth2Request request) 
            throws ServerException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, authorizationCode.getTokenId());
        tokenStore.saveNewAuthorizationCode(authorizationCode, request);
    }

    @Override
    public AccessToken createAccessToken(Grant grant, String grantType, String accessTokenType, String nonce,
                                         String claims, OAuth2Request request, long authTime, Set<String> scope,
                                         Integer authLevel)
            throws ServerException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForRequest(request);
        final AccessToken accessToken =
                tokenStore.createAccessToken(grant, grantType, accessTokenType, nonce, claims, request, authTime, scope, authLevel);
        request.setToken(AccessToken.class, accessToken);
        return accessToken;
    }

    /**
     * Provider settings may change the token first; routing happens afterwards, so it uses the
     * token id as it stands after modification.
     */
    @Override
    public void saveNewAccessToken(AccessToken accessToken, OAuth2Request request)
            throws ServerException, NotFoundException, UnauthorizedClientException {

        settingsFactory.get(request).modifyAccessToken(accessToken, request);

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, accessToken.getTokenId());
        tokenStore.saveNewAccessToken(accessToken, request);
    }

    /**
     * The grant passed in may be swapped for a new one when a token is being migrated into the
     * grant-set scheme; the result is cached on the request, which saveGrantSet later relies on.
     */
    @Override
    public RefreshToken createRefreshToken(Grant grant, String grantType, OAuth2Request request, String validatedClaims,
                                           long authTime, Integer authLevel)
            throws ServerException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForRequest(request);
        final Grant evaluatedGrant = getGrantSetForRequest(grant, request);

        final RefreshToken refreshToken = tokenStore.createRefreshToken(
                evaluatedGrant, grantType, request, validatedClaims, authTime, authLevel);
        request.setToken(RefreshToken.class, refreshToken);
        return refreshToken;
    }

    @Override
    public void saveNewRefreshToken(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, refreshToken.getTokenId());
        tokenStore.saveNewRefreshToken(refreshToken, request);
    }

    /**
     * Any authorization code already on the request is returned as is, without comparing its id to
     * the code argument.
     */
    @Override
    public AuthorizationCode readAuthorizationCode(OAuth2Request request, String code)
            throws InvalidGrantException, ServerException, NotFoundException {

        final AuthorizationCode loaded = request.getToken(AuthorizationCode.class);
        if (loaded != null) {
            return loaded;
        }

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, code);
        final AuthorizationCode authorizationCode = tokenStore.readAuthorizationCode(request, code);
        request.setToken(AuthorizationCode.class, authorizationCode);
        return authorizationCode;
    }

    @Override
    public void saveUpdatedAuthorizationCode(OAuth2Request request, AuthorizationCode authorizationCode)
            throws NotFoundException, ServerException {

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, authorizationCode.getTokenId());
        tokenStore.saveUpdatedAuthorizationCode(request, authorizationCode);
    }

    @Override
    public void saveUpdatedAccessToken(OAuth2Request request, AccessToken accessToken)
            throws NotFoundException, ServerException {

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, accessToken.getTokenId());
        tokenStore.saveUpdatedAccessToken(request, accessToken);
    }

    @Override
    public void saveUpdatedRefreshToken(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, refreshToken.getTokenId());
        tokenStore.saveUpdatedRefreshToken(refreshToken, request);
    }

    /**
     * Only the REQUEST strategy consults or fills the request cache; any other strategy always
     * goes to the store and leaves a cached token untouched.
     */
    @Override
    public AccessToken readAccessToken(OAuth2Request request, String tokenId, CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {

        final AccessToken loaded = request.getToken(AccessToken.class);
        if (cacheStrategy == CacheStrategy.REQUEST && loaded != null) {
            return loaded;
        }

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, tokenId);
        final AccessToken accessToken = tokenStore.readAccessToken(request, tokenId, cacheStrategy);

        if (cacheStrategy == CacheStrategy.REQUEST) {
            request.setToken(AccessToken.class, accessToken);
        }

        return accessToken;
    }

    /**
     * Like readAuthorizationCode, a cached refresh token is returned without checking it against
     * tokenId; on a miss the loaded token is cached for later calls.
     */
    @Override
    public RefreshToken readRefreshToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {

        final RefreshToken loaded = request.getToken(RefreshToken.class);
        if (loaded != null) {
            return loaded;
        }

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, tokenId);
        final RefreshToken refreshToken = tokenStore.readRefreshToken(request, tokenId);
        request.setToken(RefreshToken.class, refreshToken);
        return refreshToken;
    }

    /**
     * Returns the caller's grant unchanged except in one case: stateless refresh-on-refresh is on,
     * and the current refresh token is one-to-one while the service uses grant sets; that case
     * gets a freshly created grant.
     */
    private Grant getGrantSetForRequest(Grant grant, OAuth2Request request) throws ServerException, NotFoundException {
        final RefreshToken token = request.getToken(RefreshToken.class);
        // The old token is recorded whenever stateless refresh-on-refresh is enabled, even when no
        // migration applies, so saveGrantSet can run its own scheme check later.
        if (isStatelessRefreshOnRefresh(request)) {
            // Keep the old refresh token on the request so the grant set can be updated when it is saved.
            request.setContextFor(OAuth2Request.ContextKey.OLD_REFRESH_TOKEN, token);

            // A one-to-one model token refreshed while the grant-set model is configured gets a new grant
            // built from the client, resource owner and scope on the request.
            if (isMigratedStatelessGrantSetToken(request, token)) {
                // Each of these three context values must be present, or fetchFromContext throws
                // IllegalStateException, for example "Missing ClientID from request".
                final String clientId = fetchFromContext(request, OAuth2Request.ContextKey.CLIENT_ID, String.class, "ClientID");
                final String resourceOwnerId = fetchFromContext(request, OAuth2Request.ContextKey.RESOURCE_OWNER, String.class, "ResourceOwner");
                final Set<String> scope = fetchFromContext(request, OAuth2Request.ContextKey.VALIDATED_SCOPE_SET, Set.class, "Scope");

                // The new grant is created on the store for the current, grant-set, scheme with
                // the REQUEST cache strategy.
                return createGrant(clientId, resourceOwnerId, scope, request, CacheStrategy.REQUEST);
            }
        }

        return grant;
    }

    /**
     * True only when the service scheme is CTS_ONE_TO_ONE_MODEL and the token's scheme is
     * CTS_GRANT_SET_MODEL; a null token, or matching schemes, gives false.
     */
    private boolean isMigratedStatelessOneToOneToken(OAuth2Request request, RefreshToken token)
            throws ServerException, NotFoundException {
        if (token != null) {
            final GlobalOAuth2ProviderSettings.StorageScheme serviceScheme = router.getCurrentStorageScheme();
            final GlobalOAuth2ProviderSettings.StorageScheme tokenScheme =
                    router.getTokenStorageScheme(request, token.getTokenId());
            if ((serviceScheme == GlobalOAuth2ProviderSettings.StorageScheme.CTS_ONE_TO_ONE_MODEL)
                    && (tokenScheme == GlobalOAuth2ProviderSettings.StorageScheme.CTS_GRANT_SET_MODEL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mirror of isMigratedStatelessOneToOneToken: true only when the service uses
     * CTS_GRANT_SET_MODEL and the token was stored under CTS_ONE_TO_ONE_MODEL; a null token gives
     * false.
     */
    private boolean isMigratedStatelessGrantSetToken(OAuth2Request request, RefreshToken token)
            throws ServerException, NotFoundException {
        if (token != null ) {
            final GlobalOAuth2ProviderSettings.StorageScheme serviceScheme = router.getCurrentStorageScheme();
            final GlobalOAuth2ProviderSettings.StorageScheme tokenScheme =
                    router.getTokenStorageScheme(request, token.getTokenId());
            if ((serviceScheme == GlobalOAuth2ProviderSettings.StorageScheme.CTS_GRANT_SET_MODEL)
                    && (tokenScheme == GlobalOAuth2ProviderSettings.StorageScheme.CTS_ONE_TO_ONE_MODEL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both settings must be on; for example, stateless tokens without refresh-on-refresh yields
     * false, which disables both migration paths.
     */
    private boolean isStatelessRefreshOnRefresh(OAuth2Request request) throws ServerException, NotFoundException {
        final OAuth2ProviderSettings oAuth2ProviderSettings = settingsFactory.get(request);
        final boolean issueRefreshOnRefresh = oAuth2ProviderSettings.issueRefreshTokensOnRefreshingToken();
        final boolean stateless = oAuth2ProviderSettings.isStatelessTokensEnabled();
        if (issueRefreshOnRefresh && stateless) {
             return true;
        }
        return false;
    }

    /**
     * Converts an empty context lookup into an IllegalStateException whose message embeds the
     * given name; the unchecked cast in the scope lookup relies on the context holding a Set of
     * strings.
     */
    private static <T> T fetchFromContext(final OAuth2Request request,
                                          final OAuth2Request.ContextKey contextKey,
                                          final Class<T> type, final String name) {

        return request.getContextFor(contextKey, type)
                .orElseThrow(() -> new IllegalStateException("Missing " +  name + " from request"));
    }



    /**
     * Passes a null token id, which makes the four-argument overload route by realm.
     */
    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId)
            throws ServerException, NotFoundException {
        revokeGrant(request, realm, grantId, null);
    }

    /**
     * A token id, when given, takes precedence over the realm for choosing the store; the delegate
     * still receives both.
     */
    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId, String tokenId)
            throws ServerException, NotFoundException {

        final TokenStore tokenStore = tokenId != null
                ? router.getTokenStoreForTokenId(request, tokenId)
                : router.getTokenStoreForRealm(realm);
        tokenStore.revokeGrant(request, realm, grantId, tokenId);
    }

    /**
     * This variant has no request, so it always routes by realm.
     */
    @Override
    public void revokeGrant(Context context, Realm realm, String grantId)
            throws ServerException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForRealm(realm);
        tokenStore.revokeGrant(context, realm, grantId);
    }

    /**
     * Grants are always created on the store for the request's current scheme, regardless of where
     * any existing tokens live.
     */
    @Override
    public Grant createGrant(String clientId, String resourceOwnerId, Set<String> scope, OAuth2Request request,
                             CacheStrategy cacheStrategy) throws NotFoundException, ServerException {

        final TokenStore tokenStore = router.getTokenStoreForRequest(request);
        return tokenStore.createGrant(clientId, resourceOwnerId, scope, request, cacheStrategy);
    }

    /**
     * Same routing as the other createGrant overload, but with a caller-supplied grant id and no
     * scope or cache strategy.
     */
    @Override
    public Grant createGrant(String clientId, String resourceOwnerId, OAuth2Request request, String grantId)
            throws NotFoundException, ServerException {

        final TokenStore tokenStore = router.getTokenStoreForRequest(request);
        return tokenStore.createGrant(clientId, resourceOwnerId, request, grantId);
    }

    /**
     * Grant writes follow the request's current scheme, unlike token saves, which follow the token
     * id.
     */
    @Override
    public void saveNewGrant(Grant grant, OAuth2Request request) throws ServerException, NotFoundException {
        final TokenStore tokenStore = router.getTokenStoreForRequest(request);
        tokenStore.saveNewGrant(grant, request);
    }

    /**
     * Routed by request like saveNewGrant, so an updated grant is written to the store for the
     * currently configured scheme.
     */
    @Override
    public void saveUpdatedGrant(OAuth2Request request, Grant grant) throws ServerException, NotFoundException {
        final TokenStore tokenStore = router.getTokenStoreForRequest(request);
        tokenStore.saveUpdatedGrant(request, grant);
    }

    /**
     * Lists grants only from the store the router picks for the realm.
     */
    @Override
    public List<GrantWithExpiry> findAllGrants(Realm realm, String resourceOwnerId) throws ServerException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForRealm(realm);
        return tokenStore.findAllGrants(realm, resourceOwnerId);
    }

    /**
     * Deletion goes to the store owning the token id; the request cache is not cleared here.
     */
    @Override
    public void deleteAccessToken(OAuth2Request request, String tokenId, String auditTrackingId)
            throws ServerException, NotFoundException, InvalidGrantException {

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, tokenId);
        tokenStore.deleteAccessToken(request, tokenId, auditTrackingId);
    }

    /**
     * Routed by token id in the same way as deleteAccessToken, with no audit tracking id passed
     * on.
     */
    @Override
    public void deleteRefreshToken(OAuth2Request request, String tokenId)
            throws ServerException, NotFoundException, InvalidGrantException {

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, tokenId);
        tokenStore.deleteRefreshToken(request, tokenId);
    }

    /**
     * Generic lookup routed by token id; the result is not cached on the request.
     */
    @Override
    public IntrospectableToken read(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {

        final TokenStore tokenStore = router.getTokenStoreForTokenId(request, tokenId);
        return tokenStore.read(request, tokenId);
    }
}
