package org.braledex.openam.oauth2.token;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOTokenManager;
import com.sun.identity.shared.debug.Debug;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.utils.Utils;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.OAuth2Uris;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.ResourceOwner;
import org.braledex.oauth2.core.UserInfoClaims;
import org.braledex.oauth2.core.exceptions.ClientAuthenticationFailureFactory;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.openam.oauth2.OAuth2Monitor;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.token.cts.OAuthTokenStore;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OidcSidHandler;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.openidconnect.OpenIdConnectToken;
import org.braledex.util.encode.Base64url;
import org.braledex.util.generator.IdGenerator;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates OpenID Connect ID tokens and manages the OPS tokens that tie them to a user session.
 */
@Singleton
public class OpenIdConnectTokenStore {
    private final Debug logger;
    private final OAuthTokenStore tokenStore;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final OAuth2UrisFactory oauth2UrisFactory;
    private final OpenIdConnectClientRegistrationStore clientRegistrationStore;
    private final TokenStoreUtils tokenStoreUtils;
    private final ClientAuthenticationFailureFactory failureFactory;
    private final MayActScriptHandler mayActScriptHandler;
    private final OAuth2Monitor monitor;
    private final SSOTokenManager ssoTokenManager;
    private final OidcSidHandler sidHandler;

    /**
     * Constructs a new OpenIdConnectTokenStore.
     *
     * @param logger An instance of the Debug logger.
     * @param tokenStore An instance of the OAuthTokenStore.
     * @param providerSettingsFactory An instance of the OAuth2ProviderSettingsFactory.
     * @param oauth2UrisFactory An instance of the OAuth2UrisFactory.
     * @param clientRegistrationStore An instance of a OpenIdConnectClientRegistrationStore.
     * @param tokenStoreUtils An instance of the TokenStoreUtils.
     * @param failureFactory An instance of the ClientAuthenticationFailureFactory.
     * @param monitor An instance of the OAuth2Monitor.
     * @param ssoTokenManager An instance of the SSOTokenManager.
     * @param sidHandler An instance of the OidcSidHandler.
     * @param mayActScriptHandler Runs the realm's ID token may_act script.
     */
    @Inject
    public OpenIdConnectTokenStore(@Named("OAuth2Provider")Debug logger,
            OAuthTokenStore tokenStore, OAuth2ProviderSettingsFactory providerSettingsFactory,
            OAuth2UrisFactory oauth2UrisFactory, OpenIdConnectClientRegistrationStore clientRegistrationStore,
            TokenStoreUtils tokenStoreUtils, ClientAuthenticationFailureFactory failureFactory, OAuth2Monitor monitor,
            SSOTokenManager ssoTokenManager, OidcSidHandler sidHandler, MayActScriptHandler mayActScriptHandler) {
        this.logger = logger;
        this.tokenStore = tokenStore;
        this.providerSettingsFactory = providerSettingsFactory;
        this.oauth2UrisFactory = oauth2UrisFactory;
        this.clientRegistrationStore = clientRegistrationStore;
        this.tokenStoreUtils = tokenStoreUtils;
        this.failureFactory = failureFactory;
        this.mayActScriptHandler = mayActScriptHandler;
        this.monitor = monitor;
        this.ssoTokenManager = ssoTokenManager;
        this.sidHandler = sidHandler;
    }

