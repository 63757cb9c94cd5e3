package org.braledex.openam.oauth2.token;

import java.util.Collections;
import java.util.Set;

import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.openam.oauth2.OAuth2Monitor;
import org.braledex.openam.oauth2.OAuth2NotificationPublisher;
import org.braledex.openam.oauth2.OAuth2Utils;
import org.braledex.openam.oauth2.token.cts.OAuthTokenStore;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.util.generator.IdGenerator;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for storing and retrieval of various Tokens.
 */
public abstract class AbstractTokenStore implements TokenStore {

    /**
     * The backing Token Store.
     */
    protected final OAuthTokenStore tokenStore;
    /**
     * The OAuth2ProviderSettingsFactory.
     */
    protected final OAuth2ProviderSettingsFactory providerSettingsFactory;
    /**
     * The OpenIdConnectClientRegistrationStore.
     */
    protected final OpenIdConnectClientRegistrationStore clientRegistrationStore;
    /**
     * The Realm Validator to ensure that requests are not handled cross-realm.
     */
    protected final RealmValidator realmValidator;
    /**
     * Utility class for various functions.
     */
    protected final OAuth2Utils utils;
    /**
     * Utility class for some TokenStore specific functions.
     */
    protected final TokenStoreUtils tokenStoreUtils;
    /**
     * Monitor for keeping track of various Token Store metrics.
     */
    protected final OAuth2Monitor monitor;
    /**
     * The notification publisher to use when sending async notifications.
     */
    protected final OAuth2NotificationPublisher notificationPublisher;

    private final OpenIdConnectTokenStore openIdConnectTokenStore;
    private final Logger logger = LoggerFactory.getLogger(AbstractTokenStore.class);
    private final TokenStoreAuditLogger auditLogger;
    private final MayActScriptHandler mayActScriptHandler;

    /**
     * Constructor for the AbstractTokenStore.
     *
     * @param tokenStore The backing Token Store.
     * @param providerSettingsFactory The OAuth2ProviderSettingsFactory.
     * @param clientRegistrationStore The OpenIdConnectClientRegistrationStore.
     * @param realmValidator The Realm Validator to ensure that requests are not handled cross-realm.
     * @param tokenStoreUtils  Utility class for some TokenStore specific functions.
     * @param auditLogger Logs various actions taking place by the AbstractTokenStore.
     * @param utils Utility class for various functions.
     * @param openIdConnectTokenStore Storage for OpenIdConnect tokens.
     * @param monitor Monitor for keeping track of various Token Store metrics.
     * @param notificationPublisher The notification publisher to use when sending async notifications.
     * @param mayActScriptHandler Script handler for custom delegation authorization.
     */
    public AbstractTokenStore(OAuthTokenStore tokenStore,
                              OAuth2ProviderSettingsFactory providerSettingsFactory,
                              OpenIdConnectClientRegistrationStore clientRegistrationStore,
                              RealmValidator realmValidator,
                              TokenStoreUtils tokenStoreUtils,
                              TokenStoreAuditLogger auditLogger,
                              OAuth2Utils utils,
                              OpenIdConnectTokenStore openIdConnectTokenStore,
                              OAuth2Monitor monitor,
                              OAuth2NotificationPublisher notificationPublisher,
                              MayActScriptHandler mayActScriptHandler) {
        // All collaborators are stored as given, with no null checks. A null argument only shows
        // up when the method that uses it is called.
        this.tokenStore = tokenStore;
        this.providerSettingsFactory = providerSettingsFactory;
        this.clientRegistrationStore = clientRegistrationStore;
        this.tokenStoreUtils = tokenStoreUtils;
        this.realmValidator = realmValidator;
        this.auditLogger = auditLogger;
        this.utils = utils;
        this.openIdConnectTokenStore = openIdConnectTokenStore;
        this.monitor = monitor;
        this.notificationPublisher = notificationPublisher;
        this.mayActScriptHandler = mayActScriptHandler;
    }

    /**
     * Saving a grant set only logs. Nothing is written to the backing store.
     */
    @Override
    public void saveGrantSet(OAuth2Request request) throws ServerException, NotFoundException {
        logMessage("Saving grant set");
    }

