/*
 * Validates a raw id_token string given as a subject or actor token and wraps it for the exchange
 * flow. Both validate methods cast the client to OpenIdConnectClientRegistration and share
 * getIdToken, which parses the JWT, has IdTokenInfo confirm it is an id-token for that client,
 * extracts its claims and rejects a token whose exp has passed. The exceptions listed in its
 * catch, and expiry, are all reported as NotFoundException. The two nested wrappers expose the
 * token's sub and audit tracking id without altering the token.
 */
package org.braledex.oauth2.core.tokenexchange.idtoken;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2Jwt;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.BadRequestException;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeActor;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeSubject;
import org.braledex.oauth2.core.tokenexchange.TokenValidator;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.openidconnect.OpenIdConnectToken;
import org.braledex.openidconnect.restlet.IdTokenInfo;

/**
 * Implementation of {@link TokenValidator} of {@link OpenIdConnectToken}, that validates a provided
 * id_token as an acceptable input type for an {@link TokenExchanger} to operate.
 *
 * This implementation returns the provided OpenIdConnectToken as both actor
 * and token exchange subjects without any transformation.
 */
public class OidcIdTokenValidator implements TokenValidator<OpenIdConnectToken> {

    /**
     * Performs the id-token checks against the request and client.
     */
    private IdTokenInfo idTokenInfo;

    /**
     * Constructor.
     *
     * @param idTokenInfo Instance of {@link IdTokenInfo} used for validation.
     */
    @Inject
    public OidcIdTokenValidator(IdTokenInfo idTokenInfo) {
        this.idTokenInfo = idTokenInfo;
    }

    @Override
    public TokenExchangeActor validateActor(final OAuth2Request request,
                                            final String tokenToValidate,
                                            final ClientRegistration client) throws OAuth2Exception {
        // The client must be an OpenIdConnectClientRegistration; this cast is outside getIdToken's
        // try block, so a mismatch surfaces as ClassCastException rather than NotFoundException.
        OpenIdConnectToken idToken = getIdToken(tokenToValidate, request, (OpenIdConnectClientRegistration) client);
        return new IdTokenTokenExchangeActor(idToken);
    }

    @Override
    public TokenExchangeSubject<OpenIdConnectToken> validateSubject(
            OAuth2Request request, String tokenToValidate, ClientRegistration client,
            OAuth2ProviderSettings providerSettings, TokenExchangeActor actor) throws OAuth2Exception {
        OpenIdConnectToken idToken = getIdToken(tokenToValidate, request, (OpenIdConnectClientRegistration) client);
        // providerSettings and actor are not consulted; the subject depends only on the token
        // string and the client.
        return new OpenIdConnectTokenTokenExchangeSubject(idToken);
    }

    private OpenIdConnectToken getIdToken(String tokenToValidate,
                                          OAuth2Request request,
                                          OpenIdConnectClientRegistration client) throws NotFoundException {
        OpenIdConnectToken idToken;
        try {
            // Claims are extracted only after validateJwtIsIdToken returns, so an id-token for a
            // different client never reaches the wrapper.
            OAuth2Jwt oAuth2Jwt = OAuth2Jwt.create(tokenToValidate);
            idTokenInfo.validateJwtIsIdToken(request, oAuth2Jwt, client);
            idToken = OpenIdConnectToken.nonSerialisable(oAuth2Jwt.getSignedJwt().getClaimsSet());
        } catch (InvalidJwtException
                | InvalidClientException
                | BadRequestException
                | InvalidRequestException
                | ServerException
                | ClassCastException e) {
            // The cause is kept, so the underlying parse or validation error stays available on
            // the thrown exception.
            throw new NotFoundException("Failed to get id token.", e);
        }
        // the exp claim is in seconds
        if (TimeUnit.SECONDS.toMillis(idToken.get("exp").asLong()) < Time.currentTimeMillis()) {
            throw new NotFoundException("Token has expired.");
        }
        return idToken;
    }

    /**
     * Hands the validated token to exchangers unchanged; token returns the same instance it was
     * given.
     */
    private static class OpenIdConnectTokenTokenExchangeSubject implements TokenExchangeSubject<OpenIdConnectToken> {

        private final OpenIdConnectToken idToken;

        public OpenIdConnectTokenTokenExchangeSubject(OpenIdConnectToken idToken) {
            this.idToken = idToken;
        }

        @Override
        public String getAuditId() {
            return idToken.getAuditTrackingId();
        }

        @Override
        public OpenIdConnectToken token() {
            return idToken;
        }

        @Override
        public String getTokenSub() {
            // sub is read from the claims on every call rather than cached, so it always matches
            // the wrapped token.
            return idToken.get("sub").asString();
        }
    }

    /**
     * Offers only the actor's sub and audit id; unlike the subject wrapper it gives no access to
     * the token itself.
     */
    private static class IdTokenTokenExchangeActor implements TokenExchangeActor {

        private final OpenIdConnectToken idToken;

        public IdTokenTokenExchangeActor(OpenIdConnectToken idToken) {
            this.idToken = idToken;
        }

        @Override
        public String getTokenSub() {
            return idToken.get("sub").asString();
        }

        @Override
        public String getAuditId() {
            return idToken.getAuditTrackingId();
        }
    }
}
