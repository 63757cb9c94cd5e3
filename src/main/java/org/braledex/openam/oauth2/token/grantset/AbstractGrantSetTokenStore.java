/*
 * Keeps each OAuth2 grant, authorization code, access token and refresh token as a child of one
 * grant set record per client, resource owner and realm, stored as a single CTS token. Within one
 * request the grant set is cached in the request context under GRANT_SET. The create methods
 * change that in-memory copy and queue monitor callbacks, and saveGrantSet writes everything in
 * one CTS create or ETag-checked update. It then puts the stored copy back in the context. Child
 * IDs take the form grantSetId + "." + uniqueId, so the owning grant set can be found from any
 * child ID. Subclasses decide how a token ID maps to a grant set, how grants are revoked, and how
 * access and refresh tokens are built.
 */
package org.braledex.openam.oauth2.token.grantset;

import static org.braledex.am.cts.api.CTSOptions.ETAG_ASSERT_OPTION;
import static org.braledex.am.cts.api.CTSOptions.ETAG_READ_OPTION;
import static org.braledex.am.cts.api.ETag.assertEtag;
import static org.braledex.am.cts.api.ETag.emptyAssertion;
import static org.braledex.oauth2.core.OAuth2Request.ContextKey.CLIENT_ID;
import static org.braledex.oauth2.core.OAuth2Request.ContextKey.GRANT_SET;
import static org.braledex.oauth2.core.OAuth2Request.ContextKey.NEW_GRANT_SET;
import static org.braledex.oauth2.core.OAuth2Request.ContextKey.RESOURCE_OWNER;
import static org.braledex.openam.oauth2.token.TokenStore.CacheStrategy.REQUEST;
import static org.braledex.openam.utils.Time.currentTimeMillis;
import static org.braledex.util.LambdaExceptionUtils.rethrowConsumer;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;
import static org.braledex.util.Options.defaultOptions;
import static org.braledex.util.query.QueryFilter.and;
import static org.braledex.util.query.QueryFilter.equalTo;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.api.CTSOptions;
import org.braledex.am.cts.api.filter.TokenFilter;
import org.braledex.am.cts.api.filter.TokenFilterBuilder;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.OAuth2Request.ContextKey;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2Monitor;
import org.braledex.openam.oauth2.OAuth2NotificationPublisher;
import org.braledex.openam.oauth2.OAuth2Utils;
import org.braledex.openam.oauth2.token.MayActScriptHandler;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openam.oauth2.token.SecureTokenIdGenerator;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenStoreUtils;
import org.braledex.openam.oauth2.token.stateless.StatelessToken;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.services.context.Context;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.generator.IdGenerator;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base store that handles loading, caching and saving grant sets. Most of the save* callbacks are
 * empty because the single saveGrantSet write persists all child changes together.
 */
public abstract class AbstractGrantSetTokenStore implements TokenStore {

    /**
     * Joins a grant set ID to a child's unique part. For example, grant set "gs1" and unique part
     * "abc" give "gs1.abc". It is quoted before splitting because "." is a regex metacharacter.
     */
    public static final String GRANT_SET_TOKEN_ID_SEPARATOR = ".";

    /**
     * The logger is bound to this abstract class, but logMessage and logError prefix each message
     * with the runtime subclass name, so output still shows which store logged it.
     */
    private final Logger logger = LoggerFactory.getLogger(AbstractGrantSetTokenStore.class);
    private final OAuth2Utils utils;
    protected final TokenStoreUtils tokenStoreUtils;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    /**
     * Resolved with get() on every CTS call rather than once at construction.
     */
    private final Provider<CTSPersistentStore> cts;
    /**
     * Converts between GrantSet and its CTS Token form in both directions: toToken before each
     * write, fromToken after each read, query or write.
     */
    protected final GrantSetTokenAdapter tokenAdapter;
    protected final OAuth2Monitor monitor;
    private final OpenIdConnectTokenStore openIdConnectTokenStore;
    private final MayActScriptHandler mayActScriptHandler;
    protected final OAuth2NotificationPublisher notificationPublisher;

