/*
 * Gives a WordPress sign-in client its defaults on top of the OAuth2 client configuration:
 * endpoints, a single scope, the username id key, button styling and a global transform script
 * reference. Unlike the other provider interfaces here, it does not override clientImplementation,
 * so it inherits whatever the parent interface declares for it. Every default returns a constant
 * or a newly built object, so no state is shared.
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
 * Configuration for Wordpress OAuth2 Client.
 */
public interface WordpressClientConfig extends OAuth2ClientConfig {

    /**
     * Required through RequiredValueValidator in the validator list, together with the URL check.
     */
    @Override
    @Attribute(order = 400,
            validators = { RequiredValueValidator.class, URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://public-api.wordpress.com/oauth2/authorize")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://public-api.wordpress.com/oauth2/authorize";
    }

    @Override
    @Attribute(order = 500,
            requiredValue = true,
            validators = URLValidator.class,
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://public-api.wordpress.com/oauth2/token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://public-api.wordpress.com/oauth2/token";
    }

    /**
     * Only URL-validated, with no required flag, unlike the two endpoints above.
     */
    @Override
    @Attribute(order = 600, validators = URLValidator.class, i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://public-api.wordpress.com/rest/v1.1/me/")
    @JsonProperty
    default String userInfoEndpoint() {
        return "https://public-api.wordpress.com/rest/v1.1/me/";
    }

    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("auth")
    @JsonProperty("scope")
    default List<String> scopes() {
        // An immutable singleton list containing the one auth scope, serialized as scope.
        return Collections.singletonList("auth");
    }

    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("username")
    @JsonProperty
    default String authenticationIdKey() {
        // The account id is read from the username key by default, which matches its example
        // value.
        return "username";
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // Hover and normal styles are the same strings here, and a fresh map is returned on each
        // call.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#0095cc");
        uiConfig.put("iconClass", "fa-wordpress");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-wordpress");
        uiConfig.put("buttonDisplayName", "WordPress");
        uiConfig.put("buttonCustomStyle", "background-color: #0095cc; border-color: #0095cc; color:white;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #0095cc; border-color: #0095cc; color:white;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // The id and context come from the WordPress global script entry; name and script text are
        // empty.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.WORDPRESS_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // A ScriptException becomes a null return rather than a propagated error.
            return null;
        }
    }
}
