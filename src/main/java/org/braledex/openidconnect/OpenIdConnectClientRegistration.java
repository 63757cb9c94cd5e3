package org.braledex.openidconnect;

import com.sun.identity.idm.AMIdentity;

import java.net.URL;
import java.util.Set;

import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.ServerException;

/**
 * The registration of an OpenID Connect client.
 */
public interface OpenIdConnectClientRegistration extends ClientRegistration {

    /**
     * Returns the client's identity.
     *
     * @return The client's agent identity.
     */
    AMIdentity getIdentity();

    /**
     * Returns the JWS algorithm the client's ID tokens are signed with.
     *
     * @return The algorithm's name, such as "RS256".
     */
    String getIDTokenSignedResponseAlgorithm();

    /**
     * Returns the subject the client sees for a user: the user's id for public subjects, a client-specific
     * pseudonym for pairwise subjects.
     *
     * @param id The user's id.
     * @param providerSettings The realm's provider settings.
     * @return The subject.
     * @throws ServerException If the subject cannot be computed.
     */
    String getSubValue(String id, OAuth2ProviderSettings providerSettings) throws ServerException;

    /**
     * Returns the lifetime of the client's ID tokens.
     *
     * @param providerSettings The realm's provider settings.
     * @return The lifetime in milliseconds.
     * @throws ServerException If the settings cannot be read.
     */
    long getJwtTokenLifeTime(OAuth2ProviderSettings providerSettings) throws ServerException;

    /**
     * Returns the lifetime of the client's authorization codes.
     *
     * @param providerSettings The realm's provider settings.
     * @return The lifetime in milliseconds.
     * @throws ServerException If the settings cannot be read.
     */
    long getAuthorizationCodeLifeTime(OAuth2ProviderSettings providerSettings) throws ServerException;

    /**
     * Returns the lifetime of the client's access tokens.
     *
     * @param providerSettings The realm's provider settings.
     * @return The lifetime in milliseconds.
     * @throws ServerException If the settings cannot be read.
     */
    long getAccessTokenLifeTime(OAuth2ProviderSettings providerSettings) throws ServerException;

    /**
     * Returns the lifetime of the client's refresh tokens.
     *
     * @param providerSettings The realm's provider settings.
     * @return The lifetime in milliseconds; negative for tokens that never expire.
     * @throws ServerException If the settings cannot be read.
     */
    long getRefreshTokenLifeTime(OAuth2ProviderSettings providerSettings) throws ServerException;

    /**
     * Signs claims as a JWT for the client with its ID token signing algorithm, then encrypts it to the
     * client's key when the client asks for encrypted ID tokens.
     *
     * @param claims The claims.
     * @return The JWT.
     * @throws ServerException If no key is available.
     */
    Jwt createIDTokenJwt(JwtClaimsSet claims) throws ServerException;

    /**
     * Checks the signature of an ID token issued for the client, with the key {@link #createIDTokenJwt} signs with.
     *
     * @param jwt The ID token.
     * @return true if it is signed and the signature verifies.
     * @throws ServerException If no key is available.
     */
    boolean verifyIdTokenSignature(SignedJwt jwt) throws ServerException;

    /**
     * Returns the request URIs the client registered.
     *
     * @return The URIs.
     */
    Set<String> getPreRegisteredRequestUris();

    /**
     * Checks that a request object JWT is signed by the client, or unsigned.
     *
     * @param request The OAuth2 request.
     * @param jwt The request object.
     * @return The signed request object.
     * @throws InvalidRequestException If the JWT is not a signed JWT or its signature does not verify.
     * @throws ServerException If the client's keys cannot be read.
     */
    SignedJwt verifyJwtRequestParameter(OAuth2Request request, Jwt jwt)
            throws InvalidRequestException, ServerException;

    /**
     * Returns the client's back-channel logout URL.
     *
     * @return The URL, or null when the client has none.
     */
    URL getBackChannelLogoutUrl();

    /**
     * Whether the client needs the sid claim in logout tokens.
     *
     * @return true if the client needs it.
     */
    boolean getBackChannelSessionIdRequired();
}
