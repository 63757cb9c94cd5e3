// Stand-in for the maker's social OAuth client library: a VK client configuration.
package org.braledex.oauth.clients.vk;

import java.util.Map;

import org.braledex.oauth.clients.oauth2.OAuth2ClientConfiguration;

/** The settings of a VK client. */
public class VKClientConfiguration extends OAuth2ClientConfiguration {

    private VKClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of a VK client configuration. */
    public static Builder vkClientConfiguration() {
        return new Builder();
    }

    /** Collects the settings of a VK client configuration. */
    public static final class Builder extends OAuth2ClientConfiguration.Builder<Builder, VKClientConfiguration> {

        private Builder() {
            super(VKClientConfiguration::new);
        }

        /** Sets the API version. */
        public Builder withApiVersion(String apiVersion) {
            return set("apiVersion", apiVersion);
        }
    }
}
