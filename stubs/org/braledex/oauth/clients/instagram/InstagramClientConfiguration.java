// Stand-in for the maker's social OAuth client library: an Instagram client configuration.
package org.braledex.oauth.clients.instagram;

import java.util.Map;

import org.braledex.oauth.clients.oauth2.OAuth2ClientConfiguration;

/** The settings of an Instagram client. */
public class InstagramClientConfiguration extends OAuth2ClientConfiguration {

    private InstagramClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of an Instagram client configuration. */
    public static Builder instagramClientConfiguration() {
        return new Builder();
    }

    /** Collects the settings of an Instagram client configuration. */
    public static final class Builder extends OAuth2ClientConfiguration.Builder<Builder, InstagramClientConfiguration> {

        private Builder() {
            super(InstagramClientConfiguration::new);
        }
    }
}
