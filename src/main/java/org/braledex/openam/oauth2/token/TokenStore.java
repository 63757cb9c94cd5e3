package org.braledex.openam.oauth2.token;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.utils.Time;
import org.braledex.services.context.Context;

/**
 * A Token store for OAuth2 tokens.
 */
public interface TokenStore {

    /**
     * String to ensure that sessions are shared globally when background login is used. If tokens are request on the
     * same client by the same user, but on different realms, same SID is expected.
     */
    String REALM_AGNOSTIC_TOKEN_STORE = "realm-agnostic-token-store";

    /**
     * Persists the fact that specific scopes have been consented to by the specified resource owner to ensure fast
     * repeat consent scenarios. Stores a new {@code Grant} entry in the token store with {@code OAuth2Constants.GRANT}
     * and identifier of "rememberConsent".
     *
     * @param oAuth2Request The OAuth2Request that grant set information will be saved to.
     * @throws ServerException If important information is missing such as the OpenIdConnectClientRegistration.
     * @throws NotFoundException If important information is not found or is the wrong type.
     */
    void saveGrantSet(OAuth2Request oAuth2Request) throws ServerException, NotFoundException;

	/**
	 * Creates a new authorization code.
	 * Generates a locally unique authorization code as part of the authorization response to a client. The lifetime of
	 * the grant is derived from the claims. This implementation captures the authentication context class reference as
	 * a claim.
	 *
	 * @param grant The resource owner's authorization grant.
     * @param redirectUri The redirect URI associated with the authorization request.
	 * @param nonce The nonce from the authorization request.
	 * @param request The OAuth2Request.
	 * @param codeChallenge The PKCE code challenge, or null.
     * @param codeChallengeMethod The PKCE code challenge method, or null.
	 * @return The AuthorizationCode.
	 * @throws ServerException If there was an error during code generation.
	 * @throws NotFoundException If the client information could not be found.
	 */
    AuthorizationCode createAuthorizationCode(Grant grant, String redirectUri, String nonce, OAuth2Request request, String codeChallenge, String codeChallengeMethod)
            throws ServerException, NotFoundException;

    /**
     * Stores an authorization code built by createAuthorizationCode. Use
     * saveUpdatedAuthorizationCode for a code that has already been stored.
     */
    void saveNewAuthorizationCode(AuthorizationCode code, OAuth2Request request) throws ServerException, NotFoundException;

    /**
     * Shortcut that passes the current time as the auth time and no auth level.
     */
    default AccessToken createAccessToken(final Grant grant, final String grantType, final String accessTokenType,
            final String nonce, final String claims, final OAuth2Request request, final Set<String> scope)
            throws ServerException, NotFoundException {
        // The auth time is whole seconds, to match the unit the full overload expects. toSeconds
        // truncates, so 5,999 ms becomes 5 s.
        return createAccessToken(grant, grantType, accessTokenType, nonce, claims, request,
                TimeUnit.MILLISECONDS.toSeconds(Time.currentTimeMillis()), scope, null);
    }

    /**
     * Generates a locally unique access token to access another set of resources on behalf of the client. The lifetime
     * and token type are derived from the claims.
     *
     * @param grant Allows access to a certain set of resources.
     * @param grantType The grant type for which the token is issued.
     * @param accessTokenType The type of the access token.
     * @param nonce A value sent by the client application, and returned in the access token response.
     * @param claims The requested claims.
     * @param request The OAuth2Request.
     * @param authTime The time the resource owner authenticated, in seconds.
     * @param scope The scopes used to generate the access token
     * @param authLevel The authentication level, or {@code null}.
     * @return The AccessToken.
     * @throws ServerException If the current build is the wrong type for this method.
     * @throws NotFoundException If the tokens JWT could not be converted into a string.
     */
    AccessToken createAccessToken(final Grant grant, final String grantType, final String accessTokenType,
            final String nonce, final String claims, final OAuth2Request request, final long authTime,
            final Set<String> scope, final Integer authLevel)
            throws ServerException, NotFoundException;

    /**
     * Stores an access token built by createAccessToken. Of the save methods, only this one can
     * also fail with UnauthorizedClientException, so callers must handle it here.
     */
    void saveNewAccessToken(AccessToken accessToken, OAuth2Request request)
            throws ServerException, NotFoundException, UnauthorizedClientException;

