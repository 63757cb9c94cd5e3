package org.braledex.oauth2.core;

import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.openam.oauth2.OAuth2UrisFactory;

/**
 * Handles the token requests of one grant type: authenticates the client, checks the request's parameters, then
 * issues the token.
 */
public abstract class GrantTypeHandler {

    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final ClientAuthenticator clientAuthenticator;
    private final GrantType grantType;
    private final GrantTypeValidator grantTypeValidator;

    /**
     * Constructs a new GrantTypeHandler.
     *
     * @param providerSettingsFactory The provider settings factory.
     * @param urisFactory The URIs factory.
     * @param clientAuthenticator The client authenticator.
     * @param grantType The grant type handled.
     * @param grantTypeValidator The request parameter validator.
     */
    protected GrantTypeHandler(OAuth2ProviderSettingsFactory providerSettingsFactory, OAuth2UrisFactory urisFactory,
            ClientAuthenticator clientAuthenticator, GrantType grantType, GrantTypeValidator grantTypeValidator) {
        this.providerSettingsFactory = providerSettingsFactory;
        this.clientAuthenticator = clientAuthenticator;
        this.grantType = grantType;
        this.grantTypeValidator = grantTypeValidator;
    }

    /**
     * Handles a token request.
     *
     * @param request The OAuth2 request.
     * @return The issued token and the response's values.
     * @throws OAuth2Exception If the client or the request is refused.
     */
    public AccessTokenWrapper handle(OAuth2Request request) throws OAuth2Exception {
        ClientRegistration client = clientAuthenticator.authenticate(request);
        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        grantTypeValidator.validateRequest(request, grantType);
        return handle(request, client, providerSettings);
    }

    /**
     * Issues the token for an authenticated client.
     *
     * @param request The OAuth2 request.
     * @param client The client.
     * @param providerSettings The realm's provider settings.
     * @return The issued token and the response's values.
     * @throws OAuth2Exception If the token cannot be issued.
     */
    protected abstract AccessTokenWrapper handle(OAuth2Request request, ClientRegistration client,
            OAuth2ProviderSettings providerSettings) throws OAuth2Exception;
}
