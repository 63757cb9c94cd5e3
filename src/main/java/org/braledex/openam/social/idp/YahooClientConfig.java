/*
 * Gives a Yahoo sign-in client its defaults on top of the OpenID Connect client configuration. It
 * replaces the scopes, authorization and token endpoints, discovery endpoint, issuer, id key,
 * encrypted-ID-token flag, button styling and transform-script reference with Yahoo values. It
 * declares no new attributes and does not override clientImplementation, so that comes from the
 * parent. Each default returns a constant or a newly built object, so calls share no state.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.schema.validator.validators.BooleanTypeValidator;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * Configuration for Yahoo's OIDC Client.
 */
public interface YahooClientConfig extends OpenIDConnectClientConfig {

    /**
     * {@inheritDoc}
     *
     * For Yahoo, the scopes are slightly different from the default.
     */
    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("openid, sdpp-w")
    @JsonProperty("scope")
    default List<String> scopes() {
        // Arrays.asList gives a fixed-size list backed by an array: callers can replace the two
        // entries but cannot add or remove scopes.
        return Arrays.asList("openid", "sdpp-w");
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A new map is created per call; the normal and hover styles use identical strings.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#7B0099");
        uiConfig.put("iconClass", "fa-yahoo");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-yahoo");
        uiConfig.put("buttonDisplayName", "Yahoo");
        uiConfig.put("buttonCustomStyle", "background-color: #7B0099; border-color: #7B0099; color:white;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #7B0099; border-color: #7B0099; color:white;");
        return uiConfig;
    }

    /**
     * Required via RequiredValueValidator in the validators list instead of the requiredValue
     * flag.
     */
    @Override
    @Attribute(order = 400,
            validators = { RequiredValueValidator.class, URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://api.login.yahoo.com/oauth2/request_auth")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://api.login.yahoo.com/oauth2/request_auth";
    }

    @Override
    @Attribute(order = 500,
            requiredValue = true,
            validators = URLValidator.class,
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://api.login.yahoo.com/oauth2/get_token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://api.login.yahoo.com/oauth2/get_token";
    }

    /**
     * Overrides the parent's discovery endpoint attribute; it is required and URL-checked at order
     * 1200.
     */
    @Override
    @Attribute(order = 1200,
            requiredValue = true,
            validators = URLValidator.class,
            i18nKey = "oidcClient.wellKnownEndpoint")
    @ExampleValue("https://api.login.yahoo.com/.well-known/openid-configuration")
    @JsonProperty
    default String wellKnownEndpoint() {
        return "https://api.login.yahoo.com/.well-known/openid-configuration";
    }

    /**
     * The account id is taken from sub by default, which matches the example value.
     */
    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("sub")
    @JsonProperty
    default String authenticationIdKey() {
        return "sub";
    }

    /**
     * Required, with no URL validator applied, even though the default is an address.
     */
    @Override
    @Attribute(order = 1600, requiredValue = true, i18nKey = "oidcClient.issuer")
    @ExampleValue("https://api.login.yahoo.com")
    @JsonProperty
    default String issuer() {
        return "https://api.login.yahoo.com";
    }

    /**
     * The return type is a boxed Boolean checked by BooleanTypeValidator; the literal false is
     * autoboxed, so the default says ID tokens are not expected to be encrypted.
     */
    @Override
    @Attribute(order = 1500, requiredValue = true, validators = { BooleanTypeValidator.class }, i18nKey = "oidcClient.expectsEncryptedIdTokens")
    @JsonProperty
    default Boolean encryptedIdTokens() {
        return false;
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context are taken from the Yahoo global script entry, and name and
        // script text are empty.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.YAHOO_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // If building fails, null is returned instead of throwing.
            return null;
        }
    }

}
