// Stand-in for the maker's social OAuth client library: a Sign in with Apple client configuration.
package org.braledex.oauth.clients.apple;

import java.util.Map;

import org.braledex.oauth.clients.oidc.OpenIDConnectClientConfiguration;

/** The settings of a Sign in with Apple client. */
public class AppleClientConfiguration extends OpenIDConnectClientConfiguration {

    private AppleClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of an Apple client configuration. */
    public static Builder appleClientConfiguration() {
        return new Builder();
    }

    /** Collects the settings of an Apple client configuration. */
    public static final class Builder
            extends OpenIDConnectClientConfiguration.Builder<Builder, AppleClientConfiguration> {

        private Builder() {
            super(AppleClientConfiguration::new);
        }
    }
}
