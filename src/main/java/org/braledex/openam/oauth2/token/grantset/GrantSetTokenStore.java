/*
 * Persists OAuth 2.0 grants, authorization codes, access tokens and refresh tokens as one core
 * token store (CTS) record per grant set, keyed by client, resource owner and realm. The create
 * methods build each token in memory, attach it to an Authorization inside a GrantSet, and give it
 * an id of the form grantSetId + "." + uniqueId. That id prefix is what the read, revoke and
 * delete paths parse to find the owning record. Nothing reaches the store until saveGrantSet
 * converts the whole set through GrantSetTokenAdapter and creates or updates it, so most per-token
 * save methods are no-ops. Callers must therefore call saveGrantSet after creating tokens in a
 * set.
 */
package org.braledex.openam.oauth2.token.grantset;

import static org.braledex.util.LambdaExceptionUtils.rethrowConsumer;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;
import static org.braledex.util.query.QueryFilter.and;
import static org.braledex.util.query.QueryFilter.equalTo;

import com.sun.identity.shared.debug.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.StatefulAccessToken;
import org.braledex.oauth2.core.StatefulRefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.cts.CTSPersistentStore;
import org.braledex.openam.cts.api.filter.TokenFilterBuilder;
import org.braledex.openam.cts.api.tokens.Token;
import org.braledex.openam.cts.exceptions.CoreTokenException;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.braledex.openam.oauth2.OAuth2Utils;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openam.oauth2.token.SecureTokenIdGenerator;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenStoreUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.generator.IdGenerator;
import org.joda.time.Duration;

/**
 * The Grant Set Token Store is responsible for handling persistence of OAuth 2.0 tokens in a grant set model.
 *
 * A grant set represents the collection of all grants, access tokens and refresh tokens issued to a particular resource
 * owner by a particular client.
 *
 * This allows for the persistence of all tokens belonging to a grant.
 */
@Singleton
public class GrantSetTokenStore implements TokenStore {

    /**
     * Joins a grant set id to the unique part of each child token id, so "gs1" and "abc" give
     * "gs1.abc"; parseGrantSetIdFromTokenReference splits on it to recover the record id.
     */
    public static final String GRANT_SET_TOKEN_ID_SEPARATOR = ".";

    private final Debug logger;
    private final OAuth2Utils utils;
    private final TokenStoreUtils tokenStoreUtils;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    /**
     * A provider rather than a store instance, so every persistence call fetches the store through
     * get() at the moment of use.
     */
    private final Provider<CTSPersistentStore> cts;
    /**
     * Converts between a GrantSet and the CTS Token; its IllegalStateException is turned into
     * ServerException by toToken and fromToken.
     */
    private final GrantSetTokenAdapter tokenAdapter;
    private final OpenIdConnectTokenStore openIdConnectTokenStore;

    /**
     * Constructor.
     *
     * @param logger Debug logger.
     * @param utils Instance of the OAuth2Utils class.
     * @param providerSettingsFactory An instance of the OAuth2ProviderSettingsFactory class.
     * @param cts The CTS persistent store provider.
     */
    @Inject
    public GrantSetTokenStore(@Named("OAuth2Provider") Debug logger, OAuth2Utils utils,
            TokenStoreUtils tokenStoreUtils, OAuth2ProviderSettingsFactory providerSettingsFactory,
            Provider<CTSPersistentStore> cts, GrantSetTokenAdapter tokenAdapter,
            OpenIdConnectTokenStore openIdConnectTokenStore) {
        this.logger = logger;
        this.utils = utils;
        this.tokenStoreUtils = tokenStoreUtils;
        this.providerSettingsFactory = providerSettingsFactory;
        this.cts = cts;
        this.tokenAdapter = tokenAdapter;
        this.openIdConnectTokenStore = openIdConnectTokenStore;
    }

