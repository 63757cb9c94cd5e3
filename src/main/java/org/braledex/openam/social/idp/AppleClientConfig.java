/*
 * Supplies default settings for Apple sign-in on top of OpenIDConnectClientConfig, overriding its
 * accessors with default methods whose @Attribute annotations set display order, validators,
 * required flags and i18n keys. Besides endpoints, scopes, the id key, button styling and the
 * profile transformation script, it also selects AppleClientConfiguration as the OpenID Connect
 * client class. An implementation can still override any of these defaults.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.oauth.clients.apple.AppleClientConfiguration;
import org.braledex.oauth.clients.oidc.OpenIDConnectClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * The configuration for the Apple social auth module.
 */
public interface AppleClientConfig extends OpenIDConnectClientConfig {

    /**
     * Required through RequiredValueValidator in the validators list and checked by URLValidator;
     * the default matches the example value.
     */
    @Override
    @Attribute(order = 400, validators = {RequiredValueValidator.class, URLValidator.class},
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://appleid.apple.com/auth/authorize")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://appleid.apple.com/auth/authorize";
    }

    /**
     * Required through requiredValue = true, with URLValidator as the only listed validator.
     */
    @Override
    @Attribute(order = 500, requiredValue = true, validators = URLValidator.class,
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://appleid.apple.com/auth/token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://appleid.apple.com/auth/token";
    }


    /**
     * Arrays.asList gives a fixed-size list of two scopes, so adding or removing entries throws;
     * the example shows the same two values comma separated.
     */
    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("name, email")
    @JsonProperty("scope")
    default List<String> scopes() {
        return Arrays.asList("name", "email");
    }

    /**
     * Order 100 places this before the other attributes in this interface.
     */
    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("sub")
    @JsonProperty
    default String authenticationIdKey() {
        return "sub";
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A fresh HashMap per call, so callers may change the returned map without affecting later
        // calls.
        Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#000000");
        uiConfig.put("iconClass", "fa-apple");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "images/apple-logo.png");
        uiConfig.put("buttonClass", "");
        uiConfig.put("buttonDisplayName", "Apple");
        // The normal and hover styles are identical, so the button does not change on hover.
        uiConfig.put("buttonCustomStyle", "background-color: #000000; color: #ffffff; border-color: #000000;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #000000; color: #ffffff; border-color: #000000;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 10000, i18nKey="oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Refers to the global Apple profile transformation script by id and context, with empty
        // name and script body and Groovy as the language.
        final ScriptConstants.GlobalScript scriptDetails =
                ScriptConstants.GlobalScript.APPLE_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext()).build();
        } catch (ScriptException e) {
            // A ScriptException from the builder yields null, so callers of transform() must
            // handle a null configuration.
            return null;
        }
    }

    /**
     * Chooses the OpenID Connect client class used for this provider in place of the inherited
     * choice.
     */
    @Override
    default Class<? extends OpenIDConnectClientConfiguration> clientImplementation() {
        return AppleClientConfiguration.class;
    }
}
