package org.braledex.openam.oauth2.token;

import java.util.Optional;

import javax.inject.Inject;

import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.macaroons.Macaroon;
import org.braledex.oauth2.core.GlobalOAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookup;
import org.braledex.openam.oauth2.token.cts.StatefulTokenStore;
import org.braledex.openam.oauth2.token.grantset.StatefulGrantSetTokenStore;
import org.braledex.openam.oauth2.token.grantset.StatelessGrantSetTokenStore;
import org.braledex.openam.oauth2.token.macaroon.MacaroonBypassProtectionTokenStore;
import org.braledex.openam.oauth2.token.macaroon.MacaroonTokenStore;
import org.braledex.openam.oauth2.token.stateless.StatelessTokenHelper;
import org.braledex.openam.oauth2.token.stateless.StatelessTokenStore;
import org.braledex.openam.utils.CollectionUtils;

/**
 * Depending on the current token scheme, select the right token store to use.
 *
 * For read operations, this is based on the tokenId.
 * For create operations, this is based on the current storage scheme.
 */
public class TokenStoreRouter {
    /**
     * All collaborators are injected once and never reassigned. Each call only chooses among them,
     * so every returned store shares these instances.
     */
    private final GlobalOAuth2ProviderSettings globalOAuth2ProviderSettings;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final StatelessTokenHelper statelessTokenHelper;
    private final StatefulTokenStore statefulTokenStore;
    private final StatelessTokenStore statelessTokenStore;
    private final StatefulGrantSetTokenStore statefulGrantSetTokenStore;
    private final StatelessGrantSetTokenStore statelessGrantSetTokenStore;
    private final RealmLookup realmLookup;

    /**
     * Create a model aware token manager instance.
     *
     * @param globalOAuth2ProviderSettings Used to look up the current storage scheme.
     * @param providerSettingsFactory Used to look up the realm provider settings.
     * @param statelessTokenHelper Used to convert token values into Jwts.
     * @param statefulTokenStore Used for stateful tokens in the one-to-one model.
     * @param statelessTokenStore Used for stateless tokens in the one-to-one model.
     * @param statefulGrantSetTokenStore Used for stateful tokens in the grant set model.
     * @param statelessGrantSetTokenStore Used for stateless tokens in the grant set model.
     * @param realmLookup Used by the macaroon token store.
     */
    @Inject
    public TokenStoreRouter(final GlobalOAuth2ProviderSettings globalOAuth2ProviderSettings,
                            final OAuth2ProviderSettingsFactory providerSettingsFactory,
                            final StatelessTokenHelper statelessTokenHelper,
                            final StatefulTokenStore statefulTokenStore,
                            final StatelessTokenStore statelessTokenStore,
                            final StatefulGrantSetTokenStore statefulGrantSetTokenStore,
                            final StatelessGrantSetTokenStore statelessGrantSetTokenStore,
                            final RealmLookup realmLookup) {
        this.globalOAuth2ProviderSettings = globalOAuth2ProviderSettings;
        this.providerSettingsFactory = providerSettingsFactory;
        this.statelessTokenHelper = statelessTokenHelper;
        this.statefulTokenStore = statefulTokenStore;
        this.statelessTokenStore = statelessTokenStore;
        this.statefulGrantSetTokenStore = statefulGrantSetTokenStore;
        this.statelessGrantSetTokenStore = statelessGrantSetTokenStore;
        this.realmLookup = realmLookup;
    }

    /**
     * Gets the correct token store for the provided token ID.
     * This is used exclusively for read operations.
     *
     * @param request The OAuth2Request.
     * @param tokenId The token.
     * @return The most suitable implementation of TokenStore
     * @throws ServerException If there was an issue with the request
     * @throws NotFoundException If a domain problem occurs
     */
    public TokenStore getTokenStoreForTokenId(final OAuth2Request request, String tokenId)
            throws ServerException, NotFoundException {

        // A token counts as a macaroon only if stripping shortened it. A value that fits no
        // macaroon format comes back unchanged, has the same length, and is routed as a plain
        // token.
        final int originalTokenSize = tokenId.length();
        tokenId = stripMacaroonWrapper(tokenId, request);
        final boolean isMacaroon = tokenId.length() < originalTokenSize;

        // This loosely determines whether the token is stateless (fast) or stateful (slower)
        Jwt jwt = tryToParseTokenIdAsJwt(request, tokenId);
        // Only a value that parses as a JWT is stateless. Ids without a dot, and dotted values
        // that fail JWT parsing, are routed to the stateful stores.
        final boolean stateless = jwt != null;

        // Based on the scheme and stateless, determine which token store to use.
        TokenStore store = null;
        // The scheme here comes from the token itself, not the service setting. A token is
        // therefore read with the model it was issued under, even if the service scheme has since
        // changed.
        switch (getTokenStorageScheme(request, tokenId)) {
            case CTS_ONE_TO_ONE_MODEL:
                store = stateless ? statelessTokenStore : statefulTokenStore;
                break;
            case CTS_GRANT_SET_MODEL:
                store = stateless ? statelessGrantSetTokenStore : statefulGrantSetTokenStore;
                break;
            default:
                // Only the two known schemes are routed; any other value is rejected.
                throw new IllegalStateException();
        }

        // The returned store is always wrapped, either for macaroons or with bypass protection. A
        // bare store is never handed out.
        if (isMacaroon) {
            store = new MacaroonTokenStore(store, providerSettingsFactory, realmLookup);
        } else {
            store = new MacaroonBypassProtectionTokenStore(store);
        }

        return store;
    }