    /**
     * Package-private, so concrete stores must live in this package.
     */
    AbstractGrantSetTokenStore(OAuth2Monitor monitor, OAuth2Utils utils, TokenStoreUtils tokenStoreUtils,
            OAuth2ProviderSettingsFactory providerSettingsFactory, Provider<CTSPersistentStore> cts,
            GrantSetTokenAdapter tokenAdapter, OpenIdConnectTokenStore openIdConnectTokenStore,
            OAuth2NotificationPublisher notificationPublisher, MayActScriptHandler mayActScriptHandler) {
        this.monitor = monitor;
        this.utils = utils;
        this.tokenStoreUtils = tokenStoreUtils;
        this.providerSettingsFactory = providerSettingsFactory;
        this.cts = cts;
        this.tokenAdapter = tokenAdapter;
        this.openIdConnectTokenStore = openIdConnectTokenStore;
        this.notificationPublisher = notificationPublisher;
        this.mayActScriptHandler = mayActScriptHandler;
    }

    /**
     * With the REQUEST strategy, any grant set already cached in the request is returned without
     * checking it against tokenId. Otherwise the set is read from the CTS through the subclass's
     * token-to-grant-set mapping. The result always replaces the cached value.
     */
    protected GrantSet getGrantSetByTokenId(OAuth2Request request, String tokenId, CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {

        Reject.ifNull(request);

        if (REQUEST.equals(cacheStrategy)) {
            Optional<GrantSet> cachedGrantSet = request.getContextFor(GRANT_SET, GrantSet.class);
            if (cachedGrantSet.isPresent()) {
                return cachedGrantSet.get();
            }
        }

        GrantSet grantSet = readGrantSetByTokenId(request, tokenId);
        request.setContextFor(GRANT_SET, grantSet);
        return grantSet;
    }

    /**
     * Unlike the token-ID lookup, this always consults the request cache first. On a miss, it
     * takes the grant set ID from the prefix of authGrantId.
     */
    protected GrantSet getGrantSetByGrantId(OAuth2Request request, String authGrantId)
            throws ServerException, InvalidGrantException, NotFoundException {

        Reject.ifNull(request);

        Optional<GrantSet> cachedGrantSet = request.getContextFor(GRANT_SET, GrantSet.class);
        if (cachedGrantSet.isPresent()) {
            return cachedGrantSet.get();
        }

        GrantSet grantSet = readGrantSetByGrantId(authGrantId);
        request.setContextFor(GRANT_SET, grantSet);
        return grantSet;
    }

    /**
     * Uses the REQUEST strategy, so the create and save helpers that call this share one grant set
     * per request.
     */
    protected GrantSet getGrantSet(OAuth2Request request)
            throws NotFoundException, ServerException {
        return getGrantSet(request, REQUEST);
    }

    /**
     * On a cache miss, the grant set is located by client, resource owner and realm, or a new one
     * is built. Either way the result is cached, so later calls in the same request change the
     * same instance.
     */
    private GrantSet getGrantSet(OAuth2Request request, CacheStrategy cacheStrategy)
            throws NotFoundException, ServerException {

        Reject.ifNull(request);

        if (REQUEST.equals(cacheStrategy)) {
            Optional<GrantSet> cachedGrantSet = request.getContextFor(GRANT_SET, GrantSet.class);
            if (cachedGrantSet.isPresent()) {
                return cachedGrantSet.get();
            }
        }

        // CLIENT_ID, RESOURCE_OWNER and NEW_GRANT_SET must already be in the request context. If
        // any is missing, fetchFromContext throws IllegalStateException instead of querying with
        // incomplete data.
        String clientId = fetchFromContext(request, CLIENT_ID, String.class, "ClientID");

        String resourceOwner = fetchFromContext(request, RESOURCE_OWNER, String.class, "ResourceOwner");

        // Boxed here and unboxed into readOrCreateGrantSet's boolean parameter.
        Boolean newGrantSet = fetchFromContext(request, NEW_GRANT_SET, Boolean.class, "NewGrantSet");

        GrantSet grantSet = readOrCreateGrantSet(clientId, resourceOwner, request, newGrantSet);
        request.setContextFor(GRANT_SET, grantSet);
        return grantSet;
    }

    /**
     * The label only names the missing value in the error, for example "Missing ClientID from
     * request".
     */
    private static <T> T fetchFromContext(OAuth2Request request, ContextKey key, Class<T> type, String label) {
        return request.getContextFor(key, type).orElseThrow(() -> new IllegalStateException("Missing " + label + " from request"));
    }

    /**
     * Does nothing if the request never loaded a grant set. Otherwise the cached instance is
     * replaced by the one returned from the write, so later work in the request uses the stored
     * read state and ETag. rethrowConsumer lets the checked ServerException escape the lambda.
     */
    @Override
    public void saveGrantSet(OAuth2Request request) throws ServerException, NotFoundException {
        request.getContextFor(GRANT_SET, GrantSet.class)
                .ifPresent(rethrowConsumer(grantSet -> request.setContextFor(GRANT_SET, saveGrantSet(grantSet))));
    }

    /**
     * An unmodified grant set is not written. Its success callbacks still run and the same
     * instance is returned.
     */
    GrantSet saveGrantSet(GrantSet grantSet) throws ServerException {
        Reject.ifNull(grantSet);
        Token token;

        if (!grantSet.isModified()) {
            grantSet.getLifeCycleHooks().saveSucceeded();
            logMessage("Skipping saveGrantSet as there are no changes to save");
            return grantSet;
        }
        // Expired children are purged before conversion, so they are left out of the stored token.
        grantSet.purgeExpiredTokens();

        try {
            logMessage("Saving grant set model");
            Token updatedState = tokenAdapter.toToken(grantSet);

            // A new set is created in the CTS, while an existing one is updated against the token
            // it was read from.
            if (grantSet.isNew()) {
                token = cts.get().create(updatedState, CTSOptions.singleOption(ETAG_READ_OPTION, emptyAssertion()));
            } else {
                // If the set carries an ETag from its earlier read, the update asserts it, which
                // makes the write depend on the stored version still matching. Without an ETag,
                // default options are used and no such condition applies.
                Options options = grantSet.getETag()
                        .map(etagString -> defaultOptions()
                                .set(ETAG_ASSERT_OPTION, assertEtag(etagString))
                                .set(ETAG_READ_OPTION, emptyAssertion()))
                        .orElse(defaultOptions());
                // An update needs the token exactly as it was read. A grant set without one causes
                // an IllegalStateException.
                Token readState = grantSet.getReadState().orElseThrow(() ->
                        new IllegalStateException("GrantSet should only need to be saved once per HTTP request"));
                token = cts.get().update(readState, updatedState, options);
            }
        } catch (CoreTokenException e) {
            // On a CTS failure, only the failure callbacks run, and the caller gets a
            // ServerException. The success callbacks queued by the create methods never fire.
            grantSet.getLifeCycleHooks().saveFailed();
            logError("Failed to save grant set {}", grantSet.getGrantSetId(), e);
            throw new ServerException("Failed to save grant set", e);
        }

        // The written token becomes a fresh GrantSet with its own hooks. Callbacks such as
        // monitor::accessTokenIssued are copied over first so they fire on the returned instance.
        GrantSet updatedGrantSet = tokenAdapter.fromToken(token);
        copyLifeCycleHooks(grantSet, updatedGrantSet);
        updatedGrantSet.getLifeCycleHooks().saveSucceeded();
        return updatedGrantSet;
    }

    /**
     * Appends both callback lists from the old instance onto the new one's hooks. Callbacks the
     * new instance already has are kept.
     */
    private void copyLifeCycleHooks(GrantSet grantSet, GrantSet updatedGrantSet) {
        grantSet.getLifeCycleHooks().getSaveSuccessCallbacks().forEach(updatedGrantSet.getLifeCycleHooks()::addSaveSuccessCallback);
        grantSet.getLifeCycleHooks().getSaveFailureCallbacks().forEach(updatedGrantSet.getLifeCycleHooks()::addSaveFailureCallback);
    }

    /**
     * If requireNew is set, the store lookup is skipped and a new set is always built. Because
     * Optional.orElse evaluates its argument eagerly, a GrantSet with a fresh ID is built even
     * when an existing one is found, and then discarded.
     */
    private GrantSet readOrCreateGrantSet(String clientId, String resourceOwnerId, OAuth2Request request, boolean requireNew)
            throws NotFoundException, ServerException {
        logMessage("Creating grant set model");
        Realm realm = request.getRealm();
        try {
            Optional<GrantSet> existingGrantSet = requireNew ? Optional.empty() : queryForGrantSet(clientId, resourceOwnerId, realm);

            return existingGrantSet.orElse(
                    new GrantSet(
                            SecureTokenIdGenerator.generateTokenId(),
                            clientId,
                            resourceOwnerId,
                            realm.asPath()));
        } catch (ServerException e) {
            // Rewraps store failures with the client and resource owner so the log shows which
            // grant set lookup failed.
            String message = MessageFormat.format("Failed to read GrantSet from store:\n"
                    + "Client ID: {0}\nResource Owner: {1}", clientId, resourceOwnerId);
            throw new ServerException(message, e);
        }
    }

    /**
     * An IllegalArgumentException raised while resolving the token ID is reported as
     * InvalidGrantException, as is a grant set that no longer exists.
     */
    private GrantSet readGrantSetByTokenId(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        try {
            String grantSetTokenReference = getGrantSetIdForToken(request, tokenId);
            return readGrantSetToken(grantSetTokenReference)
                    .map(rethrowFunction(tokenAdapter::fromToken))
                    .orElseThrow(() -> new InvalidGrantException("Failed to read GrantSet for Token"));
        } catch (IllegalArgumentException e){
            logMessage("Invalid Token ID", e);
            throw new InvalidGrantException("Invalid Token ID", e);
        }
    }

    /**
     * Here a malformed grant ID is not caught. Whatever parseGrantSetIdFromTokenReference throws
     * reaches the caller, while a missing record becomes InvalidGrantException.
     */
    private GrantSet readGrantSetByGrantId(String authGrantId)
            throws ServerException, InvalidGrantException, NotFoundException {
        String grantSetTokenReference = parseGrantSetIdFromTokenReference(authGrantId);
        return readGrantSetToken(grantSetTokenReference)
                .map(rethrowFunction(tokenAdapter::fromToken))
                .orElseThrow(() -> new InvalidGrantException("Failed to read GrantSet for GrantID " + authGrantId));
    }

    /**
     * Subclasses map a child token ID to its grant set ID. The request is available for lookups
     * that need it.
     */
    protected abstract String getGrantSetIdForToken(OAuth2Request request, String tokenId)
            throws NotFoundException, ServerException;

    /**
     * Requires exactly two parts. "gs1.abc" gives "gs1", while "abc" (one part) and "gs1.a.b"
     * (three parts) are rejected. "gs1." is rejected too, because String.split drops trailing
     * empty strings and leaves one part.
     */
    protected String parseGrantSetIdFromTokenReference(String tokenId) {
        String[] ids = tokenId.split(Pattern.quote(GRANT_SET_TOKEN_ID_SEPARATOR));
        Reject.ifFalse(ids.length == 2, "Expected token reference to be prefixed by grant set ID");
        return ids[0];
    }

    private Optional<GrantSet> queryForGrantSet(String clientId, String resourceOwnerId, Realm realm) throws ServerException {
        // Each token found is converted into a GrantSet. rethrowFunction lets the adapter's
        // checked exception pass through the Optional.
        return queryForGrantSetToken(realm, clientId, resourceOwnerId).map(rethrowFunction(tokenAdapter::fromToken));
    }

    /**
     * The query is limited to one match and used only to get its token ID. The token is then read
     * again with ETAG_READ_OPTION, the same option every read path here uses. If several sets
     * match, only the first returned is used. A null read gives an empty result, which leads to a
     * new set being built.
     */
    private Optional<Token> queryForGrantSetToken(Realm realm, String clientId, String resourceOwnerId) throws ServerException {

        final Collection<Token> existingGrantSetTokens;

        try {
            TokenFilter tokenFilter = new TokenFilterBuilder().withQuery(and(
                            equalTo(CoreTokenField.TOKEN_TYPE, TokenType.OAUTH2_GRANT_SET),
                            equalTo(GrantSetTokenField.RESOURCE_OWNER.getField(), resourceOwnerId),
                            equalTo(GrantSetTokenField.CLIENT_ID.getField(), clientId),
                            equalTo(GrantSetTokenField.REALM.getField(), realm.asPath())))
                    .withSizeLimit(1)
                    .build();

            existingGrantSetTokens = cts.get().query(tokenFilter);

            if (existingGrantSetTokens.isEmpty()) {
                return Optional.empty();
            }

            String tokenId = existingGrantSetTokens.iterator().next().getTokenId();

            return Optional.ofNullable(cts.get().read(tokenId, CTSOptions.singleOption(ETAG_READ_OPTION, emptyAssertion())));
        } catch (CoreTokenException e) {
            logError("Unable to query CTS for existing grant set: {}", e);
            throw new ServerException("Unable to query CTS for existing grant set: " + e.getMessage(), e);
        }
    }

    /**
     * No client filter and no size limit, so every grant set for the resource owner in the realm
     * is returned, across all clients.
     */
    private Collection<Token> queryForGrantSetTokens(Realm realm, String resourceOwnerId) throws ServerException {
        try {
            return cts.get().query(new TokenFilterBuilder().withQuery(and(
                    equalTo(CoreTokenField.TOKEN_TYPE, TokenType.OAUTH2_GRANT_SET),
                    equalTo(GrantSetTokenField.RESOURCE_OWNER.getField(), resourceOwnerId),
                    equalTo(GrantSetTokenField.REALM.getField(), realm.asPath())))
                    .build());

        } catch (CoreTokenException e) {
            logError("Unable to query CTS for existing grant set: {}", e);
            throw new ServerException("Unable to query CTS for existing grant set: " + e.getMessage(), e);
        }
    }

    /**
     * A null result from the CTS read becomes an empty Optional, which the callers turn into
     * InvalidGrantException.
     */
    protected Optional<Token> readGrantSetToken(String grantSetId) throws ServerException {
        try {
            return Optional.ofNullable(cts.get().read(grantSetId,
                    CTSOptions.singleOption(ETAG_READ_OPTION, emptyAssertion())));
        } catch (CoreTokenException e) {
            logError("Unable to read grant set from CTS: {}", e);
            throw new ServerException("Unable to read grant set from CTS: " + e.getMessage(), e);
        }
    }

    /**
     * The caller picks the cache strategy. The grant ID is a new child ID of the resolved set, and
     * the realm is stored as the string from tokenStoreUtils. The grant exists only in memory
     * until saveGrantSet runs.
     */
    @Override
    public Grant createGrant(String clientId, String resourceOwnerId, Set<String> scope, OAuth2Request request,
            CacheStrategy cacheStrategy) throws NotFoundException, ServerException {
        logMessage("Creating grant");
        GrantSet grantSet = getGrantSet(request, cacheStrategy);
        String authGrantId = generateChildTokenId(grantSet);
        String realm = tokenStoreUtils.getRealm(request);
        Grant grant = new Grant(authGrantId, clientId, resourceOwnerId, realm, scope, true);
        grantSet.createAuthorization(grant);
        return grant;
    }

    /**
     * The caller supplies the unique part. For grantId "g7" in set "gs1", the grant is stored as
     * "gs1.g7".
     */
    @Override
    public Grant createGrant(String clientId, String resourceOwnerId, OAuth2Request request, String grantId)
            throws NotFoundException, ServerException {
        logMessage("Creating grant");
        GrantSet grantSet = getGrantSet(request);
        return createGrant(grantSet, request, generateChildTokenId(grantSet, grantId), request.getRealm(),
                clientId, resourceOwnerId);
    }

    /**
     * Uses the four-argument Grant constructor with the realm path and no scope, unlike the other
     * createGrant overload.
     */
    private Grant createGrant(GrantSet grantSet, OAuth2Request request, String authGrantId, Realm realm,
            String clientId, String resourceOwner) {
        Grant grant = new Grant(authGrantId, clientId, resourceOwner, realm.asPath());
        grantSet.createAuthorization(grant);
        return grant;
    }

    /**
     * Empty because the grant was already added to the grant set, and saveGrantSet writes it.
     */
    @Override
    public void saveNewGrant(Grant grant, OAuth2Request request) throws ServerException, NotFoundException {
    }

    @Override
    public void saveUpdatedGrant(OAuth2Request request, Grant grant) throws ServerException, NotFoundException {
    }

    /**
     * Passes a null token ID. The overload it calls does not use the token ID.
     */
    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId) throws ServerException, NotFoundException {
        revokeGrant(request, realm, grantId, null);
    }

