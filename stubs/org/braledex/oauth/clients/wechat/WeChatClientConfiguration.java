// Stand-in for the maker's social OAuth client library: a WeChat client configuration.
package org.braledex.oauth.clients.wechat;

import java.util.Map;

import org.braledex.oauth.clients.oauth2.OAuth2ClientConfiguration;

/** The settings of a WeChat client. */
public class WeChatClientConfiguration extends OAuth2ClientConfiguration {

    private WeChatClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of a WeChat client configuration. */
    public static Builder weChatClientConfiguration() {
        return new Builder();
    }

    /** Collects the settings of a WeChat client configuration. */
    public static final class Builder extends OAuth2ClientConfiguration.Builder<Builder, WeChatClientConfiguration> {

        private Builder() {
            super(WeChatClientConfiguration::new);
        }

        /** Sets the refresh-token endpoint. */
        public Builder withRefreshTokenEndpoint(String refreshTokenEndpoint) {
            return set("refreshTokenEndpoint", refreshTokenEndpoint);
        }
    }
}