    /**
     * Generates a locally unique refresh token to access another set of resources on behalf of the client.
     *
     * @param grant Allows access to a certain set of resources.
     * @param grantType The grant type for which the token is issued.
     * @param request The OAuth2Request.
     * @param validatedClaims The validated claims, or {@code null}.
     * @param authTime The time the resource owner authenticated.
     * @param authLevel The authentication level, or {@code null}.
     * @return The RefreshToken.
     * @throws ServerException If the refresh token is missing grant info, or something else goes wrong in generation
     * @throws NotFoundException If the tokens JWT could not be converted into a string.
     */
    RefreshToken createRefreshToken(Grant grant, String grantType, OAuth2Request request, String validatedClaims,
            long authTime, Integer authLevel) throws ServerException, NotFoundException;

    /**
     * Stores a refresh token built by createRefreshToken. Use saveUpdatedRefreshToken for a token
     * that has already been stored.
     */
    void saveNewRefreshToken(RefreshToken refreshToken, OAuth2Request request)
            throws ServerException, NotFoundException;

    /**
     * Update a previously saved refresh token.
     *
     * @param refreshToken The refresh token.
     * @param request The OAuth2Request.
     * @throws NotFoundException If the token is missing important information.
     * @throws ServerException If the OAuth2 provider requesting the token cannot be found.
     */
    void saveUpdatedRefreshToken(RefreshToken refreshToken, OAuth2Request request) throws NotFoundException, ServerException;

	/**
	 * Gets the authorization code with the given code value.
	 *
	 * @param request The OAuth2Request.
	 * @param code The code value that the authorization code is stored against.
	 * @return The stored authorization code.
	 * @throws InvalidGrantException If no token with the given {@code code} exists.
	 * @throws ServerException If incorrect information regarding the OAuth2 provider is available.
	 * @throws NotFoundException If the requested realm cannot be found.
	 */
    AuthorizationCode readAuthorizationCode(OAuth2Request request, String code)
            throws InvalidGrantException, ServerException, NotFoundException;

    /**
     * Update a previously saved authorization code.
     *
     * @param request The OAuth2Request.
     * @param authorizationCode The authorization code.
     * @throws NotFoundException If the token is missing important information.
     * @throws ServerException If the OAuth2 provider requesting the token cannot be found.
     */
    void saveUpdatedAuthorizationCode(OAuth2Request request, AuthorizationCode authorizationCode) throws NotFoundException, ServerException;

    /**
     * Update a previously saved access token.
     *
     * @param request The OAuth2Request.
     * @param accessToken The AccessToken.
     * @throws NotFoundException If the token is missing important information.
     * @throws ServerException If the OAuth2 provider requesting the token cannot be found.
     */
    void saveUpdatedAccessToken(OAuth2Request request, AccessToken accessToken) throws NotFoundException, ServerException;

    /**
     * Uses CacheStrategy.REQUEST, so the result may come from the request-local cache and may
     * populate it. Call the three-argument overload with NONE to bypass the cache.
     */
    default AccessToken readAccessToken(OAuth2Request request, String tokenId)
            throws ServerException, InvalidGrantException, NotFoundException {
        return readAccessToken(request, tokenId, CacheStrategy.REQUEST);
    }

    /**
     * Attempts to read an access token based on the provided {@code tokenId}.
     *
     * @param request The OAuth2Request.
     * @param tokenId The id of the access token.
     * @param cacheStrategy Whether to attempt to use/update the request cache.
     * @return An access token.
     * @throws ServerException If the token store fails.
     * @throws InvalidGrantException If no token with the given {@code tokenId}.
     * @throws NotFoundException If the requested realm cannot be found.
     */
    AccessToken readAccessToken(OAuth2Request request, String tokenId, CacheStrategy cacheStrategy)
            throws ServerException, InvalidGrantException, NotFoundException;

    /**
     * Unlike readAccessToken, this takes no cache strategy.
     */
    RefreshToken readRefreshToken(OAuth2Request request, String tokenId) throws ServerException, InvalidGrantException, NotFoundException;

    /**
     * Deletes all stored tokens that are associated with the given grant identifier in the given realm.
     *
     * @param request Provides context for the ops.
     * @param realm The realm from which to revoke the grant.
     * @param grantId The id of the grant.
     * @throws ServerException If the realm associated with the grantId cannot be found.
     * @throws NotFoundException If one of the tokens associated with the grant could not be deleted.
     */
    void revokeGrant(OAuth2Request request, Realm realm, String grantId) throws ServerException, NotFoundException;

