package org.braledex.openam.oauth2.token.stateless;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.JwtClaimsSetBuilder;
import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.exceptions.JwsSigningException;
import org.braledex.json.jose.jws.SignedJwt;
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
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.blacklist.Blacklist;
import org.braledex.openam.blacklist.BlacklistException;
import org.braledex.openam.blacklist.Blacklistable;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.token.OAuth2JwtTokenHelper;
import org.braledex.openam.oauth2.token.RealmValidator;
import org.braledex.openam.oauth2.token.TokenStoreUtils;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles access and refresh token operations using stateless tokens.
 */
public class StatelessTokenHelper {

    private final Logger logger = LoggerFactory.getLogger(StatelessTokenHelper.class);

    private final JwtBuilderFactory jwtBuilder;
    private final OAuth2UrisFactory oAuth2UrisFactory;
    private final OAuth2JwtTokenHelper jwtTokenHelper;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final RealmValidator realmValidator;
    private final Provider<Blacklist<Blacklistable>> tokenBlacklist;
    protected final TokenStoreUtils tokenStoreUtils;

    /**
     * Constructs a new StatelessTokenHelper.
     *
     * @param jwtBuilder an instance of the JwtBuilderFactory.
     * @param oAuth2UrisFactory an instance of the OAuth2UrisFactory.
     * @param jwtTokenHelper an instance of the OAuth2JwtTokenHelper.
     * @param providerSettingsFactory an instance of the OAuth2ProviderSettingsFactory.
     * @param realmValidator an instance of the RealmValidator.
     * @param tokenBlacklist an instance of the Blacklist.
     * @param tokenStoreUtils an instance of the TokenStoreUtils.
     */
    @Inject
    public StatelessTokenHelper(JwtBuilderFactory jwtBuilder, OAuth2UrisFactory oAuth2UrisFactory,
            OAuth2JwtTokenHelper jwtTokenHelper, OAuth2ProviderSettingsFactory providerSettingsFactory,
            RealmValidator realmValidator, Provider<Blacklist<Blacklistable>> tokenBlacklist,
            TokenStoreUtils tokenStoreUtils) {
        this.jwtBuilder = jwtBuilder;
        this.oAuth2UrisFactory = oAuth2UrisFactory;
        this.jwtTokenHelper = jwtTokenHelper;
        this.providerSettingsFactory = providerSettingsFactory;
        this.realmValidator = realmValidator;
        this.tokenBlacklist = tokenBlacklist;
        this.tokenStoreUtils = tokenStoreUtils;
    }

    /**
     * Creates a stateless access token.
     */
    public AccessToken createAccessToken(Grant grant, String grantType, String nonce, String claims,
            OAuth2Request request, long authTime, Set<String> scope, Integer authLevel,
            OAuth2ProviderSettings providerSettings, String tokenId, String auditTrackingId, String realm,
            Duration currentTime, Duration expiryTime, JsonValue confirmationJwk,
            final TokenType ctsTokenType) throws NotFoundException, ServerException {

        final JwtClaimsSetBuilder builder =
                jwtBuilder.claims()
                        .jti(tokenId)
                        .exp(Time.newDate(expiryTime.getMillis()))
                        .aud(Collections.singletonList(grant.clientId))
                        .sub(tokenStoreUtils.getSubClaim(grant))
                        .iat(Time.newDate(currentTime.getMillis()))
                        .nbf(Time.newDate(currentTime.getMillis()))
                        .iss(oAuth2UrisFactory.get(request).getIssuer())
                        .claim("scope", scope)
                        .claim("claims", claims)
                        .claim("realm", realm)
                        .claim("grant_type", grantType)
                        .claim("tokenName", "access_token")
                        .claim("token_type", "Bearer")
                        .claim("expires_in", expiryTime.minus(currentTime).getStandardSeconds())
                        .claim("auditTrackingId", auditTrackingId)
                        .claim("authGrantId", grant.id)
                        .claim("cts", ctsTokenType)
                        .claim("auth_time", authTime)
                        .claim("auth_level", authLevel)
                        .claim("subname", tokenStoreUtils.getSubNameClaim(grant));

        if (StringUtils.isNotBlank(nonce)) {
            builder.claim("nonce", nonce);
        }

        if (confirmationJwk != null) {
            builder.claim("cnf", confirmationJwk.asMap());
        }

        final Jwt jwt = jwtTokenHelper.createToken(
                providerSettings,
                builder.build());

        final String resourceOwnerId = jwtTokenHelper.getResourceOwnerId(jwt);
        return new StatelessAccessToken(jwt, jwt.build(), resourceOwnerId);
    }