    /**
     * Unless requireNew is set, reuses the first stored set for this client, owner and realm.
     * Otherwise, or when none is stored, returns a fresh unsaved set with a new random id. orElse
     * evaluates its argument eagerly, so the fallback set is constructed in both cases but is
     * returned only when the query found nothing.
     */
    @Override
    public GrantSet getGrantSet(String clientId, String resourceOwnerId, OAuth2Request request, boolean requireNew)
            throws NotFoundException, ServerException {
        logMessage("Creating grant set model");
        String realm = tokenStoreUtils.getRealm(request);
        Optional<GrantSet> existingGrantSet = !requireNew
                ? queryForGrantSet(clientId, resourceOwnerId, realm)
                : Optional.empty();

        return existingGrantSet.orElse(
                new GrantSet(SecureTokenIdGenerator.generateTokenId(), clientId, resourceOwnerId, realm));
    }

    /**
     * Writes the whole grant set, including every authorization and token attached since the last
     * save, as one CTS token; the request argument is not used here, which is why revokeGrant can
     * pass null.
     */
    @Override
    public void saveGrantSet(GrantSet grantSet, OAuth2Request request) throws ServerException {
        // An unmodified set causes no store call at all, so callers may invoke this
        // unconditionally.
        if (!grantSet.isModified()) {
            logMessage("Skipping saveGrantSet as there are no changes to save");
            return;
        }

        // Expired tokens are purged before conversion so they are never written back, and this
        // runs on every save that has changes.
        grantSet.purgeExpiredTokens();
        logMessage("Saving grant set model");
        try {
            // Conversion can fail with ServerException before any store call is made.
            Token token = toToken(grantSet);
            // A new set is created and an existing one is updated; calling update for a set that
            // was never created, or create for one that exists, would mismatch what the store
            // holds.
            if (grantSet.isNew()) {
                cts.get().create(token);
            } else {
                cts.get().update(token);
            }
            // Only reached after a successful write, so a failed create or update leaves the set
            // flagged modified for a later retry.
            grantSet.markAsSaved();
        } catch (CoreTokenException e) {
            logError("Failed to save grant set {}", grantSet.getGrantSetId(), e);
            throw new ServerException("Failed to save grant set", e);
        }
    }

    /**
     * Resolves any child token id to its grant set; a missing record is reported as an invalid
     * grant rather than not found.
     */
    @Override
    public GrantSet readGrantSet(OAuth2Request request, String tokenId)
            throws InvalidGrantException, ServerException, NotFoundException {
        return readGrantSet(tokenId)
                .orElseThrow(() -> new InvalidGrantException("Unable to locate grant set"));
    }

    /**
     * Reads the record named by the id prefix and converts it; an absent record gives an empty
     * Optional, and a conversion failure escapes as ServerException through rethrowFunction.
     */
    private Optional<GrantSet> readGrantSet(String tokenId) throws ServerException {
        String grantSetId = parseGrantSetIdFromTokenReference(tokenId);
        return readGrantSetToken(grantSetId)
                .map(rethrowFunction(this::fromToken));
    }

    /**
     * Pattern.quote is needed because split takes a regular expression and a bare "." would match
     * every character. "gs1.abc" yields "gs1"; "gs1", "a.b.c" and "gs1." are all rejected, the
     * last because split drops the trailing empty part and leaves one element.
     */
    private String parseGrantSetIdFromTokenReference(String tokenId) {
        String[] ids = tokenId.split(Pattern.quote(GRANT_SET_TOKEN_ID_SEPARATOR));
        Reject.ifFalse((ids.length == 2), "Expected token reference to be prefixed by grant set ID");
        return ids[0];
    }

    /**
     * Takes at most one stored set for the triple; if several existed, whichever the store returns
     * first is used.
     */
    private Optional<GrantSet> queryForGrantSet(String clientId, String resourceOwnerId, String realm)
            throws ServerException, NotFoundException {
        Collection<Token> tokens = queryForGrantSetTokens(realm, clientId, resourceOwnerId);
        return tokens.stream()
                .findFirst()
                .map(rethrowFunction(this::fromToken));
    }

