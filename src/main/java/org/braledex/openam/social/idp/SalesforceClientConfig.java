/*
 * Supplies Salesforce defaults for the OAuth2 social-provider configuration. The authorization,
 * token, user info and introspection endpoints all default to login.salesforce.com. The other
 * defaults are three scopes, "user_id" as the user ID key, a cloud-icon login button and a profile
 * transformation script. Because clientImplementation is not overridden, the
 * OAuth2ClientConfiguration class inherited from OAuth2ClientConfig is used. The annotations on
 * each override repeat the order and i18n key of the parent declaration.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Arrays;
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
 * Configuration for the Salesforce OAuth2 client.
 */
public interface SalesforceClientConfig extends OAuth2ClientConfig {

    @Override
    @Attribute(order = 400, validators = { RequiredValueValidator.class, URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://login.salesforce.com/services/oauth2/authorize")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://login.salesforce.com/services/oauth2/authorize";
    }

    @Override
    @Attribute(order = 500, requiredValue = true, validators = { URLValidator.class },
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://login.salesforce.com/services/oauth2/token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://login.salesforce.com/services/oauth2/token";
    }

    @Override
    @Attribute(order = 600, validators = { URLValidator.class }, i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://login.salesforce.com/services/oauth2/userinfo")
    @JsonProperty
    default String userInfoEndpoint() {
        // The userinfo response carries the user_id field that authenticationIdKey below names.
        return "https://login.salesforce.com/services/oauth2/userinfo";
    }

    @Override
    @Attribute(order = 650, validators = { URLValidator.class }, i18nKey = "oauth2Client.introspectEndpoint")
    @ExampleValue("https://login.salesforce.com/services/oauth2/introspect")
    @JsonProperty
    default String introspectEndpoint() {
        return "https://login.salesforce.com/services/oauth2/introspect";
    }

    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("id, api, web")
    @JsonProperty("scope")
    default List<String> scopes() {
        // Arrays.asList gives a fixed-size list, so the three default scopes cannot be extended or
        // trimmed in place.
        return Arrays.asList("id", "api", "web");
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A new map is built per call, so edits by a caller do not leak into later defaults. The
        // hover style repeats the normal style exactly, so the button does not change on hover.
        Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#21a0df");
        uiConfig.put("iconClass", "fa-cloud");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-cloud");
        uiConfig.put("buttonDisplayName", "Salesforce");
        uiConfig.put("buttonCustomStyle", "background-color: #21a0df; border-color: #21a0df; color: white;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #21a0df; border-color: #21a0df; color: white;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("user_id")
    @JsonProperty
    default String authenticationIdKey() {
        // This differs from the "id" key used by the LinkedIn and Microsoft defaults, because it
        // has to match the field name in the Salesforce userinfo response.
        return "user_id";
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context come from the Salesforce global script entry; the name and
        // script stay empty and the language is fixed to Groovy.
        ScriptConstants.GlobalScript scriptDetails =
                ScriptConstants.GlobalScript.SALESFORCE_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // A ScriptException during building yields null instead of an exception, so
            // transform() callers must handle a missing script configuration.
            return null;
        }
    }
}