    /**
     * Only the provider settings are taken from the request, and the grant ID goes to the
     * subclass's revocation.
     */
    @Override
    public void revokeGrant(OAuth2Request request, Realm realm, String grantId, String tokenId)
            throws ServerException, NotFoundException {
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        revokeGrant(grantId, providerSettings);
    }

    @Override
    public void revokeGrant(Context context, Realm realm, String grantId) throws ServerException, NotFoundException {
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(context);
        revokeGrant(grantId, providerSettings);
    }

    /**
     * Subclasses carry out the revocation using the given provider settings.
     */
    protected abstract void revokeGrant(String grantId, OAuth2ProviderSettings providerSettings)
            throws ServerException;

    /**
     * Gathers grants from every grant set the owner has in the realm, each paired with a computed
     * expiry. Provider settings are looked up once for the realm. Authorizations whose client
     * registration is gone are logged and left out of the result.
     */
    @Override
    public List<GrantWithExpiry> findAllGrants(Realm realm, String resourceOwnerId) throws ServerException, NotFoundException {
        logMessage("Finding all grants in realm {} for resource owner", realm);
        Collection<GrantSet> grantSets = queryForGrantSetTokens(realm, resourceOwnerId)
                .stream()
                .map(rethrowFunction(tokenAdapter::fromToken)).collect(Collectors.toList());
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.getRealmProviderSettings(realm);
        List<GrantWithExpiry> grantsWithExpiry = new ArrayList<>();
        for (GrantSet grantSet : grantSets) {
            OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils.getClientRegistration(grantSet.getClientId(), realm);
            for (Authorization authorization : grantSet.getAuthorizations()) {
                Grant grant = authorization.getGrant();
                if (clientRegistration == null) {
                    logMessage("Client {} no longer exists in realm {} for {}", grant.clientId, realm, grant.id);
                    continue;
                }
                long expiryTime = getMaxExpiryTime(authorization, providerSettings, clientRegistration);
                grantsWithExpiry.add(new GrantWithExpiry(grant, expiryTime));
            }
        }
        return grantsWithExpiry;
    }

