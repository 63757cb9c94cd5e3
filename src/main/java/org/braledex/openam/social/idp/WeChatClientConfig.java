/*
 * Gives a WeChat sign-in client its defaults on top of the OAuth2 client configuration. The
 * endpoints, the single scope, the openid id key, the button styling and the transform-script
 * reference all replace the parent's values. It also adds refreshTokenEndpoint, which the parent
 * does not declare. Each default returns a constant or a freshly built object, so nothing is
 * shared between calls. clientImplementation ties the settings to WeChatClientConfiguration.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.identity.sm.RequiredValueValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.wechat.WeChatClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * WeChat OAuth2 Client Configuration.
 */
public interface WeChatClientConfig extends OAuth2ClientConfig {

    /**
     * Required only through RequiredValueValidator in the validators list, which is paired with
     * URLValidator.
     */
    @Override
    @Attribute(order = 400,
            validators = { RequiredValueValidator.class, URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://open.weixin.qq.com/connect/qrconnect")
    @JsonProperty
    default String authorizationEndpoint() {
        return "https://open.weixin.qq.com/connect/qrconnect";
    }

    @Override
    @Attribute(order = 500,
            requiredValue = true,
            validators = URLValidator.class,
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://api.wechat.com/sns/oauth2/access_token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://api.wechat.com/sns/oauth2/access_token";
    }

    /**
     * Only URL-validated; unlike the authorization and token endpoints, it is not marked required.
     */
    @Override
    @Attribute(order = 600, validators = URLValidator.class, i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://api.wechat.com/sns/userinfo")
    @JsonProperty
    default String userInfoEndpoint() {
        return "https://api.wechat.com/sns/userinfo";
    }

    @Attribute(order = 1200,
            requiredValue = true,
            validators = URLValidator.class,
            i18nKey = "weChatClient.refreshTokenEndpoint")
    @JsonProperty
    default String refreshTokenEndpoint() {
        return "https://api.wechat.com/sns/oauth2/refresh_token";
    }

    /**
     * {@inheritDoc}
     *
     * WeChat uses scope snsapi_login
     */
    @Override
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @ExampleValue("snsapi_login")
    @JsonProperty("scope")
    default List<String> scopes() {
        // Immutable one-element list holding the provider's login scope, serialized under the JSON
        // name scope.
        return Collections.singletonList("snsapi_login");
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // Builds a new map on every call, so changes a caller makes are not seen by later callers.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#09b507");
        uiConfig.put("iconClass", "fa-weixin");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "");
        uiConfig.put("buttonClass", "fa-weixin");
        uiConfig.put("buttonDisplayName", "WeChat");
        uiConfig.put("buttonCustomStyle", "background-color: #09b507; border-color: #09b507;color: white;");
        uiConfig.put("buttonCustomStyleHover", "background-color: #09a007; border-color: #09a007;color: white;");
        return uiConfig;
    }

    /**
     * The default key, openid, matches the attribute's example value.
     */
    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("openid")
    @JsonProperty
    default String authenticationIdKey() {
        return "openid";
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context are copied from the WeChat global script entry; name and script
        // text are left empty.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.WECHAT_PROFILE_TRANSFORMATION_SCRIPT;
        try {
            return ScriptConfiguration.builder()
                    .setId(scriptDetails.getId())
                    .setName("")
                    .setScript("")
                    .setLanguage(SupportedScriptingLanguage.GROOVY)
                    .setContext(scriptDetails.getContext())
                    .build();
        } catch (ScriptException e) {
            // Build failures are swallowed and null is returned, so the transform attribute can be
            // absent.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        // Pairs these settings with WeChatClientConfiguration.
        return WeChatClientConfiguration.class;
    }

}
