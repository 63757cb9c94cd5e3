// Stand-in for the maker's social OAuth client library: a Facebook client configuration.
package org.braledex.oauth.clients.facebook;

import java.util.Map;

import org.braledex.oauth.clients.oauth2.OAuth2ClientConfiguration;

/** The settings of a Facebook client. */
public class FacebookClientConfiguration extends OAuth2ClientConfiguration {

    private FacebookClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of a Facebook client configuration. */
    public static Builder facebookClientConfiguration() {
        return new Builder();
    }

    /** Collects the settings of a Facebook client configuration. */
    public static final class Builder extends OAuth2ClientConfiguration.Builder<Builder, FacebookClientConfiguration> {

        private Builder() {
            super(FacebookClientConfiguration::new);
        }
    }
}
