// Stand-in for the maker's social OAuth client library: an OpenID Connect client configuration.
package org.braledex.oauth.clients.oidc;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.oauth2.OAuth2ClientConfiguration;

/** The settings of an OpenID Connect client. */
public class OpenIDConnectClientConfiguration extends OAuth2ClientConfiguration {

    /** Creates the configuration from the builder's settings. */
    protected OpenIDConnectClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of an OpenID Connect client configuration. */
    public static Builder<?, OpenIDConnectClientConfiguration> openIdConnectClientConfiguration() {
        return new OidcBuilder();
    }

    private static final class OidcBuilder extends Builder<OidcBuilder, OpenIDConnectClientConfiguration> {
        OidcBuilder() {
            super(OpenIDConnectClientConfiguration::new);
        }
    }

    /** Collects the settings of an OpenID Connect client configuration. */
    public static class Builder<T extends Builder<T, C>, C extends OAuthClientConfiguration>
            extends OAuth2ClientConfiguration.Builder<T, C> {

        /** Creates the builder over the configuration's constructor. */
        protected Builder(Function<Map<String, Object>, C> factory) {
            super(factory);
        }

        /** Sets the provider's discovery document URL. */
        public T withWellKnownEndpoint(String wellKnownEndpoint) {
            return set("wellKnownEndpoint", wellKnownEndpoint);
        }

        /** Sets the provider's JWK set URL. */
        public T withJwk(String jwk) {
            return set("jwk", jwk);
        }

        /** Sets the expected issuer. */
        public T withIssuer(String issuer) {
            return set("issuer", issuer);
        }

        /** Sets the requested ACR values. */
        public T withAcrValues(List<String> acrValues) {
            return set("acrValues", acrValues);
        }

        /** Sets whether ID tokens come encrypted. */
        public T withEncryptedIdTokens(Boolean encryptedIdTokens) {
            return set("encryptedIdTokens", encryptedIdTokens);
        }

        /** Sets how the request object is passed. */
        public T withJwtRequestParameterOption(JwtRequestParameterOption jwtRequestParameterOption) {
            return set("jwtRequestParameterOption", jwtRequestParameterOption);
        }
    }
}
