/*
 * Re-issues an id-token for the requesting client. The subject's sub is resolved to an identity in
 * the request realm, a ResourceOwner is built from it with the original auth_time, and
 * TokenExchangeIdTokenHelper mints a new OpenID Connect token for that client. The acr claim is
 * always copied from the incoming token, the ops and sid claims only when present, and the act
 * claim is added only for delegation. Nothing is stored by this class itself; any persistence is
 * left to the helper and its token store.
 */
package org.braledex.oauth2.core.tokenexchange.idtoken;

import com.google.inject.Inject;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.CompoundIdentity;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.ResourceOwner;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeSubject;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeToken;
import org.braledex.oauth2.core.tokenexchange.TokenExchanger;
import org.braledex.openidconnect.OpenIdConnectToken;

/**
 * {@link TokenExchanger} implementing RFC 8693 - OAuth 2.0 Token Exchange.
 *
 * This implementation exchanges a specific acceptable id-token to an id-token
 * replacing the audience with that of the provided client.
 *
 */
public class IdTokenToIdTokenExchanger implements TokenExchanger<OpenIdConnectToken> {

    /**
     * Sets the request's resource-owner context and asks the id-token store to create the token,
     * passing the client id twice.
     */
    private final TokenExchangeIdTokenHelper idTokenHelper;

    /**
     * constructor.
     *
     * @param idTokenHelper The {@link TokenExchangeIdTokenHelper} instance.
     */
    @Inject
    public IdTokenToIdTokenExchanger(final TokenExchangeIdTokenHelper idTokenHelper) {
        this.idTokenHelper = idTokenHelper;
    }

    @Override
    public TokenExchangeToken impersonationExchange(OAuth2Request request,
                                                    ClientRegistration client,
                                                    TokenExchangeSubject<OpenIdConnectToken> exchangerSubject,
                                                    OAuth2ProviderSettings providerSettings,
                                                    Set<String> validScopes) throws OAuth2Exception {
        // Impersonation passes a null act, which the check before the return uses to leave the act
        // claim out.
        return createNewOpenIdConnectToken(request, client, exchangerSubject, validScopes, null);
    }

    @Override
    public TokenExchangeToken delegationExchange(OAuth2Request request,
                                                 ClientRegistration client,
                                                 TokenExchangeSubject<OpenIdConnectToken> exchangerSubject,
                                                 JsonValue act,
                                                 OAuth2ProviderSettings providerSettings,
                                                 Set<String> validScopes) throws OAuth2Exception {
        // Delegation places the act JSON verbatim in the new token's act claim.
        return createNewOpenIdConnectToken(request, client, exchangerSubject, validScopes, act);
    }

    private TokenExchangeToken createNewOpenIdConnectToken(final OAuth2Request request,
                                                           final ClientRegistration client,
                                                           final TokenExchangeSubject<OpenIdConnectToken> exchangerSubject,
                                                           final Set<String> validScopes,
                                                           final JsonValue act)
            throws OAuth2Exception {

        OpenIdConnectToken token = exchangerSubject.token();
        final String tokenSub = exchangerSubject.getTokenSub();
        final String realm = request.getRealm().asPath();
        CompoundIdentity subCompoundIdentity = CompoundIdentity.getCompoundIdentity(tokenSub, realm);
        // The realm path is read from the request again; it matches the realm used to parse the
        // sub.
        AMIdentity subjectAmIdentity = subCompoundIdentity.asAMIdentity(request.getRealm().asPath());

        // auth_time is a seconds claim while ResourceOwner takes milliseconds, e.g. 1700000000
        // becomes 1700000000000.
        long authTimeMillis = TimeUnit.SECONDS.toMillis(token.get("auth_time").asLong());
        ResourceOwner resourceOwner = new ResourceOwner(subCompoundIdentity.getUniversalId(realm),
                subjectAmIdentity,
                authTimeMillis,
                0);
        // The incoming token's nonce is carried into the new token, so a client can still match it
        // against its original request.
        OpenIdConnectToken openIdConnectToken = idTokenHelper.createToken(
                resourceOwner,
                client,
                token.get("nonce").asString(),
                request);
        // acr is copied unconditionally, while the optional claims below are copied only when the
        // incoming token has them.
        openIdConnectToken.put("acr", token.get("acr").asString());
        if (token.get("org.braledex.openidconnect.ops").isNotNull()) {
            openIdConnectToken.put("org.braledex.openidconnect.ops", token.get("org.braledex.openidconnect.ops").asString());
        }
        if (token.get("sid").isNotNull()) {
            openIdConnectToken.put("sid", token.get("sid").asString());
        }
        if (act != null) {
            openIdConnectToken.put("act", act);
        }
        // exp is read from the newly created token and used as is, already in seconds, unlike the
        // access-token exchanger which converts from milliseconds; validScopes is reported as the
        // scope unchanged.
        return new TokenExchangeToken(
                openIdConnectToken,
                "urn:ietf:params:oauth:token-type:id_token",
                "Bearer",
                openIdConnectToken.get("exp").asLong(),
                validScopes);
    }
}