    @Override
    public AuthorizationCode createAuthorizationCode(final Grant grant, final String redirectUri, final String nonce,
                                                     final OAuth2Request request, String codeChallenge,
                                                     String codeChallengeMethod)
            throws ServerException, NotFoundException {
        // Reading the client registration before anything else means a lookup failure aborts the
        // call before any id is generated.
        logMessage("Creating authorization code");
        final OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils
                .getClientRegistration(grant.clientId, request);
        final OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        final String state = request.getParameter("state");
        final String claims = request.getParameter("claims");
        // The code value comes from the secure token id generator, while the audit id is generated
        // separately. Audit records therefore carry an id distinct from the code itself.
        final String code = SecureTokenIdGenerator.generateTokenId();
        final String auditId = IdGenerator.DEFAULT.generate();

        // Epoch milliseconds are wrapped in a Duration and used as a point in time, for example
        // 1,700,000,000,000 ms. The expiry is likewise an absolute epoch-millis value, which is
        // what the AuthorizationCode constructor receives.
        final Duration currentTime = Duration.millis(Time.currentTimeMillis());
        final Duration expiryTime = tokenStoreUtils
                .calculateAuthorizationCodeExpiryTime(currentTime, providerSettings, clientRegistration);
        final String ssoTokenId = tokenStoreUtils.getSsoTokenId(request);
        final String realm = tokenStoreUtils.getRealm(request);
        // For an authorization code, the auth modules and ACR are taken from the SSO session and
        // the request, including the nonce. A refresh token takes them from the cached token
        // instead.
        final String authModules = tokenStoreUtils.getAuthModulesFromSSOToken(request);
        final String acr = tokenStoreUtils
                .getAuthenticationContextClassReferenceFromRequest(request, providerSettings, nonce);
        // Building the code does not persist it. saveNewAuthorizationCode must be called before
        // readAuthorizationCode can find it.
        return new AuthorizationCode(code, grant.resourceOwnerId, grant.clientId, redirectUri, grant.scope, claims,
                expiryTime.getMillis(), state, nonce, realm, authModules, acr, ssoTokenId, codeChallenge,
                codeChallengeMethod, grant.id, auditId);
    }

    @Override
    public void saveNewAuthorizationCode(AuthorizationCode authorizationCode, OAuth2Request request)
            throws ServerException {
        logMessage("Saving new authorization code");

        try {
            // The success audit entry follows the create, so it is written only if the store
            // accepted the code.
            tokenStore.create(authorizationCode);
            auditLogger.createdAuthorizationCode(authorizationCode);
        } catch (CoreTokenException e) {
            auditLogger.failedToCreateAuthorizationCode(authorizationCode);
            // SLF4J fills the placeholder with the token info and treats the trailing exception as
            // the throwable, so the stack trace is logged.
            logError("Unable to create authorization code {}", authorizationCode.getTokenInfo(), e);
            throw new ServerException("Could not create token", e);
        }

        // The issued count is reached only when the create succeeded, because the catch block
        // always throws.
        monitor.authorizationCodeIssued();
    }

    @Override
    public void saveUpdatedAuthorizationCode(OAuth2Request request, AuthorizationCode authorizationCode)
            throws ServerException {

        logMessage("Saving updated authorization code");

        try {
            tokenStore.update(authorizationCode);
            auditLogger.updatedAuthorizationCode(authorizationCode);
        } catch (CoreTokenException e) {
            auditLogger.failedToUpdateAuthorizationCode(authorizationCode);
            logError("Unable to update authorization code {}", authorizationCode.getTokenInfo(), e);
            // The store failure is logged with its stack trace on the line above before this
            // ServerException is thrown.
            throw new ServerException("Could not update token in CTS");
        }
    }

