// Stand-in for the maker's social OAuth client library: a LinkedIn client configuration.
package org.braledex.oauth.clients.linkedin;

import java.util.Map;

import org.braledex.oauth.clients.oauth2.OAuth2ClientConfiguration;

/** The settings of a LinkedIn client. */
public class LinkedInClientConfiguration extends OAuth2ClientConfiguration {

    private LinkedInClientConfiguration(Map<String, Object> settings) {
        super(settings);
    }

    /** Returns a builder of a LinkedIn client configuration. */
    public static Builder linkedinClientConfiguration() {
        return new Builder();
    }

    /** Collects the settings of a LinkedIn client configuration. */
    public static final class Builder extends OAuth2ClientConfiguration.Builder<Builder, LinkedInClientConfiguration> {

        private Builder() {
            super(LinkedInClientConfiguration::new);
        }

        /** Sets the endpoint that gives the user's email address. */
        public Builder withEmailAddressEndpoint(String emailAddressEndpoint) {
            return set("emailAddressEndpoint", emailAddressEndpoint);
        }
    }
}