    /**
     * Matches all three of resource owner, client id and realm, with a size limit of 1, because
     * only a single grant set per client and owner is expected.
     */
    private Collection<Token> queryForGrantSetTokens(String realm, String clientId, String resourceOwnerId)
            throws ServerException {
        try {
            return cts.get().query(new TokenFilterBuilder()
                    .withQuery(and(
                            equalTo(GrantSetTokenField.RESOURCE_OWNER.getField(), resourceOwnerId),
                            equalTo(GrantSetTokenField.CLIENT_ID.getField(), clientId),
                            equalTo(GrantSetTokenField.REALM.getField(), realm)))
                    .withSizeLimit(1)
                    .build());
        } catch (CoreTokenException e) {
            logError("Unable to query CTS for existing grant set: {}", e);
            throw new ServerException("Unable to query CTS for existing grant set: " + e.getMessage(), e);
        }
    }

    /**
     * Same filter without the client id and without a size limit, so it returns every grant set
     * the owner holds in the realm across all clients.
     */
    private Collection<Token> queryForGrantSetTokens(String realm, String resourceOwnerId)
            throws ServerException {
        try {
            return cts.get().query(new TokenFilterBuilder()
                    .withQuery(and(
                            equalTo(GrantSetTokenField.RESOURCE_OWNER.getField(), resourceOwnerId),
                            equalTo(GrantSetTokenField.REALM.getField(), realm)))
                    .build());
        } catch (CoreTokenException e) {
            logError("Unable to query CTS for existing grant set: {}", e);
            throw new ServerException("Unable to query CTS for existing grant set: " + e.getMessage(), e);
        }
    }

    /**
     * A null result from the store read becomes an empty Optional, so callers treat a missing
     * record as absent rather than failing.
     */
    private Optional<Token> readGrantSetToken(String grantSetId) throws ServerException {
        try {
            return Optional.ofNullable(cts.get().read(grantSetId));
        } catch (CoreTokenException e) {
            logError("Unable to read grant set from CTS: {}", e);
            throw new ServerException("Unable to read grant set from CTS: " + e.getMessage(), e);
        }
    }

    /**
     * Creates an authorization with a random child id, the set's client, owner and realm, and the
     * given scope, registered in the set only in memory until saveGrantSet runs.
     */
    @Override
    public Grant createGrant(GrantSet grantSet, Set<String> scope, OAuth2Request request) {
        logMessage("Creating grant");
        String authGrantId = generateChildTokenId(grantSet);
        Grant grant = new Grant(authGrantId,
                grantSet.getClientId(),
                grantSet.getResourceOwnerId(),
                grantSet.getRealm(),
                scope,
                true);
        grantSet.createAuthorization(grant);
        return grant;
    }

    /**
     * Uses the caller's grantId as the unique suffix, so the resulting id is grantSetId + "." +
     * grantId and still parses back to this set.
     */
    @Override
    public Grant createGrant(OAuth2Request request, GrantSet grantSet, String grantId) {
        logMessage("Creating grant");
        String authGrantId = generateChildTokenId(grantSet, grantId);
        Grant grant = new Grant(authGrantId,
                grantSet.getClientId(),
                grantSet.getResourceOwnerId(),
                grantSet.getRealm());
        grantSet.createAuthorization(grant);
        return grant;
    }

    /**
     * Grants are stored as part of their grant set, so saveGrantSet does the persisting instead.
     */
    @Override
    public void saveNewGrant(Grant grant, OAuth2Request request) throws ServerException, NotFoundException {
        /* no-op */
    }

    @Override
    public void saveUpdatedGrant(OAuth2Request request, Grant grant) throws ServerException, NotFoundException {
        /* no-op */
    }

    @Override
    public void revokeGrant(OAuth2Request request, String realm, String grantId)
            throws ServerException, NotFoundException {
        revokeGrant(grantId);
    }

