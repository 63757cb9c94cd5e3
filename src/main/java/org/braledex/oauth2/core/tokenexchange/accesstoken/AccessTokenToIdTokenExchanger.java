/*
 * Exchanges a validated access token for an OpenID Connect ID token about the same resource owner.
 * It looks up the owner's identity in the request's realm and rebuilds a ResourceOwner from the
 * access token's auth time and level. The ID token helper then builds the token for the requesting
 * client, and delegation also writes the act claim into it. Nothing is saved to a token store
 * here, and the provider settings are not used.
 */
package org.braledex.oauth2.core.tokenexchange.accesstoken;

import com.sun.identity.idm.AMIdentity;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.ResourceOwner;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeSubject;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeToken;
import org.braledex.oauth2.core.tokenexchange.TokenExchanger;
import org.braledex.oauth2.core.tokenexchange.idtoken.TokenExchangeIdTokenHelper;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openidconnect.OpenIdConnectToken;

public class AccessTokenToIdTokenExchanger implements TokenExchanger<AccessToken> {

    private final CoreWrapper coreWrapper;
    private final TokenExchangeIdTokenHelper idTokenHelper;


    @Inject
    public AccessTokenToIdTokenExchanger(CoreWrapper coreWrapper, TokenExchangeIdTokenHelper idTokenHelper) {
        this.coreWrapper = coreWrapper;
        this.idTokenHelper = idTokenHelper;
    }

    @Override
    public TokenExchangeToken impersonationExchange(OAuth2Request request, ClientRegistration client,
            TokenExchangeSubject<AccessToken> subject, OAuth2ProviderSettings providerSettings, Set<String> validScopes) throws OAuth2Exception {
        return createNewOpenIdConnectToken(request, client, subject, validScopes, null);
    }

    @Override
    public TokenExchangeToken delegationExchange(OAuth2Request request, ClientRegistration client,
            TokenExchangeSubject<AccessToken> subject, JsonValue act,
            OAuth2ProviderSettings providerSettings, Set<String> validScopes) throws OAuth2Exception {
        return createNewOpenIdConnectToken(request, client, subject, validScopes, act);
    }

    private TokenExchangeToken createNewOpenIdConnectToken(OAuth2Request request, ClientRegistration client,
                                                           TokenExchangeSubject<AccessToken> subject,
                                                           Set<String> validScopes, JsonValue act) throws OAuth2Exception {

        AccessToken token = subject.token();
        String resourceOwnerId = token.getResourceOwnerId();
        // The realm comes from the current request, not from the subject token.
        AMIdentity id = coreWrapper.getIdentity(resourceOwnerId, request.getRealm());

        // The token holds auth time in seconds, but ResourceOwner takes milliseconds. For example,
        // 1,500 seconds becomes 1,500,000.
        long authTimeMillis = TimeUnit.SECONDS.toMillis(token.getAuthTimeSeconds());
        ResourceOwner resourceOwner = new ResourceOwner(resourceOwnerId, id, authTimeMillis, token.getAuthLevel());

        // The nonce from the original access token is carried into the ID token.
        OpenIdConnectToken openIdConnectToken = idTokenHelper.createToken(resourceOwner, client, token.getNonce(), request);

        // Only a delegation exchange passes a non-null act. It is added after the helper builds
        // the token, so it ends up among that token's claims.
        if (act != null) {
            openIdConnectToken.put("act", act);
        }

        // The exp claim is passed through without conversion. The scope reported is validScopes
        // rather than a scope read from the issued token.
        return new TokenExchangeToken(openIdConnectToken, "urn:ietf:params:oauth:token-type:id_token",
                "Bearer", openIdConnectToken.get("exp").asLong(), validScopes);
    }


}
