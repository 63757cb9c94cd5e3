/*
 * Supplies default OAuth2 client settings for an Amazon sign-in provider by overriding the
 * accessors of OAuth2ClientConfig with default methods. Each default carries an @Attribute
 * annotation that sets its display order, validators, whether a value is required and its i18n
 * key, while @ExampleValue and @JsonProperty give the sample value and the JSON field name. An
 * implementation can still override any of these defaults.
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
 * The configuration for the Amazon social auth module.
 */
public interface AmazonClientConfig extends OAuth2ClientConfig {

    /**
     * Required through RequiredValueValidator in the validators list rather than requiredValue =
     * true, and also checked by URLValidator; the default equals the example value.
     */
    @Override
    @Attribute(order = 400, validators = {RequiredValueValidator.class, URLValidator.class},
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://www.amazon.com/ap/oa")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://www.amazon.com/ap/oa";
    }

    @Override
    @Attribute(order = 500, requiredValue = true, validators = URLValidator.class,
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://api.amazon.com/auth/o2/token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://api.amazon.com/auth/o2/token";
    }

    /**
     * Not marked as required; only URLValidator is attached.
     */
    @Override
    @Attribute(order = 600, validators = URLValidator.class, i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://api.amazon.com/user/profile")
    @JsonProperty
    default String userInfoEndpoint() {
        return "https://api.amazon.com/user/profile";
    }

    /**
     * Serialised under the JSON name "scope"; the default is an immutable single-element list, so
     * callers must copy it before adding scopes.
     */
    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("profile")
    @JsonProperty("scope")
    default List<String> scopes() {
        return Collections.singletonList("profile");
    }

    /**
     * Order 100 places this before every other attribute in this interface; note the i18n key uses
     * the oauthClient prefix rather than oauth2Client.
     */
    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("user_id")
    @JsonProperty
    default String authenticationIdKey() {
        return "user_id";
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A new HashMap is built on each call, so each caller gets its own mutable map and changes
        // to it do not affect later calls.
        Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#f0c14b");
        uiConfig.put("iconClass", "fa-amazon");
        uiConfig.put("iconFontColor", "black");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-amazon");
        uiConfig.put("buttonDisplayName", "Amazon");
        // The three literals concatenate into one CSS declaration string; the hover style below
        // follows the same pattern.
        uiConfig.put("buttonCustomStyle", "background: linear-gradient(to bottom, #f7e09f 15%,#f5c646 85%);"
                + "color: black;"
                + "border-color: #b48c24;");
        uiConfig.put("buttonCustomStyleHover", "background: linear-gradient(to bottom, #f6c94e 15%,#f6c94e 85%);"
                + "color: black;"
                + "border-color: #b48c24;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 10000, i18nKey="oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Points at the global Amazon profile transformation script by id and context; name and
        // script body are left empty and the language is fixed to Groovy.
        final ScriptConstants.GlobalScript scriptDetails =
                ScriptConstants.GlobalScript.AMAZON_PROFILE_TRANSFORMATION_SCRIPT;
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
}