    @Override
    public void revokeGrant(Context context, String realm, String grantId) throws ServerException, NotFoundException {
        revokeGrant(grantId);
    }

    /**
     * The grant id's prefix names the record to load. A missing record or a grant not found in it
     * ends silently with no error, and the set is saved only when the removal actually changed it.
     */
    private void revokeGrant(String grantId) throws ServerException, NotFoundException {
        String grantSetId = parseGrantSetIdFromTokenReference(grantId);
        readGrantSetToken(grantSetId)
                .map(rethrowFunction(this::fromToken))
                .ifPresent(rethrowConsumer(grantSet -> {
                    grantSet.findAuthorizationByGrant(grantId)
                            .ifPresent(rethrowConsumer(grantSet::removeAuthorization));

                    if (grantSet.isModified()) {
                        saveGrantSet(grantSet, null);
                    }
                }));
    }

    /**
     * Lists one entry per authorization across all of the owner's grant sets in the realm.
     * Authorizations whose client registration no longer resolves are left out and logged.
     */
    @Override
    public List<GrantWithExpiry> findAllGrants(String realm, String resourceOwnerId)
            throws ServerException, NotFoundException {
        logMessage("Finding all grants in realm {} for resource owner", realm);
        List<GrantSet> grantSets = queryForGrantSetTokens(realm, resourceOwnerId).stream()
                .map(rethrowFunction(this::fromToken))
                .collect(Collectors.toList());

        // Provider settings are looked up once for the realm and shared by every expiry
        // calculation below.
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.getRealmProviderSettings(realm);

        List<GrantWithExpiry> grantsWithExpiry = new ArrayList<>();
        for (GrantSet grantSet : grantSets) {
            // Looked up once per grant set, since every authorization in a set belongs to the same
            // client.
            OpenIdConnectClientRegistration clientRegistration =
                    tokenStoreUtils.getClientRegistration(grantSet.getClientId(), realm);

            for (Authorization authorization : grantSet.getAuthorizations()) {
                Grant grant = authorization.getGrant();
                // A missing client skips every authorization of this set, logging each grant id in
                // turn.
                if (clientRegistration == null) {
                    logMessage("Client {} no longer exists in realm {} for {}", grant.clientId, realm, grant.id);
                    continue;
                }
                long expiryTime = getMaxExpiryTime(authorization, providerSettings);
                grantsWithExpiry.add(new GrantWithExpiry(grant, expiryTime));
            }
        }

        return grantsWithExpiry;
    }

    /**
     * When refresh tokens are issued and a new one is issued on each refresh, the grant can be
     * renewed indefinitely, so it reports NO_EXPIRATION. Otherwise it reports the authorization's
     * own expiry time.
     */
    private long getMaxExpiryTime(Authorization authorization, OAuth2ProviderSettings oAuth2ProviderSettings)
            throws ServerException {
        if (oAuth2ProviderSettings.issueRefreshTokens() && oAuth2ProviderSettings.issueRefreshTokensOnRefreshingToken()) {
            return OAuth2Constants.StoredToken.NO_EXPIRATION.getMillis();
        } else {
            return authorization.getExpiryTime();
        }
    }