    /**
     * Returns -1 when refresh tokens are reissued on refresh, and otherwise the later of the
     * authorization's expiry and the refresh token's expiry plus one access token lifetime. For
     * example, an authorization expiry of 1000, a refresh expiry of 5000 and a lifetime of 3600000
     * ms give max(1000, 3605000) = 3605000.
     */
    private long getMaxExpiryTime(Authorization authorization, OAuth2ProviderSettings oAuth2ProviderSettings,
                                  OpenIdConnectClientRegistration clientRegistration) throws ServerException {

        if (oAuth2ProviderSettings.issueRefreshTokens() && oAuth2ProviderSettings.issueRefreshTokensOnRefreshingToken()) {
            // refresh tokens are reissued on every refresh, so there is no fixed expiry
            return -1;
        }

        long expiryTime = authorization.getExpiryTime();

        // An expiry of -1, or an authorization with no refresh token, is returned as is, with no
        // access token lifetime added.
        if (expiryTime == -1 || !authorization.getRefreshToken().isPresent()) {
            return expiryTime;
        }

        long refreshTokenPlusAccessTokenExpiryTime = authorization.getRefreshToken().get().getExpiryTime()
                + tokenStoreUtils.getAccessTokenLifetime(oAuth2ProviderSettings, clientRegistration).getMillis();
        return Math.max(expiryTime, refreshTokenPlusAccessTokenExpiryTime);
    }

