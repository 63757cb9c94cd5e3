/*
 * Exchanges a validated access token for a new access token issued to the requesting client,
 * keeping the subject token's resource owner, authentication time and authentication level.
 * Impersonation and delegation take the same path and differ only in whether an act value is
 * passed along. The helper first builds a grant and then the token, the token store saves the
 * token and the grant set, and the result is wrapped as a token-exchange response.
 */
package org.braledex.oauth2.core.tokenexchange.accesstoken;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeSubject;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeToken;
import org.braledex.oauth2.core.tokenexchange.TokenExchanger;
import org.braledex.openam.oauth2.token.TokenStore;

public class AccessTokenToAccessTokenExchanger implements TokenExchanger<AccessToken> {

    private final TokenStore tokenStore;
    private final TokenExchangeAccessTokenHelper tokenExchangeAccessTokenHelper;

    @Inject
    public AccessTokenToAccessTokenExchanger(TokenStore tokenStore, TokenExchangeAccessTokenHelper tokenExchangeAccessTokenHelper) {
        this.tokenStore = tokenStore;
        this.tokenExchangeAccessTokenHelper = tokenExchangeAccessTokenHelper;
    }

    @Override
    public TokenExchangeToken impersonationExchange(OAuth2Request request, ClientRegistration client,
            TokenExchangeSubject<AccessToken> subject, OAuth2ProviderSettings providerSettings, Set<String> validScopes) throws OAuth2Exception {
        // Passes null as act, so this is the only difference from a delegation exchange.
        return createNewAccessToken(request, client, subject, providerSettings, validScopes, null);
    }

    @Override
    public TokenExchangeToken delegationExchange(OAuth2Request request, ClientRegistration client,
            TokenExchangeSubject<AccessToken> subject, JsonValue act, OAuth2ProviderSettings providerSettings, Set<String> validScopes) throws OAuth2Exception {
        return createNewAccessToken(request, client, subject, providerSettings, validScopes, act);
    }

    private TokenExchangeToken createNewAccessToken(OAuth2Request request, ClientRegistration client,
            TokenExchangeSubject<AccessToken> subject, OAuth2ProviderSettings providerSettings, Set<String> validScopes, JsonValue act) throws NotFoundException, ServerException, InvalidClientException, UnauthorizedClientException {
        AccessToken token = subject.token();

        // The grant names the requesting client, not the subject token's client. createGrant also
        // puts the client id, the resource owner and NEW_GRANT_SET=true into the request context.
        Grant grant = tokenExchangeAccessTokenHelper.createGrant(request, client.getClientId(), token.getResourceOwnerId(), validScopes);

        // Claims are null. Auth time and auth level are copied from the subject token, so the new
        // token reports the original authentication rather than this exchange.
        AccessToken accessToken = tokenExchangeAccessTokenHelper
                .createAccessToken(grant, "urn:ietf:params:oauth:grant-type:token-exchange", null, request,
                        token.getAuthTimeSeconds(), validScopes, token.getAuthLevel(), providerSettings, act);

        tokenStore.saveNewAccessToken(accessToken, request);
        // saveGrantSet receives only the request, whose context createGrant filled in earlier, so
        // this call has to follow grant creation.
        tokenStore.saveGrantSet(request);

        // The expiry is converted from milliseconds to seconds with truncation, so 3,599,999
        // becomes 3,599. The scope reported is the new token's own scope.
        return new TokenExchangeToken(accessToken, "urn:ietf:params:oauth:token-type:access_token",
                "Bearer", TimeUnit.MILLISECONDS.toSeconds(accessToken.getExpiryTime()),
                accessToken.getScope());
    }
}
