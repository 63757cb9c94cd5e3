package org.braledex.oauth2.core;

import java.util.Set;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.oauth2.token.TokenStore;

/**
 * Creates the access token a grant type issues, with a refresh token when the realm issues them.
 */
public class GrantTypeAccessTokenGenerator {

    private final TokenStore tokenStore;

    /**
     * Creates the generator.
     *
     * @param tokenStore The token store.
     */
    @Inject
    public GrantTypeAccessTokenGenerator(TokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }

    /**
     * Creates an access token, not yet saved. A refresh token, when the realm issues them, is saved and
     * named in the access token's response.
     *
     * @param providerSettings The realm's settings.
     * @param grant The grant.
     * @param grantType The grant type.
     * @param scope The scope.
     * @param claims The requested claims, or null.
     * @param nonce The nonce, or null.
     * @param request The request.
     * @param authTime The time the resource owner authenticated, in epoch seconds.
     * @param authLevel The auth level, or null.
     * @param act The act claim, or null.
     * @return The access token.
     * @throws ServerException If a token cannot be made.
     * @throws NotFoundException If the realm has no provider.
     */
    public AccessToken createInitialAccessToken(OAuth2ProviderSettings providerSettings, Grant grant,
            String grantType, Set<String> scope, String claims, String nonce, OAuth2Request request, long authTime,
            Integer authLevel, JsonValue act) throws ServerException, NotFoundException {
        AccessToken accessToken = tokenStore.createAccessToken(grant, grantType, "Bearer", nonce, claims, request,
                authTime, scope, authLevel);
        if (act != null) {
            accessToken.setAct(act);
        }
        if (providerSettings.issueRefreshTokens()) {
            RefreshToken refreshToken = tokenStore.createRefreshToken(grant, null, request, claims, authTime,
                    authLevel);
            tokenStore.saveNewRefreshToken(refreshToken, request);
            accessToken.addExtraData("refresh_token", refreshToken::getTokenId);
        }
        return accessToken;
    }
}