    /**
     * The grant must already have an authorization in the cached grant set, or NotFoundException
     * is thrown. The code's ID is a new child ID, and its expiry is an absolute time in
     * milliseconds computed from now.
     */
    @Override
    public AuthorizationCode createAuthorizationCode(Grant grant, String redirectUri, String nonce, OAuth2Request request,
            String codeChallenge, String codeChallengeMethod) throws ServerException, NotFoundException {

        logMessage("Creating authorization code");
        GrantSet grantSet = getGrantSet(request);

        Authorization authorization = grantSet.findAuthorizationByGrant(grant).orElseThrow(() -> new NotFoundException("Unable to locate grant"));

        OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils.getClientRegistration(grant.clientId, request);
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);

        // State and claims are taken straight from the request parameters and stored on the code.
        String state = request.getParameter("state");
        String claims = request.getParameter("claims");

        String code = generateChildTokenId(grantSet);
        String auditId = IdGenerator.DEFAULT.generate();
        Duration currentTime = Duration.millis(currentTimeMillis());
        Duration expiryTime = tokenStoreUtils.calculateAuthorizationCodeExpiryTime(currentTime, providerSettings, clientRegistration);
        String ssoTokenId = tokenStoreUtils.getSsoTokenId(request);
        String realm = tokenStoreUtils.getRealm(request);
        String authModules = tokenStoreUtils.getAuthModulesFromSSOToken(request);
        String acr = tokenStoreUtils.getAuthenticationContextClassReferenceFromRequest(request, providerSettings, nonce);

