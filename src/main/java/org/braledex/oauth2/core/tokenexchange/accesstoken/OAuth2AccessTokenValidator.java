/*
 * Validates access tokens used as the subject or the actor in a token exchange. Each token is read
 * from the token store by its string value, and expired tokens are rejected. Both validation paths
 * share getAccessToken and wrap the token in a small private adapter. The adapters expose the
 * audit tracking id and a sub derived from the resource owner id. The client, provider settings
 * and actor arguments are never consulted, so only existence and expiry are checked.
 */
package org.braledex.oauth2.core.tokenexchange.accesstoken;

import com.sun.identity.idm.CompoundIdentity;

import javax.inject.Inject;

import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.ClientRegistration;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeActor;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeSubject;
import org.braledex.oauth2.core.tokenexchange.TokenValidator;
import org.braledex.openam.oauth2.token.TokenStore;

/**
 * Implementation for {@link AccessToken}s.
 */
public class OAuth2AccessTokenValidator implements TokenValidator<AccessToken> {

    private final TokenStore tokenStore;

    @Inject
    public OAuth2AccessTokenValidator(TokenStore tokenStore) {
        this.tokenStore = tokenStore;
    }

    @Override
    public TokenExchangeSubject<AccessToken> validateSubject(OAuth2Request request, String tokenToValidate,
            ClientRegistration client, OAuth2ProviderSettings providerSettings, TokenExchangeActor actor) throws OAuth2Exception {
        AccessToken token = getAccessToken(request, tokenToValidate);

        return new AccessTokenTokenExchangeSubject(token);
    }

    private AccessToken getAccessToken(OAuth2Request request, String tokenToValidate) throws ServerException,
            InvalidGrantException, NotFoundException {
        // Reads with CacheStrategy.NONE.
        final AccessToken token = tokenStore.readAccessToken(request, tokenToValidate, TokenStore.CacheStrategy.NONE);

        // Expiry is reported as NotFoundException, so callers see the same exception type for an
        // expired token as for a missing one.
        if (token.isExpired()) {
            throw new NotFoundException("Token has expired");
        }
        return token;
    }

    @Override
    public TokenExchangeActor validateActor(OAuth2Request request, String tokenToValidate,
            ClientRegistration client) throws OAuth2Exception {
        AccessToken token = getAccessToken(request, tokenToValidate);

        return new AccessTokenTokenExchangeActor(token);
    }

    /**
     * token() returns the stored access token itself, which the exchangers use for the resource
     * owner, auth time, auth level and nonce.
     */
    private static class AccessTokenTokenExchangeSubject implements TokenExchangeSubject<AccessToken> {

        private final AccessToken token;

        private AccessTokenTokenExchangeSubject(AccessToken token) {
            this.token = token;
        }

        @Override
        public AccessToken token() {
            return token;
        }

        @Override
        public String getAuditId() {
            return token.getAuditTrackingId();
        }

        @Override
        public String getTokenSub() {
            // The resource owner id is parsed as a universal id and rendered in compound identity
            // form. The actor adapter does the same, so subject and actor subs have matching
            // formats.
            return CompoundIdentity.fromUniversalId(token.getResourceOwnerId()).asCompoundIdentity();
        }
    }

    /**
     * Unlike the subject adapter, this one has no token accessor, so only the actor's sub and
     * audit id are passed on.
     */
    private static class AccessTokenTokenExchangeActor implements TokenExchangeActor {

        private final AccessToken token;

        private AccessTokenTokenExchangeActor(AccessToken token) {
            this.token = token;
        }

        @Override
        public String getTokenSub() {
            return CompoundIdentity.fromUniversalId(token.getResourceOwnerId()).asCompoundIdentity();
        }

        @Override
        public String getAuditId() {
            return token.getAuditTrackingId();
        }
    }

}
