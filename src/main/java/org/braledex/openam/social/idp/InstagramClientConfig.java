/*
 * Supplies default settings for an Instagram OAuth 2.0 sign-in client by overriding the defaults
 * declared in OAuth2ClientConfig. The authorization and token endpoints sit on one host, while
 * user info and token introspection go through another, and the user-info request selects the id
 * field that authenticationIdKey names as the account key. A single scope is requested, uiConfig
 * styles an icon-font login button, transform refers to an Instagram profile transformation script
 * by id, and clientImplementation names the client configuration class these settings go with.
 * Implementing types may override any of these defaults.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.instagram.InstagramClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * Provides the config for the Instagram client.
 */
public interface InstagramClientConfig extends OAuth2ClientConfig {

    @Override
    @Attribute(order = 400, validators = {RequiredValueValidator.class, URLValidator.class},
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://api.instagram.com/oauth/authorize/")
    @JsonProperty
    default String authorizationEndpoint() {
        // The trailing slash is part of the value, and the ExampleValue repeats it exactly.
        return "https://api.instagram.com/oauth/authorize/";
    }

    @Override
    @Attribute(order = 500, requiredValue = true, validators = {URLValidator.class},
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://api.instagram.com/oauth/access_token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://api.instagram.com/oauth/access_token";
    }

    @Override
    @Attribute(order = 600, validators = {URLValidator.class},
            i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://graph.instagram.com/me?fields=id,username")
    @JsonProperty
    default String userInfoEndpoint() {
        // The fields query parameter asks only for id and username; id must stay because
        // authenticationIdKey reads it.
        return "https://graph.instagram.com/me?fields=id,username";
    }

    @Override
    @Attribute(order = 650, validators = {URLValidator.class},
            i18nKey = "oauth2Client.introspectEndpoint")
    @ExampleValue("https://graph.instagram.com/debug_token")
    @JsonProperty
    default String introspectEndpoint() {
        // The introspection endpoint shares its host with the user-info endpoint, not with the
        // authorization and token endpoints.
        return "https://graph.instagram.com/debug_token";
    }

    @Override
    @Attribute(order = 900, requiredValue = true,
            i18nKey = "oauth2Client.scopes")
    @ExampleValue("user_profile")
    @JsonProperty("scope")
    default List<String> scopes() {
        // Collections.singletonList yields an immutable one-element list, so callers cannot add
        // scopes to it in place; it is serialized under the name scope.
        return Collections.singletonList("user_profile");
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // Built anew on each call, so changes a caller makes to the returned map do not carry over
        // to later calls.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#3f729b");
        uiConfig.put("iconClass", "fa-instagram");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-instagram");
        uiConfig.put("buttonDisplayName", "Instagram");
        // The hover style below uses a darker shade of this background and border colour.
        uiConfig.put("buttonCustomStyle", "background-color: #3f729b; border-color: #3f729b;color: white;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #305777; border-color: #305777;color: white;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("id")
    @JsonProperty
    default String authenticationIdKey() {
        // Account key read from the user-info response, matching the id field requested in
        // userInfoEndpoint.
        return "id";
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context come from the INSTAGRAM_PROFILE_TRANSFORMATION_SCRIPT global
        // script; the language is fixed to Groovy.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.INSTAGRAM_PROFILE_TRANSFORMATION_SCRIPT;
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
            // A ScriptException from build becomes a null return, so callers of transform can
            // receive null.
            return null;
        }
    }

    @Override
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        // Returns the class token of InstagramClientConfiguration, the client configuration type
        // paired with these settings.
        return InstagramClientConfiguration.class;
    }
}