    /**
     * Creates an OpenID Connect ID token for the resource owner and client and stores it on the request.
     */
    public OpenIdConnectToken createOpenIDToken(ResourceOwner resourceOwner, String clientId,
            String authorizationParty, String nonce, OAuth2Request request)
            throws ServerException, InvalidClientException, NotFoundException {
        // Builds the ID token in a fixed order: the base claims first, then user info claims only
        // under names the token does not already hold, then stores the token on the request. Fails
        // with InvalidClientException when no subject can be found.
        logMessage("Creating OpenID Connect ID Token");
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        OAuth2Uris oAuth2Uris = oauth2UrisFactory.get(request);
        final OpenIdConnectClientRegistration clientRegistration = clientRegistrationStore.get(clientId, request);
        final String signingAlgorithm = clientRegistration.getIDTokenSignedResponseAlgorithm();
        final long currentTimeMillis = Time.currentTimeMillis();
        // The lifetime is added to a millisecond clock, so it is in milliseconds. For example, now
        // = 1,000,000 ms and lifetime = 3,600,000 ms give exp = 4,600,000 ms, which becomes 4,600
        // s when the token is built.
        final long exp = currentTimeMillis + clientRegistration.getJwtTokenLifeTime(providerSettings);
        final String realm = tokenStoreUtils.getRealm(request);
        final String iss = oAuth2Uris.getIssuer();
        final List<String> amr = getAMRFromAuthModules(request, providerSettings);
        // at_hash, c_hash and s_hash all use the client's ID token signing algorithm. Each is null
        // when its source value is missing or the algorithm is not in the provider's supported
        // list.
        final String atHash = generateAtHash(signingAlgorithm, request, providerSettings);
        final String cHash = generateCHash(signingAlgorithm, request, providerSettings);
        final String sHash = generateSHash(signingAlgorithm, request, providerSettings);
        final String acr = getAuthenticationContextClassReference(request, nonce);
        long authTime = resourceOwner.getAuthTime();
        // Returns null when the provider does not store OPS tokens or the request has no session.
        // Otherwise all tokens built in this request share one OPS id.
        final String opsId = getOps(clientId, request.getSession(), request);
        final UserInfoClaims claims;
        final UserInfoClaims cachedUserInfoClaims;
        // When claims are always added, user info is fetched once here. The same object is reused
        // by the appending step below, so it is not fetched a second time.
        if (providerSettings.isAlwaysAddClaimsToToken()) {
            cachedUserInfoClaims = claims = getUserInfoClaims(clientRegistration, request, providerSettings);
        } else {
            claims = new UserInfoClaims(Collections.emptyMap(), Collections.emptyMap());
            cachedUserInfoClaims = null;
        }

        final String subId;
        // A "sub" claim from user info wins over the client's computed subject value, but only
        // when it is a String. A "sub" of any other type falls back to the computed value.
        if (claims.getValues().containsKey("sub")
                && claims.getValues().get("sub") instanceof String) {
            subId = (String) claims.getValues().get("sub");
        } else {
            subId = clientRegistration.getSubValue(resourceOwner.getId(), providerSettings);
        }

        // This covers both null and empty, whichever source the value came from.
        if (StringUtils.isEmpty(subId)) {
            throw new InvalidClientException("Subject Identifier must not be null.");
        }

        // exp and iat are converted from milliseconds to whole seconds, cutting off any fraction.
        // authTime is passed as the resource owner gives it.
        final OpenIdConnectToken oidcToken = new OpenIdConnectToken(iss, subId, clientId, authorizationParty,
                TimeUnit.MILLISECONDS.toSeconds(exp), TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis), authTime,
                nonce, opsId, atHash, cHash, sHash, acr, amr, IdGenerator.DEFAULT.generate(), realm,
                clientRegistration, claims);

        // Appending claims
        String responseType = (String) request.getParameter("response_type");
        // This branch is tested first, so a client_credentials grant never appends claims,
        // whatever the other settings. The literal comes first, which makes a missing grant_type
        // safe to compare.
        if ("client_credentials".equals(request.getParameter("grant_type"))) {
            logger.message("Can't add claims for the client credentials flow.");
        } else if (providerSettings.isAlwaysAddClaimsToToken()
                || responseType != null && responseType.trim().equals("id_token")) {
            final UserInfoClaims userInfoClaims = cachedUserInfoClaims != null ?
                    cachedUserInfoClaims : getUserInfoClaims(clientRegistration, request, providerSettings);
            appendIdTokenClaims(userInfoClaims, oidcToken);
        } else if (providerSettings.getClaimsParameterSupported()) {
            final UserInfoClaims userInfoClaims = cachedUserInfoClaims != null ?
                    cachedUserInfoClaims : getUserInfoClaims(clientRegistration, request, providerSettings);
            appendRequestedIdTokenClaims(userInfoClaims, request, oidcToken);
        }

        // Run the ID token may-act script against the new ID token.
        mayActScriptHandler.executeMayActScript(oidcToken, "oauth2-provider-oidc-may-act-script", request,
                (String) request.getParameter("grant_type"), realm, resourceOwner.getId(),
                org.braledex.oauth2.core.Utils.splitResponseType((String) request.getParameter("scope")));