    /**
     * We interpret a request for an authorization code / openid session as a request to authorize the user for
     * the given scopes.
     *
     * This authorization is represented as an Authorization within the grant set.
     *
     * An authorization code is then added to this authorization so that the resource owner can later find valid
     * openid sessions by querying for authorization codes.
     */
    @Override
    public AuthorizationCode createAuthorizationCode(GrantSet grantSet, Grant grant, String redirectUri, String nonce,
            OAuth2Request request, String codeChallenge, String codeChallengeMethod)
            throws ServerException, NotFoundException {
        logMessage("Creating authorization code");
        // The grant must already be registered in this set, for example through createGrant, or
        // NotFoundException is thrown before any other work.
        Authorization authorization = grantSet.findAuthorizationByGrant(grant)
                .orElseThrow(() -> new NotFoundException("Unable to locate grant"));

        OpenIdConnectClientRegistration clientRegistration =
                this.tokenStoreUtils.getClientRegistration(grant.clientId, request);
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        String state = (String) request.getParameter("state");
        String claims = (String) request.getParameter("claims");
        // The code is a child id of the set, so its prefix later locates this grant set.
        String code = generateChildTokenId(grantSet);
        String auditId = IdGenerator.DEFAULT.generate();
        // The expiry is computed as an absolute time from the current clock, using the provider
        // settings and the client registration.
        Duration currentTime = Duration.millis(Time.currentTimeMillis());
        Duration expiryTime = tokenStoreUtils.calculateAuthorizationCodeExpiryTime(
                currentTime, providerSettings, clientRegistration);

        String ssoTokenId = tokenStoreUtils.getSsoTokenId(request);
        String realm = tokenStoreUtils.getRealm(request);
        String authModules = tokenStoreUtils.getAuthModulesFromSSOToken(request);
        String acr = tokenStoreUtils.getAuthenticationContextClassReferenceFromRequest(request, providerSettings,
                nonce);

        AuthorizationCode authorizationCode = new AuthorizationCode(code, grant.resourceOwnerId, grant.clientId,
                redirectUri, grant.scope, claims, expiryTime.getMillis(), state, nonce, realm, authModules, acr,
                ssoTokenId, codeChallenge, codeChallengeMethod, grant.id, auditId);
        // Attaches the code to the authorization in memory only; it is persisted when the set is
        // saved.
        authorization.setAuthorizationCode(authorizationCode);
        return authorizationCode;
    }

    @Override
    public void saveNewAuthorizationCode(AuthorizationCode authorizationCode, OAuth2Request request)
            throws ServerException, NotFoundException {
        /* no-op */
    }

    /**
     * We read the authorization code directly from within the grant set.
     */
    @Override
    public AuthorizationCode readAuthorizationCode(GrantSet grantSet, OAuth2Request request, String code)
            throws InvalidGrantException, ServerException, NotFoundException {
        // Searches only the given in-memory set, so the caller must already have loaded the set
        // the code belongs to.
        return grantSet.findAuthorizationCode(code)
                .orElseThrow(() -> new InvalidGrantException("Unable to locate authorization code"));
    }

    /**
     * We allow updates to be persisted to the grant set instance as needed -- there is no need to use this method.
     */
    @Override
    public void saveUpdatedAuthorizationCode(OAuth2Request request, AuthorizationCode authorizationCode)
            throws NotFoundException, ServerException {
        /* no-op */
    }

    /**
     * We create a new access token within the correct authorization instance of the grant set, and return this.
     */
    @Override
    public AccessToken createAccessToken(GrantSet grantSet, Grant grant, String grantType, String accessTokenType,
                                         String nonce, String claims, OAuth2Request request, long authTime,
                                         Set<String> scope, Integer authLevel) throws ServerException, NotFoundException {
        logMessage("Creating access token");
        // As with codes, the grant must already be in the set, otherwise NotFoundException is
        // thrown.
        Authorization authorization = grantSet.findAuthorizationByGrant(grant)
                .orElseThrow(() -> new NotFoundException("Unable to locate grant"));
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        OpenIdConnectClientRegistration clientRegistration =
                tokenStoreUtils.getClientRegistration(grant.clientId, request);
        String id = generateChildTokenId(grantSet);
        String auditId = IdGenerator.DEFAULT.generate();
        String realm = tokenStoreUtils.getRealm(request);

        Duration currentTime = Duration.millis(Time.currentTimeMillis());
        Duration expiryTime = tokenStoreUtils.calculateAccessTokenExpiryTime(
                currentTime, providerSettings, clientRegistration);

        // Any confirmation key found on the request is carried into the token alongside the other
        // fields.
        JsonValue confirmationJwk = utils.getConfirmationKey(request);
        AccessToken accessToken = new StatefulAccessToken(
                /* id */               id,
                /* scope */            scope,
                /* expiryTime */       expiryTime.getMillis(),
                /* tokenType */        "access_token",
                /* grant */            grant,
                /* grantType */        grantType,
                /* nonce */            nonce,
                /* realm */            realm,
                /* claims */           claims,
                /* auditId */          auditId,
                /* authTime */         authTime,
                /* authLevel */        authLevel,
                /* confirmationJwk */  confirmationJwk);

        // Returns the token as given back by addAccessToken, which is the object held inside the
        // set.
        return authorization.addAccessToken(accessToken);
    }

