/*
 * Turns a validated id-token subject into a new, stored bearer access token for the requesting
 * client. Both exchange methods go through createNewAccessToken and differ only in the actor
 * claim: null for impersonation, the caller's act JSON for delegation. The subject's sub is
 * resolved in the request realm to a universal id, a grant is built from it with the already
 * validated scopes, and the helper mints the access token carrying the id-token's auth_time and
 * the client's token-exchange auth level. The token and the request's grant set are saved in the
 * TokenStore before the response wrapper is returned.
 */
package org.braledex.oauth2.core.tokenexchange.idtoken;

import com.google.inject.Inject;
import com.sun.identity.idm.CompoundIdentity;

import java.util.Set;
import java.util.concurrent.TimeUnit;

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
import org.braledex.oauth2.core.tokenexchange.accesstoken.TokenExchangeAccessTokenHelper;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openidconnect.OpenIdConnectToken;

/**
 * {@link TokenExchanger} implementing RFC 8693 - OAuth 2.0 Token Exchange.
 *
 * This implementation exchanges a specific acceptable id-token handled by a
 * {@link org.braledex.oauth2.core.tokenexchange.TokenValidator} into an access token.
 *
 */
public class IdTokenToAccessTokenExchanger implements TokenExchanger<OpenIdConnectToken> {

    /**
     * Builds both the grant and the access token; this class only resolves the owner, persists the
     * result and wraps it.
     */
    private final TokenExchangeAccessTokenHelper tokenExchangeAccessTokenHelper;
    /**
     * Receives the new access token and the request's grant set.
     */
    private final TokenStore tokenStore;

    /**
     * constructor.
     *
     * @param tokenExchangeAccessTokenHelper An instance of {@link TokenExchangeAccessTokenHelper}.
     * @param tokenStore An instance of {@link TokenStore}.
     */
    @Inject
    public IdTokenToAccessTokenExchanger(final TokenExchangeAccessTokenHelper tokenExchangeAccessTokenHelper,
                                         final TokenStore tokenStore) {
        this.tokenExchangeAccessTokenHelper = tokenExchangeAccessTokenHelper;
        this.tokenStore = tokenStore;
    }

    @Override
    public TokenExchangeToken impersonationExchange(
            OAuth2Request request, ClientRegistration client, TokenExchangeSubject<OpenIdConnectToken> exchangerSubject,
            OAuth2ProviderSettings providerSettings, Set<String> validScopes) throws OAuth2Exception {
        // Impersonation passes a null act, so the issued token names only the subject and carries
        // no actor claim.
        return createNewAccessToken(request, client, exchangerSubject, providerSettings, validScopes, null);
    }

    @Override
    public TokenExchangeToken delegationExchange(
            OAuth2Request request, ClientRegistration client, TokenExchangeSubject<OpenIdConnectToken> exchangerSubject,
            JsonValue act, OAuth2ProviderSettings providerSettings, Set<String> validScopes) throws OAuth2Exception {
        // Delegation forwards the act JSON unchanged into the new access token.
        return createNewAccessToken(request, client, exchangerSubject, providerSettings, validScopes, act);
    }

    private TokenExchangeToken createNewAccessToken(OAuth2Request request, ClientRegistration client,
                                                    TokenExchangeSubject<OpenIdConnectToken> exchangerSubject,
                                                    OAuth2ProviderSettings providerSettings,
                                                    Set<String> validScopes,
                                                    JsonValue act) throws NotFoundException,
            ServerException,
            InvalidClientException,
            UnauthorizedClientException {
        OpenIdConnectToken token = exchangerSubject.token();
        final String tokenSub = exchangerSubject.getTokenSub();
        // The same realm path is used to parse the sub as a compound identity and to render its
        // universal id, so the resource owner id depends on the request's realm.
        String realm = request.getRealm().asPath();
        CompoundIdentity subCompoundIdentity = CompoundIdentity.getCompoundIdentity(tokenSub, realm);
        String resourceOwnerId = subCompoundIdentity.getUniversalId(realm);
        // The grant is bound to the requesting client's id, not to whatever audience the incoming
        // id-token had.
        Grant grant = tokenExchangeAccessTokenHelper.createGrant(
                request,
                client.getClientId(),
                resourceOwnerId,
                validScopes);
        // The id-token's auth_time is passed on so that the new token reflects when the user
        // originally authenticated, not when the exchange happened.
        AccessToken accessToken = tokenExchangeAccessTokenHelper.createAccessToken(
                grant,
                "urn:ietf:params:oauth:grant-type:token-exchange",
                null,
                request,
                token.get("auth_time").asLong(),
                validScopes,
                client.getTokenExchangeAuthLevel(),
                providerSettings,
                act);
        // Persisted before returning, so the caller only ever receives a token that is already in
        // the store.
        tokenStore.saveNewAccessToken(accessToken, request);
        tokenStore.saveGrantSet(request);
        // getExpiryTime is treated as milliseconds and divided down to whole seconds, e.g.
        // 1700000000123 becomes 1700000000; the scope reported is read back from the issued token
        // rather than taken from validScopes.
        return new TokenExchangeToken(
                accessToken,
                "urn:ietf:params:oauth:token-type:access_token",
                "Bearer",
                TimeUnit.MILLISECONDS.toSeconds(accessToken.getExpiryTime()),
                accessToken.getScope());
    }
}