    private Jwt tryToParseTokenIdAsJwt (final OAuth2Request request, final String jwtString)
            throws ServerException, NotFoundException {
        // A compact JWT always contains dots. A value without one skips parsing entirely and is
        // treated as stateful.
        if (! jwtString.contains(".")) {
            return null;
        }
        try {
            return statelessTokenHelper.readToken(request, jwtString);
        } catch (InvalidJwtException e) {
            return null;
        }
    }

    private String stripMacaroonWrapper(final String tokenId, final OAuth2Request request) throws ServerException {
        // Only values of at least 30 characters with no dot are tried as macaroons. Anything
        // dotted goes straight on to JWT and grant-set handling.
        if (tokenId.length() >= 30 && ! tokenId.contains(".")) {
            // Try to extract the "real" token from the macaroon wrapper.
            // We can't use MacaroonTokenStore to do this here because if the macaroon is invalid this method
            // will correctly treat the token as stateful.
            for (MacaroonTokenStore.MacaroonTokenFormat format : CollectionUtils.reversed(
                    MacaroonTokenStore.MacaroonTokenFormat.values())) {
                try {
                    // Formats are tried in reverse declared order, and the first that deserializes
                    // wins. Reordering the formats can change which identifier is extracted.
                    // IllegalArgumentException means the format does not fit.
                    return Macaroon.deserialize(format.serializationFormat, tokenId).getIdentifier();
                } catch (IllegalArgumentException e) {
                    // Keep trying...
                }
            }
            // No format fitted, so the value is returned unchanged. Callers rely on the equal
            // length to tell that it was not a macaroon.
            return tokenId;
        } else {
            return tokenId;
        }
    }

    /**
     * Gets a model aware token store.
     *
     * @param realm The realm.
     * @return A model aware token store.
     */
    public TokenStore getTokenStoreForRealm(final Realm realm) {
        final OAuth2ProviderSettings oAuth2ProviderSettings;

        // If the settings lookup fails, the realm falls back to stateful tokens without macaroons.
        // The exception is swallowed rather than thrown.
        boolean stateless;
        boolean macaroons = false;
        try {
            oAuth2ProviderSettings = providerSettingsFactory.getRealmProviderSettings(realm);
            stateless = oAuth2ProviderSettings.isStatelessTokensEnabled();
            macaroons = oAuth2ProviderSettings.isMacaroonTokensEnabled();
        } catch (ServerException | NotFoundException e) {
            // This is also reached if the macaroon check throws after the stateless flag was read.
            // The flag is reset, so a partly read configuration is never used.
            stateless = false;
        }

        TokenStore store = getTokenStoreForCurrentStorageScheme(stateless);

        if (macaroons) {
            store = new MacaroonTokenStore(store, providerSettingsFactory, realmLookup);
        } else {
            store = new MacaroonBypassProtectionTokenStore(store);
        }

        return store;
    }