    @Override
    public void saveNewAccessToken(AccessToken accessToken, OAuth2Request request) throws ServerException,
            NotFoundException {
        /* no-op */
    }

    @Override
    public AccessToken readAccessToken(GrantSet grantSet, OAuth2Request request, String tokenId,
            CacheStrategy cacheStrategy) throws ServerException, InvalidGrantException, NotFoundException {
        // Looks only inside the supplied set; the cache strategy argument is ignored.
        return grantSet.findAccessToken(tokenId)
                .orElseThrow(() -> new InvalidGrantException("Unable to locate access token"));
    }

    @Override
    public void saveUpdatedAccessToken(OAuth2Request request, AccessToken accessToken) throws NotFoundException,
            ServerException {
        /* no-op */
    }

    /**
     * Locates the set through the token id's prefix. A missing set or token leaves nothing to do,
     * and a save happens only if the removal changed the set.
     */
    @Override
    public void deleteAccessToken(OAuth2Request request, String tokenId)
            throws ServerException {
        readGrantSet(tokenId)
                .ifPresent(rethrowConsumer(grantSet -> {
                    grantSet.removeAccessToken(tokenId);

                    if (grantSet.isModified()) {
                        saveGrantSet(grantSet, request);
                    }
                }));
    }

    @Override
    public RefreshToken createRefreshToken(GrantSet grantSet, Grant grant, String grantType, String redirectUri,
            OAuth2Request request, String validatedClaims, long authTime, Integer authLevel)
                throws ServerException, NotFoundException {
        logMessage("Creating refresh token");
        // Requires the grant to be in the set before building the refresh token.
        Authorization authorization = grantSet.findAuthorizationByGrant(grant)
                .orElseThrow(() -> new NotFoundException("Unable to locate grant"));
        String realm = tokenStoreUtils.getRealm(request);
        OpenIdConnectClientRegistration clientRegistration =
                this.tokenStoreUtils.getClientRegistration(grant.clientId, request);
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        String id = generateChildTokenId(grantSet);
        String auditId = IdGenerator.DEFAULT.generate();
        Duration currentTime = Duration.millis(Time.currentTimeMillis());
        Duration expiryTime = tokenStoreUtils.calculateRefreshTokenExpiryTime(
                currentTime, providerSettings, clientRegistration);
        // Authentication modules and the authentication context class reference are taken from the
        // cached token on the request, unlike authorization codes, which read them from the SSO
        // token.
        String authModules = tokenStoreUtils.getAuthModulesFromCachedToken(request);
        String acr = tokenStoreUtils.getAuthenticationContextClassReferenceFromCachedToken(request);
        // Only set on the token below when the lookup returns a non-blank value; the same rule
        // applies to validatedClaims.
        String ops = openIdConnectTokenStore.getOpsFromSessionIfRequestIncludesOpenIdScope(grant, request);

        StatefulRefreshToken refreshToken = new StatefulRefreshToken(
                /* id */            id,
                /* redirectUri */   redirectUri,
                /* scopes */        grant.scope,
                /* expiresIn */     expiryTime.getMillis(),
                /* tokenType */     "Bearer",
                /* tokenName */     "refresh_token",
                /* grant */         grant,
                /* grantType */     grantType,
                /* realm */         realm,
                /* authModules */   authModules,
                /* acr */           acr,
                /* auditTrackingId */ auditId,
                /* authTime */      authTime,
                /* authLevel */     authLevel);

        if (!StringUtils.isBlank(ops)) {
            refreshToken.setOps(ops);
        }

        if (!StringUtils.isBlank(validatedClaims)) {
            refreshToken.setClaims(validatedClaims);
        }

        // The refresh token is attached to the authorization in memory and stored on the next
        // saveGrantSet.
        authorization.setRefreshToken(refreshToken);
        return refreshToken;
    }