    @Override
    public AuthorizationCode readAuthorizationCode(OAuth2Request request, String code)
            throws InvalidGrantException, ServerException, NotFoundException {

        logMessage("Reading authorization code: {}", code);

        JsonValue token;
        try {
            // A failure of the backing store surfaces as a server error. Only a missing entry,
            // handled below, is reported to the client as an invalid grant.
            token = tokenStore.read(code);
        } catch (CoreTokenException e) {
            logError("Unable to read authorization code corresponding to id: {}", code, e);
            throw new ServerException("Could not read token from CTS: " + e.getMessage(), e);
        }

        // A null read means no code is stored under this id. This covers unknown, expired, revoked
        // or already removed codes alike, so all of them give the same InvalidGrantException.
        if (token == null) {
            logError("Unable to read authorization code corresponding to id: {}", code);
            throw new InvalidGrantException("The provided access grant is invalid, expired, or revoked.");
        }

        // The code is rebuilt from the stored JSON, so every field comes from what was saved by
        // saveNewAuthorizationCode.
        final AuthorizationCode authorizationCode = new AuthorizationCode(token);

        // The realm is checked only after the code has been found and rebuilt from JSON. The
        // stored realm is compared with the realm of the current request, so a code issued in one
        // realm cannot be redeemed in another.
        realmValidator.validateTokenRealm(authorizationCode.getRealm(), request);

        return authorizationCode;
    }

    @Override
    public AccessToken createAccessToken(final Grant grant, final String grantType, final String accessTokenType,
                                         final String nonce, final String claims, final OAuth2Request request, long authTime,
                                         final Set<String> scope, final Integer authLevel)
            throws ServerException, NotFoundException {
        logMessage("Creating access token");
        final OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        final OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils
                .getClientRegistration(grant.clientId, request);
        final String id = SecureTokenIdGenerator.generateTokenId();
        final String auditId = IdGenerator.DEFAULT.generate();
        final String realm = tokenStoreUtils.getRealm(request);
        final Duration currentTime = Duration.millis(Time.currentTimeMillis());
        final Duration expiryTime = tokenStoreUtils
                .calculateAccessTokenExpiryTime(currentTime, providerSettings, clientRegistration);
        // The confirmation key comes from the request and is handed to the subclass. Whether it is
        // bound into the token is decided in createAccessToken0.
        final JsonValue confirmationJwk = utils.getConfirmationKey(request);

        AccessToken accessToken = createAccessToken0(grant, grantType, nonce, claims, request, authTime, scope,
                authLevel, providerSettings, id, auditId, realm, currentTime, expiryTime, confirmationJwk);

        // Run the access token may-act script against the new access token.
        mayActScriptHandler.executeMayActScript(accessToken, "oauth2-provider-access-token-may-act-script",
                request, grantType, realm, accessToken.getResourceOwnerId(),
                accessToken.getScope());

        return accessToken;
    }

    /**
     * Creates an access token of the required type, with all required attributes.
     *
     * @param grant The Grant Id of the granted consent.
     * @param grantType The type of grant made.
     * @param nonce The nonce.
     * @param claims The claims parameter.
     * @param request The OAuth2Request.
     * @param authTime The auth time.
     * @param scope The scope of the Access Token.
     * @param authLevel The authentication level of the resource owner during consent.
     * @param providerSettings The OAuth2ProviderSettings.
     * @param id The id of the Access Token.
     * @param auditId The AuditID of the Access Token.
     * @param realm The realm in which the Access Token was created.
     * @param currentTime The current system time.
     * @param expiryTime The time at which the Access Token expires.
     * @param confirmationJwk The JsonValue confirmationKey of the Access Token,
     * @return An AccessToken of the specific required type.
     * @throws NotFoundException If a required entity could not be found.
     * @throws ServerException If there was an error during token creation.
     */
    protected abstract AccessToken createAccessToken0(Grant grant, String grantType, String nonce,
                                                      String claims, OAuth2Request request, long authTime,
                                                      Set<String> scope, Integer authLevel,
                                                      OAuth2ProviderSettings providerSettings, String id, String auditId,
                                                      String realm, Duration currentTime, Duration expiryTime,
                                                      JsonValue confirmationJwk) throws NotFoundException, ServerException;

