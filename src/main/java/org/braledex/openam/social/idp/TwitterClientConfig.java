/*
 * Supplies the settings for a Twitter sign-in client as annotated attributes that are also exposed
 * as JSON properties. Most attributes have defaults: the provider's fixed endpoints, the profile
 * key used as the account id, the login button styling and a reference to a global profile
 * transformation script. Client id, client secret and redirect URI have no default, so every
 * implementation must supply them. Each default returns a constant or a newly built object, so no
 * state is shared and no call order is needed, and clientImplementation pairs these settings with
 * TwitterClientConfiguration.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.HashMap;
import java.util.Map;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.twitter.TwitterClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.annotations.adapters.Password;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * Configuration for Twitter's OAuth Client.
 */
public interface TwitterClientConfig extends OAuthClientConfig {

    /**
     * Abstract and required, so each configured client provides its own id; its order value of 200
     * sits between the id key (100) and the secret (300).
     */
    @Attribute(order = 200, requiredValue = true, i18nKey = "oauth2Client.clientId")
    @JsonProperty
    String clientId();

    @Attribute(order = 300, requiredValue = true, i18nKey = "oauth2Client.clientSecret")
    @Password
    @JsonProperty
    char[] clientSecret();

    /**
     * Required-ness comes from RequiredValueValidator in the validators list, checked together
     * with URLValidator, rather than from requiredValue = true as on the other endpoints.
     */
    @Attribute(order = 400,
            validators = { RequiredValueValidator.class, URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://api.twitter.com/oauth/authenticate";
    }

    @Attribute(order = 500, requiredValue = true, validators = URLValidator.class, i18nKey = "oauth2Client.tokenEndpoint")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://api.twitter.com/oauth/access_token";
    }

    @Attribute(order = 600, requiredValue = true, validators = URLValidator.class, i18nKey = "oauth2Client.userInfoEndpoint")
    @JsonProperty
    default String userInfoEndpoint() {
        return "https://api.twitter.com/1.1/account/verify_credentials.json";
    }

    /**
     * Has no default because the callback address depends on the deployment; it is serialized
     * under the JSON name redirectUri rather than the method name.
     */
    @Attribute(order = 700,
            requiredValue = true,
            validators = URLValidator.class,
            i18nKey = "oauth2Client.redirectURI")
    @JsonProperty("redirectUri")
    String redirectURI();

    @Attribute(order = 800,
            requiredValue = true,
            validators = URLValidator.class,
            i18nKey = "twitterClient.requestTokenEndpoint")
    @JsonProperty
    default String requestTokenEndpoint() {
        return "https://api.twitter.com/oauth/request_token";
    }

    @Override
    @Attribute( order = 9999, i18nKey = "oauthClient.uiConfig" )
    default Map<String, String> uiConfig() {
        // A fresh HashMap is built on each call, so a caller that edits the returned map does not
        // change what later calls return.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#00b6e9");
        uiConfig.put("iconClass", "fa-twitter");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-twitter");
        uiConfig.put("buttonDisplayName", "Twitter");
        uiConfig.put("buttonCustomStyle", "background-color: #00b6e9; border-color: #00b6e9; color: #fff;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #01abda; border-color: #01abda; color: #fff;");
        return uiConfig;
    }

    /**
     * Defaults to the key id_str, which matches the example value given for the attribute.
     */
    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("id_str")
    @JsonProperty
    default String authenticationIdKey() {
        return "id_str";
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context are taken from the global script entry; name and script text are
        // set empty.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.TWITTER_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // If the builder throws, the default becomes null instead of propagating the
            // exception, so callers must allow for a missing transform.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        // The returned class is the OAuthClientConfiguration implementation paired with these
        // settings.
        return TwitterClientConfiguration.class;
    }
}