        AuthorizationCode authorizationCode = new AuthorizationCode(code, grant.resourceOwnerId, grant.clientId,
                redirectUri, grant.scope, claims, expiryTime.getMillis(), state, nonce, realm, authModules, acr,
                ssoTokenId, codeChallenge, codeChallengeMethod, grant.id, auditId);

        authorization.setAuthorizationCode(authorizationCode);
        // The monitor counts the code only after saveGrantSet succeeds. The callback is dropped if
        // the save fails.
        grantSet.getLifeCycleHooks().addSaveSuccessCallback(monitor::authorizationCodeIssued);

        return authorizationCode;
    }

    /**
     * Empty because createAuthorizationCode already attached the code to its authorization.
     */
    @Override
    public void saveNewAuthorizationCode(AuthorizationCode authorizationCode, OAuth2Request request)
            throws ServerException, NotFoundException {
    }

    /**
     * Uses the request cache. A code that is not in the resolved grant set is reported as
     * InvalidGrantException.
     */
    @Override
    public AuthorizationCode readAuthorizationCode(OAuth2Request request, String code) throws InvalidGrantException,
            ServerException, NotFoundException {
        GrantSet grantSet = getGrantSetByTokenId(request, code, REQUEST);
        return grantSet.findAuthorizationCode(code).orElseThrow(InvalidGrantException::new);
    }

    /**
     * Only marks the cached grant set as modified, so the next saveGrantSet writes it instead of
     * skipping. The authorizationCode argument itself is not used here.
     */
    @Override
    public void saveUpdatedAuthorizationCode(OAuth2Request request, AuthorizationCode authorizationCode)
            throws NotFoundException, ServerException {
        GrantSet grantSet = getGrantSet(request);
        grantSet.setModified(true);
    }

    /**
     * Unlike the code and refresh token paths, a missing authorization for the grant is created
     * here rather than treated as an error. The success callback is queued before the subclass
     * builds the token.
     */
    @Override
    public AccessToken createAccessToken(Grant grant, String grantType, String accessTokenType, String nonce,
            String claims, OAuth2Request request, long authTime, Set<String> scope, Integer authLevel)
            throws ServerException, NotFoundException {

        logMessage("Creating access token");
        GrantSet grantSet = getGrantSet(request);

        Authorization authorization = grantSet.findAuthorizationByGrant(grant).orElseGet(() -> grantSet.createAuthorization(grant));

        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils.getClientRegistration(grant.clientId, request);
        String id = generateChildTokenId(grantSet);
        String auditId = IdGenerator.DEFAULT.generate();
        Realm realm = request.getRealm();
        Duration currentTime = Duration.millis(currentTimeMillis());
        Duration expiryTime = tokenStoreUtils.calculateAccessTokenExpiryTime(currentTime, providerSettings, clientRegistration);
        JsonValue confirmationJwk = utils.getConfirmationKey(request);

        grantSet.getLifeCycleHooks().addSaveSuccessCallback(monitor::accessTokenIssued);

        AccessToken accessToken = createAccessToken0(authorization, grant, grantType, nonce, claims, request, authTime,
                scope, authLevel, providerSettings, id, auditId, realm, currentTime, expiryTime, confirmationJwk);

        // The may-act script runs on the finished token under a fixed script name, with the grant
        // type, realm path, resource owner and scope as inputs.
        mayActScriptHandler.executeMayActScript(accessToken, "oauth2-provider-access-token-may-act-script", request,
                grantType, realm.asPath(), accessToken.getResourceOwnerId(), accessToken.getScope());

        return accessToken;
    }

    /**
     * Subclasses build and attach the token from the values already computed here, including the
     * child ID, audit ID and expiry.
     */
    protected abstract AccessToken createAccessToken0(Authorization authorization, Grant grant, String grantType,
            String nonce, String claims, OAuth2Request request, long authTime, Set<String> scope, Integer authLevel,
            OAuth2ProviderSettings providerSettings, String id, String auditId, Realm realm, Duration currentTime,
            Duration expiryTime, JsonValue confirmationJwk) throws NotFoundException, ServerException;

    /**
     * Empty because access token changes travel with the grant set write.
     */
    @Override
    public void saveNewAccessToken(AccessToken accessToken, OAuth2Request request) {
    }

    @Override
    public void saveUpdatedAccessToken(OAuth2Request request, AccessToken accessToken)
            throws NotFoundException, ServerException {
    }

    /**
     * The grant must already have an authorization. Authentication details come from the cached
     * token, and ops and sid are taken from the session only when the request includes the openid
     * scope.
     */
    @Override
    public RefreshToken createRefreshToken(Grant grant, String grantType, OAuth2Request request,
            String validatedClaims, long authTime, Integer authLevel) throws ServerException, NotFoundException {

        logMessage("Creating refresh token");
        GrantSet grantSet = getGrantSet(request);
        Authorization authorization = grantSet.findAuthorizationByGrant(grant).orElseThrow(() -> new NotFoundException("Unable to locate grant"));

        Realm realm = request.getRealm();
        OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils.getClientRegistration(grant.clientId, request);
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        String id = generateChildTokenId(grantSet);
        String auditId = IdGenerator.DEFAULT.generate();
        Duration currentTime = Duration.millis(currentTimeMillis());
        Duration expiryTime = tokenStoreUtils.calculateRefreshTokenExpiryTime(currentTime, providerSettings, clientRegistration);
        String authModules = tokenStoreUtils.getAuthModulesFromCachedToken(request);
        String acr = tokenStoreUtils.getAuthenticationContextClassReferenceFromCachedToken(request);
        String ops = openIdConnectTokenStore.getOpsFromSessionIfRequestIncludesOpenIdScope(grant, request);
        String oidcSid = openIdConnectTokenStore.getSidFromSessionIfRequestIncludesOpenIdScope(grant, request);

        grantSet.getLifeCycleHooks().addSaveSuccessCallback(monitor::refreshTokenIssued);

        return createRefreshToken0(authorization, grant, grantType, request, validatedClaims, authTime, authLevel,
                providerSettings, realm, currentTime, id, auditId, expiryTime, authModules, acr, ops, oidcSid);
    }

    /**
     * Subclasses build the refresh token from the values computed in createRefreshToken.
     */
    protected abstract RefreshToken createRefreshToken0(Authorization authorization, Grant grant, String grantType,
            OAuth2Request request, String validatedClaims, long authTime, Integer authLevel,
            OAuth2ProviderSettings providerSettings, Realm realm, Duration currentTime, String id, String auditId,
            Duration expiryTime, String authModules, String acr, String ops, String oidcSid)
            throws NotFoundException, ServerException;

    /**
     * Records the refresh token on its grant's authorization in the cached grant set. The store
     * write happens later, in saveGrantSet.
     */
    @Override
    public void saveNewRefreshToken(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException {

        GrantSet grantSet = getGrantSet(request);

        Grant grant = refreshToken.getGrant();
        Authorization authorization = grantSet.findAuthorizationByGrant(grant).orElseThrow(() -> new NotFoundException("Unable to locate grant"));
        // A stateless token is tracked by its JWT ID, and any other token by its token ID.
        if (refreshToken instanceof StatelessToken) {
            authorization.setRefreshTokenId(((StatelessToken) refreshToken).getJwtId());
        } else {
            authorization.setRefreshTokenId(refreshToken.getTokenId());
        }
        authorization.setRefreshToken(refreshToken);
    }

    /**
     * Empty because refresh token changes travel with the grant set write.
     */
    @Override
    public void saveUpdatedRefreshToken(RefreshToken refreshToken, OAuth2Request request) {
    }

    /**
     * Empty in this base class, so no refresh token is removed here.
     */
    @Override
    public void deleteRefreshToken(OAuth2Request request, String tokenId) throws ServerException, NotFoundException {
    }

    /**
     * Adds a new secure random unique part, for example "gs1.<random>".
     */
    private String generateChildTokenId(GrantSet grantSet) {
        return generateChildTokenId(grantSet, SecureTokenIdGenerator.generateTokenId());
    }

    /**
     * This prefix is what parseGrantSetIdFromTokenReference later splits off to find the owning
     * grant set.
     */
    private String generateChildTokenId(GrantSet grantSet, String uniqueId) {
        return grantSet.getGrantSetId() + GRANT_SET_TOKEN_ID_SEPARATOR + uniqueId;
    }

    /**
     * Debug-level only. The params fill SLF4J "{}" placeholders after the class-name prefix.
     */
    protected void logMessage(String message, Object... params) {
        logger.debug(getClass().getSimpleName() + "::" + message, params);
    }

    /**
     * Checks that error logging is enabled before building the prefixed message.
     */
    protected void logError(String message, Object... params) {
        if (logger.isErrorEnabled()) {
            logger.error(getClass().getSimpleName() + "::" + message, params);
        }
    }
}
