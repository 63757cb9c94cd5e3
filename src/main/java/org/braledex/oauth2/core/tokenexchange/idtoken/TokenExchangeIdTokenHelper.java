package org.braledex.oauth2.core.tokenexchange.idtoken;

import javax.inject.Inject;

import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.ResourceOwner;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.openam.oauth2.token.OpenIdConnectTokenStore;
import org.braledex.openidconnect.OpenIdConnectToken;

/**
 * Used by {@link TokenExchanger TokenExchangers} to create Openid connect tokens in accordance to the
 * token exchange rules.
 */
public class TokenExchangeIdTokenHelper {

    private final OpenIdConnectTokenStore idTokenTokenStore;

    /**
     * Constructor.
     *
     * @param idTokenTokenStore The instance of {@link OpenIdConnectTokenStore}.
     */
    @Inject
    public TokenExchangeIdTokenHelper(OpenIdConnectTokenStore idTokenTokenStore) {
        this.idTokenTokenStore = idTokenTokenStore;
    }

    /**
     * Creates an OpenId Connect Token.
     *
     * @param resourceOwner The resource owner that owns the token.
     * @param client The client that the token is for.
     * @param nonce The nonce of the new token.
     * @param request The {@link OAuth2Request}.
     * @return The generated OpenId Connect Token.
     * @throws OAuth2Exception If unable to generate the token.
     */
    public OpenIdConnectToken createToken(
            final ResourceOwner resourceOwner, final ClientRegistration client, final String nonce,
            final OAuth2Request request) throws OAuth2Exception {
        // Sets the request's resource owner context before the store creates the token, so the
        // request carries that owner during creation.
        request.setContextFor(OAuth2Request.ContextKey.RESOURCE_OWNER, resourceOwner.getId());
        // The client id is passed for both client parameters, so the new token is tied solely to
        // the requesting client.
        return idTokenTokenStore.createOpenIDToken(
                resourceOwner,
                client.getClientId(),
                client.getClientId(),
                nonce,
                request);
    }
}
