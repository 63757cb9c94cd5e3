package org.braledex.oauth2.core.tokenexchange;

import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;

/**
 * The interface for classes that take one token type and
 * return another type. The implementation's exchange methods
 * will use the subject token and return a {@link TokenExchangeToken}
 * representing the new token.
 */
public interface TokenExchanger<T extends ExchangeableToken> {

    /**
     * Creates a new token based on the incoming token, client for the request,
     * and the scopes given (the scopes are assumed to be valid for the client, so no
     * additional validation is needed). The request is supplied if necessary, but should not be
     * changed in any way internally by the implementation. The providerSettings represents
     * the current context of the OAuth 2 provider when the request was made.
     *
     * @param request The request parameter map of extended values for the exchanger.
     * @param client The client used for the {@link OAuth2Request}.
     * @param subject The subject to represent in the new token.
     * @param providerSettings The current OAuth 2 provider settings.
     * @param scopes The desired list of scopes for the new token.
     * @return The new token.
     * @throws OAuth2Exception for any error during the exchange.
     */
    TokenExchangeToken impersonationExchange(OAuth2Request request, ClientRegistration client,
            TokenExchangeSubject<T> subject, OAuth2ProviderSettings providerSettings, Set<String> scopes)
            throws OAuth2Exception;

    /**
     * Creates a new token based on the incoming token, client for the request,
     * and the scopes given (the scopes are assumed to be valid for the client, so no
     * additional validation is needed). The request is supplied if necessary, but should not be
     * changed in any way internally by the implementation. The providerSettings represents
     * the current context of the OAuth 2 provider when the request was made.
     *
     * @param request The request parameter map of extended values for the exchanger.
     * @param client The client used for the {@link OAuth2Request}.
     * @param subject The subject to represent in the new token.
     * @param act The new act claim for the delegation.
     * @param providerSettings The current OAuth 2 provider settings.
     * @param scopes The desired list of scopes for the new token.
     * @return The new token.
     * @throws OAuth2Exception for any error during the exchange.
     */
    TokenExchangeToken delegationExchange(OAuth2Request request, ClientRegistration client,
            TokenExchangeSubject<T> subject, JsonValue act, OAuth2ProviderSettings providerSettings, Set<String> scopes)
            throws OAuth2Exception;

}
