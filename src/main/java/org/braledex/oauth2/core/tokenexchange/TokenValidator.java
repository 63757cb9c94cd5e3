package org.braledex.oauth2.core.tokenexchange;

import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;

/**
 * Implementations should be able to validate the token of the appropriate type. They should also convert the token
 * to a {@code TokenExchangeSubject} and a {@code TokenExchangeActor} which contains the relevant information needed
 * by {@link TokenExchanger} implementations.
 */
public interface TokenValidator<T extends ExchangeableToken> {

    /**
     * Validate the subject token.
     *
     * @param request The OAuth2 request
     * @param tokenToValidate The subject token
     * @param client The client registration for the client that is making the validation request
     * @param providerSettings The OAuth2 provider configuration
     * @param actor The actor in the token exchange
     * @return a generic subject representing the subject of the token exchange
     * @throws OAuth2Exception if the subject token is invalid
     */
    TokenExchangeSubject<T> validateSubject(OAuth2Request request, String tokenToValidate,
            ClientRegistration client, OAuth2ProviderSettings providerSettings, TokenExchangeActor actor) throws OAuth2Exception;

    /**
     * Validate the actor token.
     *
     * @param request The OAuth2 request
     * @param tokenToValidate The actor token
     * @param client The client registration for the client that is making the validation request
     * @return a generic actor representing the actor of the token exchange
     * @throws OAuth2Exception if the actor token is invalid
     */
    TokenExchangeActor validateActor(OAuth2Request request, String tokenToValidate,
            ClientRegistration client) throws OAuth2Exception;

}