    /**
     * Get the right token store for the given request.
     *
     * @param request The OAuth2Request.
     * @return The TokenStore.
     * @throws ServerException If the provider settings cannot be retrieved.
     * @throws NotFoundException If the provider settings cannot be retrieved.
     */
    public TokenStore getTokenStoreForRequest(final OAuth2Request request) throws ServerException, NotFoundException {
        // Unlike getTokenStoreForRealm, a settings lookup failure propagates to the caller.
        final OAuth2ProviderSettings oAuth2ProviderSettings = providerSettingsFactory.get(request);
        final boolean issueRefreshOnRefresh = oAuth2ProviderSettings.issueRefreshTokensOnRefreshingToken();
        final boolean stateless = oAuth2ProviderSettings.isStatelessTokensEnabled();

        final RefreshToken token = request.getToken(RefreshToken.class);

        TokenStore store = null;

        if (token != null && !issueRefreshOnRefresh && stateless) {
            // Because we don't return new refresh tokens on refresh, we must store refresh tokens in the CTS.
            // To store refresh tokens stateless with grant set tokens the AT JWT must contain the CTS id type claim.
            // We haven't read the request body yet, so we can't tell whether we have an AT JWT.
            // Instead we need to know:
            // 1) The expected service scheme.
            // 2) The actual stored refresh token scheme
            // If the service scheme is grant set, and its an actual grantset... use stateless grant set
            // If the service scheme is grant set, and its not an actual grantset... use stateless one to one
            // If the service scheme is one to one...use stateless

            final GlobalOAuth2ProviderSettings.StorageScheme serviceScheme = getCurrentStorageScheme();
            // This is classified from the presented refresh token's id, using the same rules as
            // getTokenStorageScheme.
            final GlobalOAuth2ProviderSettings.StorageScheme tokenScheme =
                    getTokenStorageScheme(request, token.getTokenId());
            if (serviceScheme == GlobalOAuth2ProviderSettings.StorageScheme.CTS_GRANT_SET_MODEL
                    && tokenScheme != GlobalOAuth2ProviderSettings.StorageScheme.CTS_GRANT_SET_MODEL) {
                // This is the only override. In every other combination the default selection
                // below already gives the matching store.
                store = statelessTokenStore;
            }
        }

        // Null here means no override applied. This includes every request that carries no refresh
        // token.
        if (store == null) {
            store = getTokenStoreForCurrentStorageScheme(stateless);
        }

        if (oAuth2ProviderSettings.isMacaroonTokensEnabled()) {
            store = new MacaroonTokenStore(store, providerSettingsFactory, realmLookup);
        } else {
            store = new MacaroonBypassProtectionTokenStore(store);
        }

        return store;
    }

    /**
     * The global scheme picks the model and the stateless flag picks within it. An unknown scheme
     * throws, naming the value.
     */
    private TokenStore getTokenStoreForCurrentStorageScheme(boolean stateless) {
        // Based on the scheme and stateless, determine which token store to use.
        GlobalOAuth2ProviderSettings.StorageScheme storageScheme = getCurrentStorageScheme();
        switch (storageScheme) {
            case CTS_ONE_TO_ONE_MODEL:
                return stateless ? statelessTokenStore : statefulTokenStore;
            case CTS_GRANT_SET_MODEL:
                return stateless ? statelessGrantSetTokenStore : statefulGrantSetTokenStore;
            default:
                throw new IllegalStateException("Invalid OAuth2 storage scheme selected " + storageScheme);
        }
    }

    /**
     * Gets the current token storage scheme in use by this AS.
     *
     * @return The current token storage scheme.
     */
    public GlobalOAuth2ProviderSettings.StorageScheme getCurrentStorageScheme() {
        return globalOAuth2ProviderSettings.getStorageScheme();
    }

    /**
     * Gets the token storage scheme which the given token ID is associated with.
     *
     * @param request The OAuth2Request.
     * @param tokenId The token.
     * @return One of,
     * <ul>
     *     <li>{@link GlobalOAuth2ProviderSettings.StorageScheme#CTS_ONE_TO_ONE_MODEL}</li>
     *     <li>{@link GlobalOAuth2ProviderSettings.StorageScheme#CTS_GRANT_SET_MODEL}</li>
     * </ul>
     * @throws ServerException If the request has an invalid request parameter
     * @throws NotFoundException If the request has an invalid request parameter
     */
    public GlobalOAuth2ProviderSettings.StorageScheme getTokenStorageScheme(final OAuth2Request request, String tokenId)
            throws ServerException, NotFoundException {
        // Stripping comes first so a wrapped id is classified by its inner token. The wrapper
        // itself never contains a dot.
        tokenId = stripMacaroonWrapper(tokenId, request);

        final Jwt jwt = tryToParseTokenIdAsJwt(request, tokenId);

        // Determine whether the token is stateless or stateful.
        final boolean stateless = jwt != null;

        if (stateless) {
            // If JWT, let the token's context determine the answer.
            final Optional<TokenType> tokenType = StatelessTokenHelper.getCtsTokenTypeFromClaim(jwt.getClaimsSet());
            // A JWT with no CTS token-type claim, or with any type other than grant set, counts as
            // one-to-one.
            final boolean isGrantSetToken = tokenType.map(TokenType.OAUTH2_GRANT_SET::equals).orElse(false);
            return isGrantSetToken
                    ? GlobalOAuth2ProviderSettings.StorageScheme.CTS_GRANT_SET_MODEL
                    : GlobalOAuth2ProviderSettings.StorageScheme.CTS_ONE_TO_ONE_MODEL;
        } else {
            // If stateful, then grant set context tokens must have a stateful reference as part of their ID.
            final boolean isGrantSetToken = tokenId.contains(".");
            // A non-JWT id with a dot is taken as a grant-set reference. This includes dotted
            // values that failed JWT parsing.
            return isGrantSetToken
                    ? GlobalOAuth2ProviderSettings.StorageScheme.CTS_GRANT_SET_MODEL
                    : GlobalOAuth2ProviderSettings.StorageScheme.CTS_ONE_TO_ONE_MODEL;
        }
    }
}