        // Stored on the request so that later steps in the same request can read the issued token.
        request.setToken(OpenIdConnectToken.class, oidcToken);
        monitor.idTokenIssued();
        return oidcToken;
    }

    /**
     * Returns the OPS token id of the request, creating one first if OPS tokens are stored and none exists yet.
     */
    public String getOps(String clientId, String sessionID, OAuth2Request request)
            throws ServerException, NotFoundException, InvalidClientException {
        // Returns null when OPS tokens are not stored. It also returns null when creation is
        // skipped because sessionID is null.
        final OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        if (!providerSettings.shouldStoreOpsTokens()) {
            return null;
        }
        // At most one OPS token is created per request. Later calls return the id already set on
        // the request.
        if (request.getOps() == null) {
            createOps(clientId, sessionID, request);
        }
        return request.getOps();
    }

    /**
     * Reads an OPS token from the token store.
     */
    public JsonValue readOps(String tokenId) throws ServerException {
        // A store failure is turned into a ServerException that keeps the original cause.
        logMessage("Reading token");
        try {
            return tokenStore.read(tokenId);
        } catch (CoreTokenException e) {
            logError("Unable to read token corresponding to id : {}", tokenId, e);
            throw new ServerException("Could not read token in CTS: " + e.getMessage(), e);
        }
    }

    /**
     * Gets the OPS if the request includes the openid scope.
     *
     * @param grant An instance of the OIDC grant.
     * @param request An instance of the OAuth2Request.
     * @return If the openid scope is used in the request, return the OPS, otherwise return null.
     * @throws ServerException If there is an error gettting the OPS token.
     * @throws NotFoundException If the OPS token could not be found.
     */
    public String getOpsFromSessionIfRequestIncludesOpenIdScope(Grant grant, OAuth2Request request)
            throws ServerException, NotFoundException {
        // Only grants with the openid scope get an OPS id.
        if (grant.scope.contains("openid")) {
            final String sessionID = request.getSession();
            try {
                return getOps(grant.clientId, sessionID, request);
            } catch (InvalidClientException e) {
                logger.error("Client '{}' invalid, can't associate refresh token with sso token",
                        grant.clientId, e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Gets the client's OIDC sid for the user's session if the request includes the openid scope.
     *
     * @param grant An instance of the OIDC grant.
     * @param request An instance of the OAuth2Request.
     * @return The sid, or null without the openid scope, a session or a session sid.
     * @throws ServerException If there is an error reading the session.
     * @throws NotFoundException If a required entity could not be found.
     */
    public String getSidFromSessionIfRequestIncludesOpenIdScope(Grant grant, OAuth2Request request)
            throws ServerException, NotFoundException {
        final String sessionID = request.getSession();
        if (!grant.scope.contains("openid") || sessionID == null) {
            return null;
        }
        try {
            return sidHandler.getOidcSid(request.getRealm(), grant.clientId,
                    ssoTokenManager.createSSOToken(sessionID).getProperty("OidcSid"));
        } catch (SSOException e) {
            logger.error("Session invalid, can't associate refresh token with sso token", e);
            return null;
        }
    }

    private void createOps(String clientId, String sessionId, OAuth2Request request)
            throws ServerException, NotFoundException, InvalidClientException {
        // Without a session there is nothing to link, so no OPS token is stored and the request's
        // OPS stays null.
        if (sessionId == null) {
            return;
        }
        logMessage("Creating OpsToken");

        final OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        final OpenIdConnectClientRegistration clientRegistration = clientRegistrationStore.get(clientId, request);
        final long currentTimeMillis = Time.currentTimeMillis();
        // The OPS token expires on the same schedule as the client's ID tokens, in epoch
        // milliseconds.
        final long exp = currentTimeMillis + clientRegistration.getJwtTokenLifeTime(providerSettings);
        // The id is 20 secure random bytes, base64url-encoded.
        final String opsId = SecureTokenIdGenerator.generateTokenId();

        try {
            // Every field is stored as a single-element array of strings. The expiry is stored as
            // its decimal milliseconds text.
            tokenStore.create(JsonValue.json(JsonValue.object(
                    JsonValue.field("id", JsonValue.array(opsId)),
                    JsonValue.field("ops", JsonValue.array(sessionId)),
                    JsonValue.field("expireTime", JsonValue.array(Long.toString(exp)))
            )));
        } catch (CoreTokenException e) {
            logger.error("Unable to create id_token user session token", e);
            throw new ServerException("Could not create token", e);
        }
        // The id is set only after the store accepts the token. A store failure leaves the request
        // without an OPS id.
        request.setOps(opsId);
        monitor.opsIssued();
    }

    /**
     * Source of the auth modules, in order of preference: the authorization code, then the refresh
     * token, then the SSO token. Returns null when there are no modules or no mappings, and an
     * empty list when no mapping matches.
     */
    private List<String> getAMRFromAuthModules(OAuth2Request request, final OAuth2ProviderSettings providerSettings)
            throws ServerException {
        final String authModules;

        if (request.getToken(AuthorizationCode.class) != null) {
            authModules = request.getToken(AuthorizationCode.class).getAuthModules();
        } else if (request.getToken(RefreshToken.class) != null) {
            authModules = request.getToken(RefreshToken.class).getAuthModules();
        } else {
            authModules = tokenStoreUtils.getAuthModulesFromSSOToken(request);
        }

        List<String> amr = null;
        if (authModules != null) {
            final Map<String, String> amrMappings = providerSettings.getAMRAuthModuleMappings();
            if (!amrMappings.isEmpty()) {
                amr = new ArrayList<>();
                // Modules are '|'-separated. For example, "A|B" with mappings {x=A, y=C} gives amr
                // ["x"]. Each mapping maps an amr value (key) to a module name (value). Output
                // order follows the iteration order of the map.
                final List<String> modulesUsed = Arrays.asList(authModules.split("\\|"));
                for (final Map.Entry<String, String> amrToModuleMapping : amrMappings.entrySet()) {
                    if (modulesUsed.contains(amrToModuleMapping.getValue())) {
                        amr.add(amrToModuleMapping.getKey());
                    }
                }
            }
        }
        return amr;
    }

    private String generateAtHash(String algorithm, OAuth2Request request, OAuth2ProviderSettings providerSettings)
                    throws ServerException {
        final AccessToken accessToken = request.getToken(AccessToken.class);
        if (accessToken == null) {
            logger.message("at_hash generation requires an existing access_token.");
            return null;
        }
        // The hash input is the access token string held under "access_token" in the token info.
        final String accessTokenValue = (String) accessToken.getTokenInfo().get("access_token");
        return generateHash(algorithm, accessTokenValue, providerSettings);
    }

    private String generateSHash(String algorithm, OAuth2Request request, OAuth2ProviderSettings providerSettings)
                    throws ServerException {
        Optional<AuthorizationCode> authorizationCode =
                        Optional.ofNullable(request.getToken(AuthorizationCode.class));
        // The state stored with the authorization code is preferred. The request's "state"
        // parameter is used only when no authorization code is on the request.
        final String state = authorizationCode.map(AuthorizationCode::getState).orElseGet(() -> {
            logger.message("no state in authorization code, trying request parameters");
            return request.getParameter("state");
        });

        // A null or empty state gives no s_hash.
        if (StringUtils.isEmpty(state)) {
            logger.message("s_hash generation requires an existing state");
            return null;
        }

        return generateHash(algorithm, state, providerSettings);
    }

    private String generateCHash(String algorithm, OAuth2Request request, OAuth2ProviderSettings providerSettings)
                    throws ServerException {
        final AuthorizationCode authorizationCode = request.getToken(AuthorizationCode.class);
        if (authorizationCode == null) {
            logger.message("c_hash generation requires an existing code.");
            return null;
        }
        // The code's token id is the value that is hashed.
        final String codeValue = authorizationCode.getTokenId();
        return generateHash(algorithm, codeValue, providerSettings);
    }

    private String generateHash(String algorithm, final String valueToEncode,
            final OAuth2ProviderSettings providerSettings) throws ServerException {
        // An algorithm the provider does not list gives no hash, so the claim is left out instead
        // of failing the request.
        if (!providerSettings.getSupportedIDTokenSigningAlgorithms().contains(algorithm)) {
            logger.message("Unsupported signing algorithm requested for hash value.");
            return null;
        }

        final JwsAlgorithm alg = JwsAlgorithm.parseAlgorithm(algorithm);
        MessageDigest digest;

        try {
            // The digest is chosen from the JWS algorithm, for example SHA-256 for RS256 or HS256.
            digest = MessageDigest.getInstance(alg.getMdAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            logger.message("Unsupported signing algorithm chosen for hashing.");
            throw new ServerException("Algorithm not supported.", e);
        }

        final byte[] result = digest.digest(valueToEncode.getBytes(Utils.CHARSET));
        // The left half of the digest is kept. A 32-byte SHA-256 digest gives 16 bytes to encode,
        // and a 64-byte SHA-512 digest gives 32 bytes.
        final byte[] toEncode = Arrays.copyOfRange(result, 0, (result.length / 2));

        return Base64url.encode(toEncode);
    }

    private String getAuthenticationContextClassReference(final OAuth2Request request, final String nonce)
                    throws NotFoundException {
        // The ACR comes from the authorization code, then from the refresh token. Only when
        // neither is on the request is it derived from the request and the nonce.
        if (request.getToken(AuthorizationCode.class) != null) {
            return request.getToken(AuthorizationCode.class).getAuthenticationContextClassReference();
        } else if (request.getToken(RefreshToken.class) != null) {
            return request.getToken(RefreshToken.class).getAuthenticationContextClassReference();
        }
        final OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        return tokenStoreUtils.getAuthenticationContextClassReferenceFromRequest(request, providerSettings, nonce);
    }

    /**
     * Get the association of UserInfo claims for this request and provider settings.
     *
     * @param clientRegistration The client registration for this request.
     * @param request The OAuth2Request.
     * @param providerSettings The OAuth2ProviderSettings.
     * @return The UserInfoClaims.
     * @throws ServerException If there is an error fetching the user info claims.
     * @throws NotFoundException If there is an error fetching the user info claims.
     * @throws InvalidClientException If there is an error fetching the user info claims.
     */
    private UserInfoClaims getUserInfoClaims(final ClientRegistration clientRegistration, final OAuth2Request request,
                                   final OAuth2ProviderSettings providerSettings)
            throws ServerException, NotFoundException, InvalidClientException {
        // The access token may be null here; it is passed on as is.
        try {
            final AccessToken accessToken = request.getToken(AccessToken.class);
            return providerSettings.getUserInfo(clientRegistration, accessToken, request);
        } catch (UnauthorizedClientException
                | InvalidRequestException e) {
            // Unauthorized-client and invalid-request failures are reported as client
            // authentication failures, using the original message.
            throw failureFactory.getException(request, e.getMessage());
        }
    }

    /**
     * Appends all configured UserInfo claims to this instance of the OpenID Connect ID Token.
     *
     * @param userInfoClaims The user information claims.
     * @param oidcToken The open id connect token.
     * @throws ServerException If there is an error getting the user information claims.
     */
    private void appendIdTokenClaims(final UserInfoClaims userInfoClaims, final OpenIdConnectToken oidcToken)
            throws ServerException {
        final Map<String, Object> userInfo = userInfoClaims.getValues();
        for (final Map.Entry<String, Object> claim : userInfo.entrySet()) {
            final String keyName = claim.getKey();
            // Only names the token does not yet hold are added, so claims already set (such as
            // iss, sub or aud) are never replaced by user info values.
            if (oidcToken.get(keyName).isNull()) {
                oidcToken.put(keyName, claim.getValue());
            }
        }
    }

    /**
     * Appends requested UserInfo claims to this instance of the OpenID Connect ID Token.
     *
     * @param userInfoClaims The user information claims.
     * @param request The OAuth2 request.
     * @param oidcToken The open id connect token.
     * @throws ServerException If there is an error getting the user information claims.
     */
    private void appendRequestedIdTokenClaims(final UserInfoClaims userInfoClaims, final OAuth2Request request,
            final OpenIdConnectToken oidcToken)
            throws ServerException {
        String claims;
        final AccessToken accessToken = request.getToken(AccessToken.class);

        // Claims recorded on the access token take precedence over the request's "claims"
        // parameter.
        if (accessToken != null) {
            claims = accessToken.getClaims();
        } else {
            claims = request.getParameter("claims");
        }

        if (claims != null) {
            try {
                final JSONObject claimsObject = new JSONObject(claims);
                // Throws JSONException when there is no "id_token" object. This, like unparsable
                // claims text, is caught below, and no claims are appended.
                final JSONObject idTokenClaimsRequest = claimsObject.getJSONObject("id_token");
                final Map<String, Object> userInfo = userInfoClaims.getValues();
                final Iterator<String> it = idTokenClaimsRequest.keys();

                while (it.hasNext()) {
                    final String keyName = it.next();

                    // A requested claim is added only when user info has a value for it and the
                    // token does not already hold it.
                    if (oidcToken.get(keyName).isNull() && userInfo.containsKey(keyName)) {
                        oidcToken.put(keyName, userInfo.get(keyName));
                    }
                }
            } catch (JSONException e) {
                //ignore
            }
        }
    }

    private void logMessage(String message) {
        logger.message("{}::{}", getClass().getSimpleName(), message);
    }

    private void logError(String message, Object... params) {
        // The level is checked first so that the message string is not concatenated when error
        // logging is off.
        if (logger.errorEnabled()) {
            logger.error(getClass().getSimpleName() + "::" + message, params);
        }
    }
}
