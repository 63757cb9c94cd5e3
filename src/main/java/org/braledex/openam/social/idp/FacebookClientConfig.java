/*
 * Supplies default settings for a Facebook OAuth 2.0 sign-in client by overriding the defaults
 * declared in OAuth2ClientConfig with fixed Facebook values. Each default method returns a
 * constant or builds a fresh value, and its annotations pair that value with an example, a
 * localisation key, validators and an ordering number in the attribute schema, while @JsonProperty
 * exposes it to Jackson serialization. The endpoint, scope and identity-key methods make up the
 * protocol settings, uiConfig styles the login button, transform refers to a profile
 * transformation script by id, and clientImplementation names the client configuration class these
 * settings go with. An implementing type can override any method to replace its value.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.facebook.FacebookClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * Provides the config for the Facebook client.
 */
public interface FacebookClientConfig extends OAuth2ClientConfig {

    /**
     * Required-ness for this attribute comes from RequiredValueValidator in the validators list,
     * whereas tokenEndpoint uses requiredValue = true.
     */
    @Override
    @Attribute(order = 400, validators = {RequiredValueValidator.class, URLValidator.class},
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://www.facebook.com/dialog/oauth")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://www.facebook.com/dialog/oauth";
    }

    @Override
    @Attribute(order = 500, requiredValue = true, validators = {URLValidator.class},
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://graph.facebook.com/v2.7/oauth/access_token")
    @JsonProperty
    default String tokenEndpoint() {
        // The Graph API version is part of the path, so changing it means editing both this
        // literal and the ExampleValue to keep them equal.
        return "https://graph.facebook.com/v2.7/oauth/access_token";
    }

    @Override
    @Attribute(order = 600, validators = {URLValidator.class},
            i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://graph.facebook.com/me?fields=id,name,picture,email,first_name,last_name,locale")
    @JsonProperty
    default String userInfoEndpoint() {
        // The fields query parameter selects the profile fields returned; it includes id, the key
        // that authenticationIdKey reads, so dropping id here would leave that key out of the
        // response.
        return "https://graph.facebook.com/me?fields=id,name,picture,email,first_name,last_name,locale";
    }

    @Override
    @Attribute(order = 650, validators = {URLValidator.class},
            i18nKey = "oauth2Client.introspectEndpoint")
    @ExampleValue("https://graph.facebook.com/debug_token")
    @JsonProperty
    default String introspectEndpoint() {
        return "https://graph.facebook.com/debug_token";
    }

    @Override
    @Attribute(order = 900, requiredValue = true,
            i18nKey = "oauth2Client.scopes")
    @ExampleValue("email, user_birthday")
    @JsonProperty("scope")
    default List<String> scopes() {
        // Arrays.asList returns a fixed-size list, so a caller that adds or removes scopes gets
        // UnsupportedOperationException; @JsonProperty("scope") serializes it under the singular
        // name.
        return Arrays.asList("email", "user_birthday");
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A new HashMap is built on every call, so a caller that edits the returned map does not
        // change what the next call returns.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#3b5998");
        uiConfig.put("iconClass", "fa-facebook");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-facebook-official");
        uiConfig.put("buttonDisplayName", "Facebook");
        // The two custom-style entries hold raw CSS declarations; the hover variant swaps in a
        // darker background and border colour.
        uiConfig.put("buttonCustomStyle", "background-color: #3b5998;border-color: #3b5998; color: white;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #334b7d;border-color: #334b7d; color: white;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("id")
    @JsonProperty
    default String authenticationIdKey() {
        return "id";
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context come from the FACEBOOK_PROFILE_TRANSFORMATION_SCRIPT global
        // script; the language is fixed to Groovy here.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.FACEBOOK_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration
                    .builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // If build throws ScriptException the method returns null instead of propagating it,
            // so callers of transform can receive a null configuration.
            return null;
        }
    }

    @Override
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        // Returns the class token of FacebookClientConfiguration, the client configuration type
        // paired with these settings.
        return FacebookClientConfiguration.class;
    }
}