    /**
     * Reads a stateless access token from a token ID.
     *
     * @param request The oauth2Request.
     * @param tokenId The token id.
     * @return The access token.
     * @throws ServerException
     * @throws InvalidGrantException
     * @throws NotFoundException
     */
    public AccessToken readAccessToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        try {
            final Jwt jwt = readToken(request, tokenId);

            if (isAccessTokenRevoked(jwt.getClaimsSet())) {
                throw new InvalidGrantException("Token has been blacklisted");
            }

            verifySignature(jwt, request);
            verifyTokenType("access_token", jwt);

            String realm = jwt.getClaimsSet().getClaim("realm", String.class);
            realmValidator.validateTokenRealm(realm, request);

            final String resourceOwnerId = jwtTokenHelper.getResourceOwnerId(jwt);
            return new StatelessAccessToken(jwt, tokenId, resourceOwnerId);
        } catch (InvalidJwtException e) {
            throw new InvalidGrantException("Token id is not a JWT", e);
        } catch (BlacklistException | JwsSigningException e) {
            logError("Could not read token", e);
            throw new InvalidGrantException("Could not read token", e);
        }
    }

    /**
     * Deletes a (blacklists) stateless access token.
     *
     * @param request The oauth2Request.
     * @param tokenId The token id.
     * @return JwtClaimsSet instance otherwise not found
     * @throws ServerException if token is not a JWT
     * @throws NotFoundException
     */
    public Optional<JwtClaimsSet> deleteAccessToken(OAuth2Request request, String tokenId)
            throws ServerException, NotFoundException {
        try {
            final Jwt jwt = readToken(request, tokenId);
            String id = jwt.getClaimsSet().getJwtId();

            if (!isAccessTokenRevoked(jwt.getClaimsSet())) {
                verifySignature(jwt, request);

                String realm = jwt.getClaimsSet().getClaim("realm", String.class);
                realmValidator.validateTokenRealm(realm, request);

                blacklistAccessToken(id, jwt.getClaimsSet().getExpirationTime().getTime());

                return Optional.of(jwt.getClaimsSet());
            }

            logMessage("Token has been blacklisted");
            return Optional.empty();
        } catch (InvalidJwtException | InvalidGrantException e) {
            throw new ServerException("Token is not valid", e);
        } catch (BlacklistException e) {
            logError("Could not delete token", e);
            throw new ServerException("Could not delete token", e);
        }
    }

    /**
     * Creates a stateless refresh token.
     *
     * @param grant The oauth2Request grant.
     * @param grantType The oauth2Request grant type.
     * @param request The oauth2Request.
     * @param validatedClaims The requested claims.
     * @param authTime The time when the user authenticated.
     * @param authLevel The authentication level.
     * @param providerSettings The oauth2 provider settings.
     * @param realm The oauth2 provider realm.
     * @param currentTime The current time.
     * @param tokenId The id of the token.
     * @param auditTrackingId The audit id of the token.
     * @param expiryTime The expiry time of the token.
     * @param authModules The authentication modules during the authentication process.
     * @param acr The requested authentication context class reference value at time of authorization grant issuing.
     * @param ctsTokenType How the token should be validated.
     * @param sid The optional Session ID that indicates the session associated with the token..
     * @return The refresh token.
     * @throws NotFoundException
     * @throws ServerException
     */
    public RefreshToken createRefreshToken(Grant grant, String grantType, OAuth2Request request,
            String validatedClaims, long authTime, Integer authLevel, OAuth2ProviderSettings providerSettings,
            String realm, Duration currentTime, String tokenId, String auditTrackingId, Duration expiryTime,
            String authModules, String acr, String ops, final TokenType ctsTokenType, String sid)
            throws NotFoundException, ServerException {

        final JwtClaimsSetBuilder builder = jwtBuilder.claims()
                .jti(tokenId)
                .exp(Time.newDate(expiryTime.getMillis()))
                .aud(Collections.singletonList(grant.clientId))
                .sub(tokenStoreUtils.getSubClaim(grant))
                .iat(Time.newDate(currentTime.getMillis()))
                .nbf(Time.newDate(currentTime.getMillis()))
                .iss(oAuth2UrisFactory.get(request).getIssuer())
                .claim("scope", grant.scope)
                .claim("realm", realm)
                .claim("grant_type", grantType)
                .claim("token_type", "Bearer")
                .claim("expires_in", expiryTime.minus(currentTime).getStandardSeconds())
                .claim("tokenName", "refresh_token")
                .claim("auditTrackingId", auditTrackingId)
                .claim("authGrantId", grant.id)
                .claim("cts", ctsTokenType)
                .claim("auth_time", authTime)
                .claim("auth_level", authLevel)
                .claim("subname", tokenStoreUtils.getSubNameClaim(grant));

        if (authModules != null) {
            builder.claim("authModules", authModules);
        }

        if (acr != null) {
            builder.claim("acr", acr);
        }

        if (StringUtils.isNotBlank(validatedClaims)) {
            builder.claim("claims", validatedClaims);
        }

        if (StringUtils.isNotBlank(ops)) {
            builder.claim("ops", ops);
        }

        if (StringUtils.isNotBlank(sid)) {
            builder.claim("sid", sid);
        }

        final Jwt jwt = jwtTokenHelper.createToken(
                providerSettings,
                builder.build());

        final String resourceOwnerId = jwtTokenHelper.getResourceOwnerId(jwt);
        return new StatelessRefreshToken(jwt, jwt.build(), resourceOwnerId);
    }

    /**
     * Reads a stateless refresh token from a token ID.
     *
     * @param request The oauth2Request.
     * @param tokenId The token id.
     * @return The refresh token.
     * @throws ServerException
     * @throws InvalidGrantException
     * @throws NotFoundException
     */
    public RefreshToken readRefreshToken(OAuth2Request request, String tokenId,
            RefreshTokenRevocationStrategy refreshTokenRevocationStrategy)
            throws ServerException, InvalidGrantException, NotFoundException {
        try {
            final Jwt jwt = readToken(request, tokenId);

            if (refreshTokenRevocationStrategy.isRefreshTokenRevoked(jwt.getClaimsSet())) {
                throw new InvalidGrantException("Token has been revoked");
            }

            verifySignature(jwt, request);
            verifyTokenType("refresh_token", jwt);

            String realm = jwt.getClaimsSet().getClaim("realm", String.class);
            realmValidator.validateTokenRealm(realm, request);

            final String resourceOwnerId = jwtTokenHelper.getResourceOwnerId(jwt);
            return new StatelessRefreshToken(jwt, tokenId, resourceOwnerId);
        } catch (InvalidJwtException e) {
            throw new InvalidGrantException("Token id is not a JWT", e);
        }
    }

    /**
     * Deletes (revokes) a stateless refresh token.
     *
     * @param request The oauth2Request.
     * @param tokenId The token id.
     * @return JwtClaimsSet instance otherwise not found
     * @throws ServerException if token is not a JWT
     * @throws NotFoundException
     */
    public Optional<JwtClaimsSet> deleteRefreshToken(OAuth2Request request, String tokenId,
            RefreshTokenRevocationStrategy refreshTokenRevocationStrategy)
            throws ServerException, NotFoundException {
        try {
            final Jwt jwt = readToken(request, tokenId);
            verifySignature(jwt, request);

            String realm = jwt.getClaimsSet().getClaim("realm", String.class);
            realmValidator.validateTokenRealm(realm, request);

            if (refreshTokenRevocationStrategy.isRefreshTokenRevoked(jwt.getClaimsSet())) {
                logMessage("Token already revoked");
                return Optional.empty();
            }

            return Optional.of(jwt.getClaimsSet());
        } catch (InvalidJwtException | InvalidGrantException e) {
            throw new ServerException("Token is not valid", e);
        }
    }

    /**
     * Read a stateless access/refresh token.
     *
     * @param request The oauth2Request.
     * @param tokenId The token id.
     * @return The access/refresh token or null if revoked.
     * @throws ServerException
     */
    public IntrospectableToken read(OAuth2Request request, String tokenId,
            RefreshTokenRevocationStrategy refreshTokenRevocationStrategy) throws ServerException {
        try {
            final Jwt jwt = readToken(request, tokenId);
            final JwtClaimsSet claims = jwt.getClaimsSet();

            if (claims == null) {
                logger.debug("Supplied claims are empty, unable to check if access/refresh token revoked {}", tokenId);
                return null;
            }

            verifySignature(jwt, request);

            String tokenName = claims.getClaim("tokenName", String.class);
            IntrospectableToken token = null;
            if ("access_token".equals(tokenName)) {
                if (isAccessTokenRevoked(jwt.getClaimsSet())) {
                    logWarning("Token has been blacklisted");
                    return null;
                }
                final String resourceOwnerId = jwtTokenHelper.getResourceOwnerId(jwt);
                token = new StatelessAccessToken(jwt, tokenId, resourceOwnerId);
            } else if ("refresh_token".equals(tokenName)) {
                if (refreshTokenRevocationStrategy.isRefreshTokenRevoked(jwt.getClaimsSet())) {
                    logWarning("Token has been revoked");
                    return null;
                }
                final String resourceOwnerId = jwtTokenHelper.getResourceOwnerId(jwt);
                token = new StatelessRefreshToken(jwt, tokenId, resourceOwnerId);
            } else {
                throw new InvalidGrantException("Unrecognised token type");
            }

            return token;
        } catch (NotFoundException | InvalidGrantException e) {
            logger.debug("Token was not found", e);
        } catch (InvalidJwtException e) {
            throw new ServerException("Token id is not a JWT", e);
        } catch (BlacklistException e) {
            logError("Could not read token", e);
            throw new ServerException("Could not read token", e);
        }

        return null;
    }

    public Jwt readToken(OAuth2Request request, String tokenId) throws NotFoundException, ServerException {
        return jwtTokenHelper.readToken(request, tokenId);
    }

    /**
     * Fetches the optional CTS token type from the given claim.
     *
     * @param claims The claims.
     * @return The optional CoreTokenType from the claims.
     */
    public static Optional<TokenType> getCtsTokenTypeFromClaim(final JwtClaimsSet claims) {
        JsonValue claim = claims == null ? null : claims.get("cts");

        return claim != null && !claim.isNull()
                ? Optional.ofNullable(claim.asString())
                .filter(v -> !v.isEmpty())
                .map(TokenType::valueOf)
                : Optional.empty();
    }

    /**
     * Blacklists an access token.
     *
     * @param accessTokenId The subject of the access token.
     * @param expiryTime The expiry time of the token.
     * @throws BlacklistException If there is a problem with the blacklist datastore.
     */
    public void blacklistAccessToken(String accessTokenId, long expiryTime) throws BlacklistException {
        logMessage("Blacklisting access token.");
        Blacklistable item = new BlacklistItem(accessTokenId, expiryTime);
        tokenBlacklist.get().blacklist(item);
    }

    /**
     * Blacklists an authorization grant.
     *
     * @param providerSettings The OAuth2 Provider settings.
     * @param clientId The client id.
     * @param realm The realm.
     * @param authGrantId The id of the auth grant.
     * @throws BlacklistException If there is a problem with the blacklist datastore.
     */
    public void blacklistAuthGrantId(OAuth2ProviderSettings providerSettings, String clientId, Realm realm,
            String authGrantId) throws BlacklistException, NotFoundException, ServerException {
        logMessage("Blacklisting auth grant.");

        OpenIdConnectClientRegistration clientRegistration = tokenStoreUtils.getClientRegistration(clientId, realm);
        Duration currentTime = Duration.millis(Time.currentTimeMillis());
        Duration accessTokenLifetime = tokenStoreUtils.getAccessTokenLifetime(providerSettings, clientRegistration);

        long expiryTime = currentTime.plus(accessTokenLifetime).getMillis();

        Blacklistable item = new BlacklistItem(authGrantId, expiryTime);
        tokenBlacklist.get().blacklist(item);
    }

    /**
     * Checks if an access token has been revoked.
     *
     * @param claims The JWT token claims.
     * @return true if revoked, false otherwise.
     * @throws BlacklistException If there is a problem with the blacklist datastore.
     */
    private boolean isAccessTokenRevoked(JwtClaimsSet claims) throws BlacklistException {
        if (claims == null) {
            logMessage("Supplied claims are empty, unable to check if access token revoked");
            return true;
        }

        return tokenBlacklist.get().isBlacklisted(new BlacklistItem(claims.getJwtId()))
                || tokenBlacklist.get().isBlacklisted(new BlacklistItem(claims.get("authGrantId").asString()));
    }

    private void verifySignature(Jwt jwt, OAuth2Request request)
            throws NotFoundException, InvalidGrantException, ServerException {
        try {
            Realm realm = getOAuth2ProviderRealm(jwt, request);
            OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request, realm);
            if (jwt instanceof SignedJwt && !jwtTokenHelper.hasValidSignature(providerSettings, (SignedJwt) jwt)) {
                throw new InvalidGrantException();
            }
        } catch (RealmLookupException e) {
            logger.error("Could not find realm for JWT", e);
            throw new NotFoundException("Could not find realm from jwt");
        }
    }

    private Realm getOAuth2ProviderRealm(Jwt jwt, OAuth2Request request) throws RealmLookupException {
        String realmFromJwt = jwt.getClaimsSet().getClaim("realm", String.class);
        return StringUtils.isEmpty(realmFromJwt) ? request.getRealm() : Realms.of(realmFromJwt);
    }

    private void verifyTokenType(String requiredTokenType, Jwt jwt) throws InvalidGrantException {
        if (!requiredTokenType.equals(jwt.getClaimsSet().getClaim("tokenName"))) {
            throw new InvalidGrantException("Token is not an " + requiredTokenType);
        }
    }

    private JsonValue convertToken(StatelessToken token) {
        Map<String, Object> values = new HashMap<>();
        values.put("userName", token.getResourceOwnerId());
        values.put("clientID", token.getClientId());
        values.put("grant_type", token.getTokenType());
        values.put("realm", token.getRealm());
        values.put("expireTime", token.getExpiryTime());
        values.put("id", token.getJwtId());
        values.put("tokenName", token.getTokenName());
        values.put("authGrantId", token.getAuthGrantId());
        values.put("auditTrackingId", token.getAuditTrackingId());
        values.put("scope", token.getScope());
        return JsonValue.json(values);
    }

    private void logMessage(String message, Object... params) {
        logger.debug(getClass().getSimpleName() + "::" + message, params);
    }

    private void logWarning(String message, Object... params) {
        if (logger.isWarnEnabled()) {
            logger.warn(getClass().getSimpleName() + "::" + message, params);
        }
    }

    private void logError(String message, Object... params) {
        if (logger.isErrorEnabled()) {
            logger.error(getClass().getSimpleName() + "::" + message, params);
        }
    }
}
