/*
 * Supplies LinkedIn defaults for the OAuth2 social-provider configuration. Each endpoint, the
 * scopes, the user ID key, the login button styling and the profile transformation script is a
 * default method, and its annotations repeat the order and i18n key of the declaration it
 * overrides. It adds one LinkedIn-only attribute, the e-mail address endpoint. It also replaces
 * the OAuth2ClientConfiguration class that OAuth2ClientConfig returns from clientImplementation
 * with LinkedInClientConfiguration.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.linkedin.LinkedInClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * Configuration for the LinkedIn OAuth2 client.
 */
public interface LinkedInClientConfig extends OAuth2ClientConfig {

    /**
     * Returns the emailAddressEndpoint configuration option.
     * @return the emailAddressEndpoint configuration option.
     */
    @Attribute(order = 1200, requiredValue = true, validators = { URLValidator.class },
            i18nKey = "linkedInClient.emailAddressEndpoint")
    @JsonProperty
    default String emailAddressEndpoint() {
        // This attribute is not declared on OAuth2ClientConfig. It is required and URL-validated,
        // and by default it asks the LinkedIn v2 API for the member's e-mail address.
        return "https://api.linkedin.com/v2/emailAddress?q=members&projection=(elements*(handle~))";
    }


    @Override
    @Attribute(order = 400, validators = { RequiredValueValidator.class, URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://www.linkedin.com/oauth/v2/authorization")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://www.linkedin.com/oauth/v2/authorization";
    }

    @Override
    @Attribute(order = 500, requiredValue = true, validators = { URLValidator.class },
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://www.linkedin.com/oauth/v2/accessToken")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://www.linkedin.com/oauth/v2/accessToken";
    }

    @Override
    @Attribute(order = 600, validators = { URLValidator.class }, i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://api.linkedin.com/v2/me?projection=(id,firstName,lastName,profilePicture)")
    @JsonProperty
    default public String userInfoEndpoint() {
        // The default projection asks only for id, name parts and picture; the id field is the one
        // that authenticationIdKey names below.
        return "https://api.linkedin.com/v2/me?projection=(id,firstName,lastName,profilePicture)";
    }

    @Override
    @Attribute(order = 650, validators = { URLValidator.class }, i18nKey = "oauth2Client.introspectEndpoint")
    @ExampleValue("https://www.linkedin.com/oauth/v2/introspectToken")
    @JsonProperty
    default String introspectEndpoint() {
        return "https://www.linkedin.com/oauth/v2/introspectToken";
    }

    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("r_liteprofile, r_emailaddress")
    @JsonProperty("scope")
    default List<String> scopes() {
        // Arrays.asList returns a fixed-size list, so the default scopes cannot be added to or
        // removed in place. One scope covers the lite profile and one the e-mail address, which
        // pair with the two endpoints above.
        return Arrays.asList("r_liteprofile", "r_emailaddress");
    }

    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("id")
    @JsonProperty
    default String authenticationIdKey() {
        // Matches the id field requested in the userInfoEndpoint projection, so LinkedIn's member
        // id is the value used for the local user.
        return "id";
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A new map is built on every call, so a caller that edits it leaves later defaults
        // unchanged.
        Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#0077b5");
        uiConfig.put("iconClass", "fa-linkedin");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-linkedin");
        uiConfig.put("buttonDisplayName", "LinkedIn");
        uiConfig.put("buttonCustomStyle",
                "background-color:#0077b5;border-color:#0077b5;color:white;");
        uiConfig.put("buttonCustomStyleHover",
                "background-color:#006ea9; border-color:#006ea9;color:white;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context come from the LinkedIn global script entry; the name and script
        // are left empty and the language is fixed to Groovy.
        ScriptConstants.GlobalScript scriptDetails =
                ScriptConstants.GlobalScript.LINKEDIN_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // A ScriptException while building gives a null default, so callers of transform()
            // must cope with a missing script configuration instead of an exception.
            return null;
        }
    }

    @Override
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        // LinkedIn logins therefore use the LinkedIn-specific client configuration class and not
        // the generic OAuth2 one.
        return LinkedInClientConfiguration.class;
    }
}