    @Override
    public void saveNewRefreshToken(GrantSet grantSet, RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException {
        /* no-op */
    }

    @Override
    public RefreshToken readRefreshToken(GrantSet grantSet, OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        return grantSet.findRefreshToken(tokenId)
                .orElseThrow(() -> new InvalidGrantException("Unable to locate refresh token"));
    }

    /**
     * Deletion of a refresh token makes no change to the stored grant set.
     */
    @Override
    public void deleteRefreshToken(OAuth2Request request, String tokenId) throws ServerException, NotFoundException {
        /* no-op */
    }

    /**
     * Fails with ServerException when the grant set record or a matching token is missing; a
     * malformed id is rejected during parsing.
     */
    @Override
    public JsonValue read(OAuth2Request request, String tokenId) throws ServerException {
        Optional<JsonValue> token = readGrantSet(tokenId)
                .flatMap(grantSet -> readTokenFromGrantSet(grantSet, tokenId));
        return token.orElseThrow(() -> new ServerException("Could not read token in CTS"));
    }

    /**
     * Access tokens take priority: the refresh token is used only when no access token has this
     * id. map(Optional::of) wraps the result so orElse can fall back to the refresh token lookup,
     * which is evaluated even when an access token is found.
     */
    private Optional<JsonValue> readTokenFromGrantSet(GrantSet grantSet, String tokenId) {
        return readAccessTokenFromGrantSet(grantSet, tokenId)
                .map(Optional::of)
                .orElse(readRefreshTokenFromGrantSet(grantSet, tokenId));
    }

    private Optional<JsonValue> readAccessTokenFromGrantSet(GrantSet grantSet, String tokenId) {
        return grantSet.findAccessToken(tokenId).map(org.braledex.oauth2.core.Token::toJsonValue);
    }

    private Optional<JsonValue> readRefreshTokenFromGrantSet(GrantSet grantSet, String tokenId) {
        return grantSet.findRefreshToken(tokenId).map(org.braledex.oauth2.core.Token::toJsonValue);
    }

    private Token toToken(GrantSet grantSet) throws ServerException {
        try {
            return tokenAdapter.toToken(grantSet);
        } catch (IllegalStateException e) {
            throw new ServerException("GrantSet data is in an invalid state.", e);
        }
    }

    private GrantSet fromToken(Token token) throws ServerException {
        try {
            return tokenAdapter.fromToken(token);
        } catch (IllegalStateException e) {
            throw new ServerException("GrantSet data is in an invalid state.", e);
        }
    }

    /**
     * Generates a random unique part so each child token id is distinct within its set.
     */
    private String generateChildTokenId(GrantSet grantSet) {
        return generateChildTokenId(grantSet, SecureTokenIdGenerator.generateTokenId());
    }

    private String generateChildTokenId(GrantSet grantSet, String uniqueId) {
        return grantSet.getGrantSetId() + GRANT_SET_TOKEN_ID_SEPARATOR + uniqueId;
    }

    /**
     * Prefixes every message with the class's simple name; params fill the "{}" placeholders in
     * message.
     */
    private void logMessage(String message, Object... params) {
        logger.message(getClass().getSimpleName() + "::" + message, params);
    }

    private void logError(String message, Object... params) {
        // Checked first so the prefixed message string is built only when error logging is
        // enabled.
        if (logger.errorEnabled()) {
            logger.error(getClass().getSimpleName() + "::" + message, params);
        }
    }
}
