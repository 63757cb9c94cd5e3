// Stand-in for the maker's social OAuth client library: an OAuth2 client configuration.
package org.braledex.oauth.clients.oauth2;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.braledex.http.Filter;
import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;

/** The settings of an OAuth2 client. */
public class OAuth2ClientConfiguration extends OAuthClientConfiguration {

    /** Creates the configuration from the builder's settings. */
    protected OAuth2ClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of an OAuth2 client configuration. */
    public static Builder<?, OAuth2ClientConfiguration> oauth2ClientConfiguration() {
        return new OAuth2Builder();
    }

    private static final class OAuth2Builder extends Builder<OAuth2Builder, OAuth2ClientConfiguration> {
        OAuth2Builder() {
            super(OAuth2ClientConfiguration::new);
        }
    }

    /** Collects the settings of an OAuth2 client configuration. */
    public static class Builder<T extends Builder<T, C>, C extends OAuthClientConfiguration>
            extends OAuthClientConfiguration.Builder<T, C> {

        /** Creates the builder over the configuration's constructor. */
        protected Builder(Function<Map<String, Object>, C> factory) {
            super(factory);
        }

        /** Sets the client id. */
        public T withClientId(String clientId) {
            return set("clientId", clientId);
        }

        /** Sets the client secret. */
        public T withClientSecret(SecretReference<GenericSecret> clientSecret) {
            return set("clientSecret", clientSecret);
        }

        /** Sets the authorization endpoint. */
        public T withAuthorizationEndpoint(String authorizationEndpoint) {
            return set("authorizationEndpoint", authorizationEndpoint);
        }

        /** Sets the token endpoint. */
        public T withTokenEndpoint(String tokenEndpoint) {
            return set("tokenEndpoint", tokenEndpoint);
        }

        /** Sets the user-info endpoint. */
        public T withUserInfoEndpoint(String userInfoEndpoint) {
            return set("userInfoEndpoint", userInfoEndpoint);
        }

        /** Sets the introspection endpoint. */
        public T withIntrospectEndpoint(String introspectEndpoint) {
            return set("introspectEndpoint", introspectEndpoint);
        }

        /** Sets the redirect URI. */
        public T withRedirectUri(URI redirectUri) {
            return set("redirectUri", redirectUri);
        }

        /** Sets the scope delimiter. */
        public T withScopeDelimiter(String scopeDelimiter) {
            return set("scopeDelimiter", scopeDelimiter);
        }

        /** Sets the scopes. */
        public T withScope(List<String> scope) {
            return set("scope", scope);
        }

        /** Sets the filter that authenticates the client at the provider. */
        public T withClientAuthenticationFilter(Filter clientAuthenticationFilter) {
            return set("clientAuthenticationFilter", clientAuthenticationFilter);
        }

        /** Sets the PKCE method. */
        public T withPkceMethod(PkceMethod pkceMethod) {
            return set("pkceMethod", pkceMethod);
        }

        /** Sets the response mode. */
        public T withResponseMode(ResponseMode responseMode) {
            return set("responseMode", responseMode);
        }
    }
}
