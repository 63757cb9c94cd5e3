package org.braledex.oauth2.core.tokenexchange.accesstoken;

import java.util.Set;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantTypeAccessTokenGenerator;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.oauth2.token.TokenStore;

/**
 * Provides features for creating access tokens for the purposes of token exchange.
 */
public class TokenExchangeAccessTokenHelper {

    private final TokenStore tokenStore;
    private final GrantTypeAccessTokenGenerator grantTypeAccessTokenGenerator;

    @Inject
    public TokenExchangeAccessTokenHelper(TokenStore tokenStore,
            GrantTypeAccessTokenGenerator grantTypeAccessTokenGenerator) {
        this.tokenStore = tokenStore;
        this.grantTypeAccessTokenGenerator = grantTypeAccessTokenGenerator;
    }

    /**
     * Builds an access token for the token exchange.
     *
     * @param grant The grant
     * @param grantType The grant type
     * @param claims The claims
     * @param request The OAuth2 request
     * @param authTime The authentication time
     * @param scopeSet The scopes
     * @param authLevel The authentication level
     * @param providerSettings The OAuth2 provider configuration
     * @param act The act claim
     * @return the access token
     * @throws ServerException if the access token cannot be created
     * @throws NotFoundException if the provided request cannot contain the given parameters
     * @throws InvalidClientException if an access token cannot be generated for the client
     */
    public AccessToken createAccessToken(Grant grant, String grantType,
            String claims, OAuth2Request request, long authTime, Set<String> scopeSet, Integer authLevel,
            OAuth2ProviderSettings providerSettings, JsonValue act) throws ServerException, NotFoundException,
            InvalidClientException {

        // This delegates to the generator with the token-exchange inputs unchanged. act may be
        // null, for example for impersonation, and then no actor is recorded.
        return grantTypeAccessTokenGenerator.createInitialAccessToken(providerSettings, grant, grantType,
                scopeSet, claims, null, request, authTime, authLevel, act);
    }

    /**
     * Creates the resource owner grant for the token exchange.
     *
     * @param request The initial OAuth2 request
     * @param clientId The ID of the client
     * @param resourceOwnerId The ID of the resource owner
     * @param scopeSet The scope set
     * @return The grant
     * @throws NotFoundException if the request doesn't contain the items needed to run
     * @throws ServerException if grants cannot be accessed
     */
    public Grant createGrant(OAuth2Request request, String clientId, String resourceOwnerId, Set<String> scopeSet)
            throws NotFoundException, ServerException {
        // These calls change the caller's request. Later steps on the same request, such as
        // saveGrantSet in the exchanger, see these client, owner and new-grant-set values.
        request.setContextFor(OAuth2Request.ContextKey.CLIENT_ID, clientId);
        request.setContextFor(OAuth2Request.ContextKey.RESOURCE_OWNER, resourceOwnerId);
        // NEW_GRANT_SET is always set to true, so every exchange starts a new grant set.
        request.setContextFor(OAuth2Request.ContextKey.NEW_GRANT_SET, true);

        // Creating and saving are separate calls. The grant is stored before it is returned for
        // token generation, and a failure in either call propagates with no token created.
        Grant grant = tokenStore.createGrant(clientId, resourceOwnerId, scopeSet, request, TokenStore.CacheStrategy.NONE);
        tokenStore.saveNewGrant(grant, request);
        return grant;
    }

}
