/*
 * Gives a VK sign-in client its defaults on top of the OAuth2 client configuration. It overrides
 * the parent's endpoint, scope, id key, button styling and transform-script attributes with VK
 * values, and adds one attribute of its own, apiVersion. Each default method returns a constant or
 * a newly built object, so the interface holds no shared state and needs no call order.
 * clientImplementation pairs the settings with VKClientConfiguration.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.vk.VKClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * Configuration for VK OAuth2 Client.
 */
public interface VKClientConfig extends OAuth2ClientConfig {

    /**
     * Required through RequiredValueValidator in the validator list rather than through the
     * requiredValue flag that the token endpoint uses.
     */
    @Override
    @Attribute(order = 400,
            validators = { RequiredValueValidator.class, URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://oauth.vk.com/authorize")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://oauth.vk.com/authorize";
    }

    @Override
    @Attribute(order = 500,
            requiredValue = true,
            validators = URLValidator.class,
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://oauth.vk.com/access_token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://oauth.vk.com/access_token";
    }

    /**
     * Only URL-validated and not marked required, unlike the authorization and token endpoints;
     * the default already asks for the photo_50 field in its query string.
     */
    @Override
    @Attribute(order = 600, validators = URLValidator.class, i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://api.vk.com/method/users.get?fields=photo_50")
    @JsonProperty
    default String userInfoEndpoint() {
        return "https://api.vk.com/method/users.get?fields=photo_50";
    }

    @Attribute(order = 1200, requiredValue = true, i18nKey = "vkClient.apiVersion")
    @JsonProperty
    default String apiVersion() {
        return "5.73";
    }

    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("email")
    @JsonProperty("scope")
    default List<String> scopes() {
        // singletonList returns an immutable one-element list, so callers cannot add scopes to the
        // default; it is serialized under the JSON name scope.
        return Collections.singletonList("email");
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A new map is built per call; the styling strings are stored as-is and are not checked
        // here.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#4c75a3");
        uiConfig.put("iconClass", "fa-vk");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-vk");
        uiConfig.put("buttonDisplayName", "VK");
        uiConfig.put("buttonCustomStyle", "background-color: #4c75a3; border-color: #4c75a3;color: white;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #43658c; border-color: #43658c;color: white;");
        return uiConfig;
    }

    /**
     * The default profile key read as the account id is id.
     */
    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("sub")
    @JsonProperty
    default String authenticationIdKey() {
        return "id";
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Follows the same pattern as the other providers: the id and context come from the VK
        // global script entry, and name and script text are empty.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.VKONTAKTE_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // A ScriptException yields a null transform instead of a thrown error.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        // Names the client class that consumes these settings.
        return VKClientConfiguration.class;
    }
}
