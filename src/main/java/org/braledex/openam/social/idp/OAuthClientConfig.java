package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Id;
import org.braledex.openam.scripting.Script;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;

/**
 * The base configuration for all OAuth clients.
 */
public interface OAuthClientConfig {

    /**
     * Returns if the client is enabled or not.
     *
     * @return if the client is enabled or not.
     */
    @Attribute(order = 1)
    default boolean enabled() {
        // Clients are enabled unless turned off; order 1 puts this ahead of every other attribute.
        return true;
    }

    /**
     * Returns the provider name.
     *
     * @return the provider name.
     */
    @Id
    @JsonProperty
    String provider();

    /**
     * Returns the key in the IdP user info response that represents the local user's ID.
     *
     * @return the key in the IdP user info response that represents the local user's ID.
     */
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("sub")
    @JsonProperty
    String authenticationIdKey();

    /**
     * Returns the map of UI configurations for this client. This is fed into the social auth modules login UI page.
     *
     * @return the map of UI configurations for this client.
     */
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    Map<String, String> uiConfig();

    /**
     * Returns the ID of a script that converts the information returned from the user info iDP endpoint into a map.
     *
     * @return the ID of a script that converts the information returned from the user info iDP endpoint into a map.
     */
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    @Script("SOCIAL_IDP_PROFILE_TRANSFORMATION")
    ScriptConfiguration transform();

    /**
     * Returns the OAuth client implementation configuration class specific for this client config.
     * @return the OAuth client implementation configuration class specific for this client config.
     */
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        // This is the root default. OAuth2ClientConfig and its subinterfaces replace it with their
        // own configuration class, and that class decides which client implementation is built for
        // the stored settings.
        return OAuthClientConfiguration.class;
    }
}