    @Override
    public void saveNewAccessToken(AccessToken accessToken, OAuth2Request request)
            throws ServerException, NotFoundException, UnauthorizedClientException {
        logMessage("Creating access token");
        try {
            saveNewAccessToken0(accessToken, request);
            auditLogger.createdAccessToken(accessToken);
        } catch (ServerException e) {
            logError("Could not create access token: {}", e.getMessage());
            auditLogger.failedToCreateAccessToken(accessToken);
            // The original exception is wrapped as the cause under a generic message. The log line
            // above records only its message, not the stack trace.
            throw new ServerException("Could not create token", e);
        }

        // The monitor counts a token only after the save and the success audit entry have both
        // completed. A failed save never increments the issued count.
        monitor.accessTokenIssued();
    }

    /**
     * Saves a new AccessToken.
     *
     * @param accessToken The AccessToken to be saved.
     * @param request The OAuth2Request.
     * @throws ServerException If there was an error creating the AccessToken.
     * @throws NotFoundException If a required entity could not be found.
     * @throws UnauthorizedClientException If the client is unauthorized.
     */
    protected abstract void saveNewAccessToken0(AccessToken accessToken, OAuth2Request request)
            throws ServerException, NotFoundException, UnauthorizedClientException;

    @Override
    public RefreshToken createRefreshToken(Grant grant, String grantType, OAuth2Request request,
                                           String validatedClaims, long authTime, Integer authLevel)
            throws ServerException, NotFoundException {

        logMessage("Creating refresh token");

        final String realm = tokenStoreUtils.getRealm(request);

        final OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils
                .getClientRegistration(grant.clientId, request);
        final OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        final String id = SecureTokenIdGenerator.generateTokenId();
        final String auditId = IdGenerator.DEFAULT.generate();

        final Duration currentTime = Duration.millis(Time.currentTimeMillis());

        final Duration expiryTime = tokenStoreUtils.calculateRefreshTokenExpiryTime(currentTime, providerSettings,
                clientRegistration);
        // The auth modules and ACR for a refresh token come from the cached token rather than the
        // SSO session read for authorization codes.
        final String authModules = tokenStoreUtils.getAuthModulesFromCachedToken(request);
        final String acr = tokenStoreUtils.getAuthenticationContextClassReferenceFromCachedToken(request);
        // Per their Javadoc, ops and sid are filled only when the request includes the openid
        // scope. Otherwise they are passed on to createRefreshToken0 as they come back.
        final String ops = openIdConnectTokenStore.getOpsFromSessionIfRequestIncludesOpenIdScope(grant, request);
        final String oidcSid = openIdConnectTokenStore.getSidFromSessionIfRequestIncludesOpenIdScope(grant, request);

        // The subclass decides the concrete refresh token type. Every computed value is passed
        // through unchanged.
        return createRefreshToken0(grant, grantType, request, validatedClaims, authTime, authLevel, providerSettings,
                realm, currentTime, id, auditId, expiryTime, authModules, acr, ops, oidcSid);
    }

    /**
     * Creates a new instance of the required RefreshToken.
     *
     * @param grant The Grant associated to the refresh token.
     * @param grantType The type of grant made.
     * @param request The OAuth2Request.
     * @param validatedClaims The claims of the Refresh Token.
     * @param authTime The time authentication occurred.
     * @param authLevel The level of authentication during consent.
     * @param providerSettings The OAuth2ProviderSettings.
     * @param realm The realm the token was created in.
     * @param currentTime The current system time.
     * @param id The ID of the refresh token.
     * @param auditId The AuditID of the refresh token.
     * @param expiryTime the system time at which the refresh token expires.
     * @param authModules The authentication modules used to create the token.
     * @param acr The Authentication Context Class Reference value.
     * @param ops The ops value from the session, if the request includes the openid scope.
     * @param oidcSid The session id from the session, if the request includes the openid scope.
     * @return A new instance of the required RefreshToken.
     * @throws NotFoundException If there was an error creating the RefreshToken.
     * @throws ServerException If there was an error during token creation.
     */
    protected abstract RefreshToken createRefreshToken0(Grant grant, String grantType, OAuth2Request request,
                                                        String validatedClaims, long authTime, Integer authLevel,
                                                        OAuth2ProviderSettings providerSettings, String realm,
                                                        Duration currentTime, String id, String auditId,
                                                        Duration expiryTime, String authModules, String acr, String ops,
                                                        String oidcSid) throws NotFoundException, ServerException;

