package org.braledex.oauth2.core.tokenexchange;

import com.sun.identity.entitlement.JwtPrincipal;

import java.security.Principal;
import java.util.Collections;
import java.util.Set;

import javax.security.auth.Subject;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.Utils;
import org.braledex.oauth2.core.exceptions.InvalidScopeException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.utils.StringUtils;

/**
 * Gets the scopes that should be applied based on the request, new client
 * and the subject and actor of the exchange.
 */
public class TokenExchangeScopeHelper {

    /**
     * Returns the validated scopes from the OAuth 2 request.
     *
     * @param request The OAuth2 request.
     * @param client The Client.
     * @param providerSettings Current OAuth 2 provider settings.
     * @param subjectSubClaimValue The sub claim value for the subject.
     * @param actor The actor.
     * @return A Set of valid scopes for the client.
     * @throws ServerException If there is an error trying to process the scope.
     * @throws InvalidScopeException If a scope is invalid.
     */
    public Set<String> getValidatedScopes(OAuth2Request request,
            ClientRegistration client,
            OAuth2ProviderSettings providerSettings,
            String subjectSubClaimValue,
            TokenExchangeActor actor) throws ServerException, InvalidScopeException {
        String newScopes = request.getParameter("scope");
        Set<String> scopes;
        // A missing or blank scope parameter falls back to the client's default scopes. Otherwise
        // the value is split into a set.
        if (StringUtils.isNotBlank(newScopes)) {
            scopes = Utils.stringToSet(newScopes);
        } else {
            scopes = client.getDefaultScopes();
        }
        // Scopes are first validated for the client, then narrowed by policy evaluation below.
        Set<String> validatedScope =
                providerSettings.validateAccessTokenScope(client, scopes, request);
        // The policy subject is a single JwtPrincipal holding the subject's sub and, in
        // delegation, the actor's sub as a plain string rather than the nested act chain.
        Set<? extends Principal> principals =
                Collections.singleton(
                        new JwtPrincipal(JsonValue.json(
                                JsonValue.object(
                                        JsonValue.field("sub", subjectSubClaimValue),
                                        (actor != null ? JsonValue.field("act", actor.getTokenSub()) : null)
                                )
                        ), request.getRealm().asPath()));
        // The Subject is created read-only, with no public or private credentials.
        Subject subject = new Subject(true, principals, Collections.emptySet(), Collections.emptySet());
        // The granted scope from evaluation is returned, not validatedScope.
        return providerSettings.evaluate(client, subject, validatedScope, true).getGrantedScope();
    }

}
