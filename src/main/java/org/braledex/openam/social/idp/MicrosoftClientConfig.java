/*
 * Supplies Microsoft defaults for the OAuth2 social-provider configuration: authorization and
 * token endpoints on the common login host, the Graph user info endpoint, a single User.Read
 * scope, "id" as the user ID key, button styling and a profile transformation script. It overrides
 * neither clientImplementation nor introspectEndpoint. As a result, the OAuth2ClientConfiguration
 * class from OAuth2ClientConfig is used, and no introspection default is set here.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * Configuration for the Microsoft OAuth2 client.
 */
public interface MicrosoftClientConfig extends OAuth2ClientConfig {

    @Override
    @Attribute(order = 400, validators = { RequiredValueValidator.class, URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://login.microsoftonline.com/common/oauth2/v2.0/authorize")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    }

    @Override
    @Attribute(order = 500, requiredValue = true, validators = { URLValidator.class },
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://login.microsoftonline.com/common/oauth2/v2.0/token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    }

    @Override
    @Attribute(order = 600, validators = { URLValidator.class }, i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://graph.microsoft.com/v1.0/me")
    @JsonProperty
    default String userInfoEndpoint() {
        // The Graph /me response carries the id field that authenticationIdKey below names.
        return "https://graph.microsoft.com/v1.0/me";
    }

    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("User.Read")
    @JsonProperty("scope")
    default List<String> scopes() {
        // Collections.singletonList is immutable, so the default scope list cannot be changed in
        // place. User.Read is the Graph permission that the /me call above needs.
        return Collections.singletonList("User.Read");
    }

    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("id")
    @JsonProperty
    default String authenticationIdKey() {
        return "id";
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A new map is built on every call. This provider shows a logo image instead of an
        // icon-font button class, and its normal and hover styles are identical.
        Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#0078d7");
        uiConfig.put("iconClass", "fa-windows");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "images/microsoft-logo.png");
        uiConfig.put("buttonClass", "");
        uiConfig.put("buttonDisplayName", "Microsoft");
        uiConfig.put("buttonCustomStyle",
                "background-color: #fff; border-color: #8b8b8b; color: #8b8b8b;");
        uiConfig.put("buttonCustomStyleHover",
                "background-color: #fff; border-color: #8b8b8b; color: #8b8b8b;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context come from the Microsoft global script entry; the name and script
        // are left empty and Groovy is fixed as the language.
        ScriptConstants.GlobalScript scriptDetails =
                ScriptConstants.GlobalScript.MICROSOFT_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // A ScriptException while building makes the default null instead of propagating, so
            // callers of transform() must allow for a missing script configuration.
            return null;
        }
    }
}