    @Override
    public void saveNewRefreshToken(RefreshToken refreshToken, OAuth2Request request) throws ServerException,
            NotFoundException {
        logMessage("Saving new refresh token");

        try {
            // Persistence of the refresh token is left to the subclass. This method adds only
            // auditing, logging and the issued count.
            saveNewRefreshToken0(refreshToken, request);

            auditLogger.createdRefreshToken(refreshToken);
        } catch (ServerException ex) {
            auditLogger.failedToCreateRefreshToken(refreshToken);
            logError("Unable to create refresh token: {}", refreshToken.getTokenInfo(), ex);
            throw ex;
        }

        // The refresh token count rises only after a successful save and audit entry.
        monitor.refreshTokenIssued();

    }

    /**
     * Saves a new RefreshToken.
     *
     * @param refreshToken The RefreshToken.
     * @param request The OAuth2Request.
     * @throws ServerException If there was an error during RefreshToken creation.
     * @throws NotFoundException If a required entity could not be found.
     */
    protected abstract void saveNewRefreshToken0(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException;

    @Override
    public Grant createGrant(final String clientId, final String resourceOwnerId, final Set<String> scope,
                             final OAuth2Request request, TokenStore.CacheStrategy cacheStrategy) {
        logMessage("Creating grant");
        final String realm = tokenStoreUtils.getRealm(request);
        // Each call generates a fresh grant id from the secure token id generator. The realm is
        // the request's realm, and the grant is created with its final flag set to true.
        return new Grant(SecureTokenIdGenerator.generateTokenId(), clientId, resourceOwnerId, realm, scope, true);
    }

    @Override
    public Grant createGrant(final String clientId, final String resourceOwnerId, final OAuth2Request request,
                             final String grantId) {
        logMessage("Creating grant");
        // This overload keeps the given grant id, with an empty scope set and the request's realm.
        return new Grant(grantId, clientId, resourceOwnerId, tokenStoreUtils.getRealm(request),
                Collections.<String>emptySet(), true);
    }

    @Override
    public void saveNewGrant(Grant grant, OAuth2Request request) throws ServerException, NotFoundException {
        logMessage("Saving new grant");
        // Persistence is left wholly to the subclass. No audit entry or monitor count is made for
        // grants.
        saveNewGrant0(grant, request);
    }

    /**
     * Saves a Grant for later retrieval.
     *
     * @param grant The grant to be saved.
     * @param request The OAuth2 Request.
     * @throws ServerException If there was an error saving the grant.
     * @throws NotFoundException If a required entity could not be found.
     */
    protected abstract void saveNewGrant0(Grant grant, OAuth2Request request) throws ServerException, NotFoundException;

    /**
     * Logs a message.
     *
     * @param message The message to be logged.
     * @param params The params of the message.
     */
    protected void logMessage(String message, Object... params) {
        // Each log line is prefixed with the runtime subclass's simple name, so entries name the
        // concrete store. The prefix string is built even when debug logging is off.
        logger.debug(getClass().getSimpleName() + "::" + message, params);
    }

    /**
     * Logs a warning message.
     *
     * @param message The warning message to be logged.
     * @param params The params of the message.
     */
    protected void logWarning(String message, Object... params) {
        // The guard skips building the prefixed message when warnings are disabled.
        if (logger.isWarnEnabled()) {
            logger.warn(getClass().getSimpleName() + "::" + message, params);
        }
    }

    /**
     * Logs an error message.
     *
     * @param message The error message to be logged.
     * @param params The params of the error message.
     */
    protected void logError(String message, Object... params) {
        // The guard skips building the prefixed message when errors are disabled.
        if (logger.isErrorEnabled()) {
            logger.error(getClass().getSimpleName() + "::" + message, params);
        }
    }

}
