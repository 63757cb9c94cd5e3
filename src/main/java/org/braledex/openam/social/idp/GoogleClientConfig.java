/*
 * Supplies default settings for a Google OpenID Connect sign-in client by overriding defaults
 * declared in OpenIDConnectClientConfig. Alongside the authorization, token and user-info
 * endpoints and the scopes, it fixes the OpenID Connect specifics: the discovery document
 * location, the expected issuer, the subject claim used as the account key, and whether ID tokens
 * arrive encrypted. uiConfig styles the login button with an image rather than an icon-font class,
 * and transform refers to a Google profile transformation script by id. Every value is a default
 * that an implementing type may override, and the annotations attach example values, localisation
 * keys, validators and schema ordering to each one.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;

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
 * Provides the config for the Google client.
 */
public interface GoogleClientConfig extends OpenIDConnectClientConfig {

    @Override
    @Attribute(order = 400, requiredValue = true, validators = {URLValidator.class},
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://accounts.google.com/o/oauth2/v2/auth")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://accounts.google.com/o/oauth2/v2/auth";
    }

    @Override
    @Attribute(order = 500, requiredValue = true, validators = {URLValidator.class},
            i18nKey = "oauth2Client.tokenEndpoint")
    @JsonProperty
    @ExampleValue("https://www.googleapis.com/oauth2/v4/token")
    default String tokenEndpoint() {
        // The token endpoint is a separate literal from the authorization endpoint, so changing
        // one leaves the other untouched.
        return "https://www.googleapis.com/oauth2/v4/token";
    }

    @Override
    @Attribute(order = 600, validators = {URLValidator.class},
            i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://www.googleapis.com/oauth2/v3/userinfo")
    @JsonProperty
    default String userInfoEndpoint() {
        // User info is read from this endpoint and keyed by the sub value named in
        // authenticationIdKey.
        return "https://www.googleapis.com/oauth2/v3/userinfo";
    }

    @Override
    @Attribute(order = 1200, requiredValue = true, validators = {URLValidator.class},
            i18nKey = "oidcClient.wellKnownEndpoint")
    @ExampleValue("https://accounts.google.com/.well-known/openid-configuration")
    @JsonProperty
    default String wellKnownEndpoint() {
        // The value is the issuer returned by issuer() with /.well-known/openid-configuration
        // appended, so the two must change together to stay consistent.
        return "https://accounts.google.com/.well-known/openid-configuration";
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A fresh HashMap per call means edits a caller makes to the returned map never leak into
        // later calls.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#4184f3");
        uiConfig.put("iconClass", "fa-google");
        uiConfig.put("iconFontColor", "white");
        // The button shows a relative image path with buttonClass left empty, unlike the Facebook
        // and Instagram configs, which set an icon-font class.
        uiConfig.put("buttonImage", "images/g-logo.png");
        uiConfig.put("buttonClass", "");
        uiConfig.put("buttonDisplayName", "Google");
        uiConfig.put("buttonCustomStyle", "background-color: #fff; color: #757575; border-color: #ddd;");
        uiConfig.put("buttonCustomStyleHover", "color: #6d6d6d; background-color: #eee; border-color: #ccc;");
        return uiConfig;
    }

    @Override
    @Attribute(order = 900, requiredValue = true,
            i18nKey = "oauth2Client.scopes")
    @ExampleValue("openid, profile, email")
    @JsonProperty("scope")
    default List<String> scopes() {
        // openid is the scope that turns the request into an OpenID Connect one, which the sub key
        // and ID token settings rely on; Arrays.asList makes the list fixed-size.
        return Arrays.asList("openid", "profile", "email");
    }

    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("sub")
    @JsonProperty
    default String authenticationIdKey() {
        // sub is the OpenID Connect subject claim, used as the account key in place of the id
        // field that the OAuth2-only configs read.
        return "sub";
    }

    @Override
    @Attribute(order = 1600, requiredValue = true, i18nKey = "oidcClient.issuer")
    @ExampleValue("https://accounts.google.com")
    @JsonProperty
    default String issuer() {
        // The issuer value is also the prefix of wellKnownEndpoint.
        return "https://accounts.google.com";
    }

    @Override
    @Attribute(order = 1500, requiredValue = true, validators = {BooleanTypeValidator.class},
            i18nKey = "oidcClient.expectsEncryptedIdTokens")
    @JsonProperty
    default Boolean encryptedIdTokens() {
        // Returns a boxed Boolean false, so ID tokens from this provider are not expected to be
        // encrypted by default.
        return false;
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context come from the GOOGLE_PROFILE_TRANSFORMATION_SCRIPT global
        // script; the language is fixed to Groovy.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.GOOGLE_PROFILE_TRANSFORMATION_SCRIPT;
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
            // A ScriptException from build is turned into a null return, so callers of transform
            // can see null instead of an exception.
            return null;
        }
    }
}
