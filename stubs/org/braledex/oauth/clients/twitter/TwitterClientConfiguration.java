// Stand-in for the maker's social OAuth client library: a Twitter (OAuth 1.0a) client configuration.
package org.braledex.oauth.clients.twitter;

import java.net.URI;
import java.util.Map;

import org.braledex.oauth.OAuthClientConfiguration;

/** The settings of a Twitter client. */
public class TwitterClientConfiguration extends OAuthClientConfiguration {

    private TwitterClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of a Twitter client configuration. */
    public static Builder twitterClientConfiguration() {
        return new Builder();
    }

    /** Collects the settings of a Twitter client configuration. */
    public static final class Builder extends OAuthClientConfiguration.Builder<Builder, TwitterClientConfiguration> {

        private Builder() {
            super(TwitterClientConfiguration::new);
        }

        /** Sets the consumer key. */
        public Builder withClientId(String clientId) {
            return set("clientId", clientId);
        }

        /** Sets the consumer secret. */
        public Builder withClientSecret(String clientSecret) {
            return set("clientSecret", clientSecret);
        }

        /** Sets the authorization endpoint. */
        public Builder withAuthorizationEndpoint(String authorizationEndpoint) {
            return set("authorizationEndpoint", authorizationEndpoint);
        }

        /** Sets the redirect URI. */
        public Builder withRedirectUri(URI redirectUri) {
            return set("redirectUri", redirectUri);
        }

        /** Sets the request-token endpoint. */
        public Builder withRequestTokenEndpoint(String requestTokenEndpoint) {
            return set("requestTokenEndpoint", requestTokenEndpoint);
        }

        /** Sets the access-token endpoint. */
        public Builder withTokenEndpoint(String tokenEndpoint) {
            return set("tokenEndpoint", tokenEndpoint);
        }

        /** Sets the user-info endpoint. */
        public Builder withUserInfoEndpoint(String userInfoEndpoint) {
            return set("userInfoEndpoint", userInfoEndpoint);
        }
    }
}