    /**
     * Deletes all stored tokens that are associated with the given grant identifier in the given realm.
     *
     * @param request Provides context for the ops.
     * @param realm The realm from which to revoke the grant.
     * @param grantId The id of the grant.
     * @param tokenId The id of a token of the grant, or {@code null}.
     * @throws ServerException If the realm associated with the grantId cannot be found.
     * @throws NotFoundException If one of the tokens associated with the grant could not be deleted.
     */
    void revokeGrant(OAuth2Request request, Realm realm, String grantId, String tokenId) throws ServerException, NotFoundException;

    /**
     * Variant that takes a Context instead of an OAuth2Request and has no token id. It throws the
     * same exceptions as the request-based overloads.
     */
    void revokeGrant(Context context, Realm realm, String grantId)
            throws ServerException, NotFoundException;

    /**
     * Creates an implicit grant.
     *
     * Generates grant information for an implicit grant type. This information contains details on which resource owner
     * authorized this grant and which clients have access to which secured resources.
     *
     * @param clientId The client ID.
     * @param resourceOwnerId The resource owner ID.
     * @param request The request.
     * @param scopes The scopes to be granted to this token.
     * @return The grant info.
     * @throws NotFoundException If the user is not found.
     */
    Grant createGrant(String clientId, String resourceOwnerId, Set<String> scopes, OAuth2Request request, CacheStrategy cacheStrategy)
            throws NotFoundException, ServerException;

    /**
     * Creates a non-implicit grant.
     *
     * Generates grant information for a non-implicit grant type. This information contains details on which resource owner
     * authorized this grant and which clients have access to which secured resources.
     *
     * @param clientId The client ID.
     * @param resourceOwnerId The resource owner ID.
     * @param request The request.
     * @param grantId The grant ID.
     * @return The grant info.
     * @throws NotFoundException If the user is not found.
     */
    Grant createGrant(String clientId, String resourceOwnerId, OAuth2Request request, String grantId) throws NotFoundException, ServerException;

    /**
     * Generates and persists grant information given a set of access tokens, refresh tokens and authorization codes
     * associated with the grant.
     *
     * @param request The OAuth2Request.
     * @param grant The grant, containing a set of access/refresh tokens and authorization code.
     */
     void saveNewGrant(Grant grant, OAuth2Request request) throws ServerException, NotFoundException;

    /**
     * Update a previously saved grant.
     *
     * @param request The OAuth2Request.
     * @param grant The grant, containing a set of access/refresh tokens and authorization code.
     * @throws NotFoundException If the grant is missing important information.
     * @throws ServerException If the OAuth2 provider requesting the token cannot be found.
     */
    void saveUpdatedGrant(OAuth2Request request, Grant grant) throws ServerException, NotFoundException;

    /**
     * Gets grant info for all the stored grants.
     *
     * @param realm The realm to search within.
     * @param username username of the grant owner.
     * @return A list of grant info for every user/client combination.
     * @throws ServerException If there was an error whilst trying to get all grants.
     */
    List<GrantWithExpiry> findAllGrants(Realm realm, String username) throws ServerException, NotFoundException;

    /**
     * Deletes a previously saved access token.
     * @param request The OAuth2Request.
     * @param tokenId The id of the access token to be deleted.
     * @param auditTrackingId The audit tracking id of the token.
     * @throws ServerException If unable to get the access token.
     */
    void deleteAccessToken(OAuth2Request request, String tokenId, String auditTrackingId) throws ServerException, NotFoundException, InvalidGrantException;

    /**
     * Deletes a previously saved refresh token.
     * @param request The OAuth2Request.
     * @param tokenId The id of the refresh token to be deleted.
     * @throws ServerException If unable to get the refresh token.
     */
    void deleteRefreshToken(OAuth2Request request, String tokenId) throws ServerException, NotFoundException, InvalidGrantException;

    /**
     * Reads a token by id without naming its kind. It fails with the same three exceptions as
     * readAccessToken.
     */
    IntrospectableToken read(OAuth2Request request, String tokenId) throws ServerException, InvalidGrantException, NotFoundException;

    /**
     * Enumerates the various cache control options.
     */
    enum CacheStrategy {
        /** May read from and/or write to the request-local cache, if available. */
        REQUEST,
        /** Will not read from or write to request-local cache, even if available. */
        NONE
    }
}
