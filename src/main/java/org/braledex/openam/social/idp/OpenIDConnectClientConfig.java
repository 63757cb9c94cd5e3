package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.braledex.json.schema.validator.validators.BooleanTypeValidator;
import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.oidc.JwtRequestParameterOption;
import org.braledex.oauth.clients.oidc.OpenIDConnectClientConfiguration;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.sm.validation.URLValidator;

/**
 * Configuration for the OpenID Connect client.
 */
public interface OpenIDConnectClientConfig extends OAuth2ClientConfig {

    /**
     * Returns the forwarding method for jwt request object.
     *
     * @return the forwarding method for jwt request object.
     */
    @Attribute(order = 1125, i18nKey = "oidcClient.jwt.request.parameter.option")
    @JsonProperty
    default JwtRequestParameterOption jwtRequestParameterOption() {
        // NONE is the default forwarding method for the request object.
        // encryptJwtRequestParameter() concerns the request object that this option controls.
        return JwtRequestParameterOption.NONE;
    }

    /**
     * Returns the encryption of the request object value.
     *
     * @return the encryption of the request object value.
     */
    @Attribute(order = 1130, i18nKey = "oidcClient.jwt.request.parameter.encryption")
    default boolean encryptJwtRequestParameter() {
        // Encryption of the request object is off unless enabled.
        return false;
    }

    /**
     * Returns the authentication context class values supported by the IdP.
     *
     * @return the authentication context class values supported by the IdP.
     */
    @Attribute(order = 1150, i18nKey = "oauth2Client.acrValues")
    @JsonProperty
    List<String> acrValues();

    /**
     * Returns the issuer's well known endpoint, used to lookup the OpenID Connect configuration.
     *
     * @return the issuer's well known endpoint, used to lookup the OpenID Connect configuration.
     */
    @Attribute(order = 1200, requiredValue = true, validators = { URLValidator.class }, i18nKey = "oidcClient" +
                                                                                                  ".wellKnownEndpoint")
    @JsonProperty
    String wellKnownEndpoint();

    /**
     * The audience value to use when validating the aud claim of Request Objects.
     *
     * @return the aud value to use or {@code null} to not perform validation of the aud claim in Request Objects.
     */
    @Attribute(order = 1410, i18nKey = "oauth2Client.requestObjectAudience")
    @JsonProperty
    String requestObjectAudience();

    /**
     * Returns whether the provider is expected to issue encrypted ID tokens.
     *
     * @return true if the provider is expected to issue encrypted ID tokens.
     */
    @Attribute(order = 1500, requiredValue = true, validators = { BooleanTypeValidator.class }, i18nKey = "oidcClient" +
                                                                                                          ".expectsEncryptedIdTokens")
    @JsonProperty
    Boolean encryptedIdTokens();

    /**
     * Returns the expected provider issuer.
     *
     * @return the expected provider issuer.
     */
    @Attribute(order = 1600, requiredValue = true, i18nKey = "oidcClient.issuer")
    @JsonProperty
    String issuer();

    /**
     * Returns whether to enable or disable the use of the nonce parameter.
     *
     * @return true if nonce is enabled.
     */
    @Attribute(order = 1700, requiredValue = true, validators = { BooleanTypeValidator.class },
            i18nKey = "oidcClient.enableNativeNonce")
    @JsonProperty
    default Boolean enableNativeNonce() {
        // This is a boxed Boolean so that BooleanTypeValidator can check the stored value. With
        // nonce enabled, the ID token must carry back the nonce value sent in the authorization
        // request.
        return true;
    }

    /**
     * Returns the content-type to use for the UserInfo endpoint response.
     *
     * @return the content-type to use for the UserInfo endpoint response.
     */
    @Attribute(order = 1710, i18nKey = "oidcClient.userInfoResponseType")
    @JsonProperty
    default UserInfoResponseType userInfoResponseType() {
        // A plain JSON UserInfo response is expected unless this is changed.
        return UserInfoResponseType.JSON;
    }

    @Override
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        // Selects the OpenID Connect client instead of the OAuth2ClientConfiguration inherited
        // from OAuth2ClientConfig.
        return OpenIDConnectClientConfiguration.class;
    }
}
