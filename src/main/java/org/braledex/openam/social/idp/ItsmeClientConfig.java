/*
 * Supplies default settings for an OpenID Connect client whose endpoints, issuer and key set all
 * sit under one provider base path, overriding the defaults declared in OpenIDConnectClientConfig.
 * Besides the endpoint, scope and button values it shares in form with the other provider configs,
 * it switches on encryption throughout the flow: ID tokens are expected encrypted, the client
 * authenticates with an encrypted private-key JWT, the JWT request parameter is encrypted, and
 * user info comes back signed then encrypted. The signing and encryption algorithm methods and
 * jwksUriEndpoint supply the algorithm choices and key-set location those settings use. Each value
 * is a default that an implementing type may override.
 */
package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.schema.validator.validators.BooleanTypeValidator;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.oauth2.validation.EncryptionMethodValidator;
import org.braledex.openam.oauth2.validation.JweAlgorithmValidator;
import org.braledex.openam.scripting.ScriptConstants;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.adapters.ExampleValue;
import org.braledex.openam.sm.validation.URLValidator;
import org.braledex.openam.social.idp.choiceValues.AllowedEncryptionMethods;
import org.braledex.openam.social.idp.choiceValues.AllowedJweAlgorithms;

/**
 * Provides the config for the ItsMe client.
 */
public interface ItsmeClientConfig extends OpenIDConnectClientConfig {

    @Override
    @Attribute(order = 400, requiredValue = true, validators = {URLValidator.class},
            i18nKey = "oauth2Client.authorizationEndpoint")
    @ExampleValue("https://idp.prd.itsme.services/v2/authorization")
    @JsonProperty
    default String authorizationEndpoint() {
        // requestObjectAudience returns the same literal, but as a separate string, so changing
        // one does not change the other.
        return "https://idp.prd.itsme.services/v2/authorization";
    }

    @Override
    @Attribute(order = 500, requiredValue = true, validators = {URLValidator.class},
            i18nKey = "oauth2Client.tokenEndpoint")
    @ExampleValue("https://idp.prd.itsme.services/v2/token")
    @JsonProperty
    default String tokenEndpoint() {
        return "https://idp.prd.itsme.services/v2/token";
    }

    @Override
    @Attribute(order = 600, validators = {URLValidator.class},
            i18nKey = "oauth2Client.userInfoEndpoint")
    @ExampleValue("https://idp.prd.itsme.services/v2/userinfo")
    @JsonProperty
    default String userInfoEndpoint() {
        // Responses from this endpoint are expected in the form set by userInfoResponseType,
        // signed then encrypted.
        return "https://idp.prd.itsme.services/v2/userinfo";
    }

    @Override
    @Attribute(order = 1200, requiredValue = true, validators = {URLValidator.class},
            i18nKey = "oidcClient.wellKnownEndpoint")
    @ExampleValue("https://idp.prd.itsme.services/v2/.well-known/openid-configuration")
    @JsonProperty
    default String wellKnownEndpoint() {
        // Built from the issuer value with /.well-known/openid-configuration appended; the issuer
        // already ends in /v2, so the suffix follows that segment.
        return "https://idp.prd.itsme.services/v2/.well-known/openid-configuration";
    }

    @Override
    @Attribute(order = 9999, i18nKey = "oauthClient.uiConfig")
    default Map<String, String> uiConfig() {
        // A new HashMap per call keeps caller edits out of later calls; the styles match the
        // Google config, and only the icon class, image and display name differ.
        final Map<String, String> uiConfig = new HashMap<>();
        uiConfig.put("iconBackground", "#4184f3");
        uiConfig.put("iconClass", "fa-itsme");
        uiConfig.put("iconFontColor", "white");
        uiConfig.put("buttonImage", "images/itsme_logo_primary.png");
        uiConfig.put("buttonClass", "");
        uiConfig.put("buttonDisplayName", "itsme");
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
        // Arrays.asList makes the returned scope list fixed-size; openid marks the request as
        // OpenID Connect, which the sub key relies on.
        return Arrays.asList("openid", "profile", "email");
    }

    @Override
    @Attribute(order = 100, requiredValue = true, i18nKey = "oauthClient.authenticationIdKey")
    @ExampleValue("sub")
    @JsonProperty
    default String authenticationIdKey() {
        // sub is the OpenID Connect subject claim, used as the account key.
        return "sub";
    }

    @Override
    @Attribute(order = 1600, requiredValue = true, i18nKey = "oidcClient.issuer")
    @ExampleValue("https://idp.prd.itsme.services/v2")
    @JsonProperty
    default String issuer() {
        // The prefix of wellKnownEndpoint; the two must change together.
        return "https://idp.prd.itsme.services/v2";
    }

    @Override
    @Attribute(order = 1500, requiredValue = true, validators = {BooleanTypeValidator.class},
            i18nKey = "oidcClient.expectsEncryptedIdTokens")
    @JsonProperty
    default Boolean encryptedIdTokens() {
        // Unlike the Google config, ID tokens are expected encrypted by default, which relies on
        // the encryption algorithm and method set below.
        return true;
    }

    @Override
    @Attribute(order = 10000, i18nKey = "oauthClient.transformScript")
    default ScriptConfiguration transform() {
        // Only the id and context come from the ITSME_PROFILE_TRANSFORMATION_SCRIPT global script;
        // the language is fixed to Groovy.
        ScriptConstants.GlobalScript scriptDetails = ScriptConstants.GlobalScript.ITSME_PROFILE_TRANSFORMATION_SCRIPT;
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
            // A ScriptException from build becomes a null return, so callers of transform can
            // receive null.
            return null;
        }
    }

    @Override
    @Attribute(order = 1410, i18nKey = "oauth2Client.requestObjectAudience")
    @ExampleValue("https://idp.prd.itsme.services/v2/authorization")
    @JsonProperty
    default String requestObjectAudience() {
        // The audience for the request object is the authorization endpoint itself, repeated as
        // its own literal, so both must be edited together if the endpoint moves.
        return "https://idp.prd.itsme.services/v2/authorization";
    }

    @Override
    @Attribute(order = 1000, requiredValue = true, i18nKey="oauth2Client.clientAuthnMethod")
    @JsonProperty
    default ClientAuthenticationMethod clientAuthenticationMethod() {
        // The client proves its identity with an encrypted private-key JWT rather than a shared
        // secret; the encryption uses the algorithm and method returned below.
        return ClientAuthenticationMethod.ENCRYPTED_PRIVATE_KEY_JWT;
    }

    @Override
    @Attribute(order = 1130, i18nKey = "oidcClient.jwt.request.parameter.encryption")
    @JsonProperty
    default boolean encryptJwtRequestParameter() {
        // A primitive boolean, so unlike the Boolean from encryptedIdTokens it can never be null.
        return true;
    }

    @Override
    @Attribute(order = 1710, i18nKey = "oidcClient.userInfoResponseType")
    @JsonProperty
    default UserInfoResponseType userInfoResponseType() {
        // The user-info response is expected signed first and then encrypted, so reading it
        // requires both decryption and signature checking.
        return UserInfoResponseType.SIGNED_THEN_ENCRYPTED_JWT;
    }

    /**
     * Fully qualified because the simple name URLValidator is already bound by the import to the
     * org.braledex.openam validator.
     */
    @Override
    @Attribute(order = 1800, validators = com.sun.identity.shared.validation.URLValidator.class,
            i18nKey = "oauth2Client.jwksUriEndpoint")
    @ExampleValue("https://idp.prd.itsme.services/v2/jwkSet")
    @JsonProperty
    default String jwksUriEndpoint() {
        // Location of the provider key set, under the same base path as the other endpoints.
        return "https://idp.prd.itsme.services/v2/jwkSet";
    }

    @Override
    @Attribute(order = 1900, i18nKey = "oauth2Client.jwtSigningAlgorithm")
    @JsonProperty
    default JwsAlgorithm jwtSigningAlgorithm() {
        // RS256 is the JWS algorithm used for JWTs this client signs.
        return JwsAlgorithm.RS256;
    }

    @Override
    @Attribute(order = 2000, i18nKey = "oauth2Client.jwtEncryptionAlgorithm",
            choiceValuesClass = AllowedJweAlgorithms.class,
            validators = JweAlgorithmValidator.class)
    @JsonProperty
    default String jwtEncryptionAlgorithm() {
        // Stored as the JWA name string rather than the enum, so the value can be matched against
        // the AllowedJweAlgorithms choices and checked by JweAlgorithmValidator.
        return JweAlgorithm.RSA_OAEP.getJwaAlgorithmName();
    }

    @Override
    @Attribute(order = 2100, i18nKey = "oauth2Client.jwtEncryptionMethod",
            choiceValuesClass = AllowedEncryptionMethods.class,
            validators = EncryptionMethodValidator.class)
    @JsonProperty
    default String jwtEncryptionMethod() {
        // Returned as the method name string so it lines up with the AllowedEncryptionMethods
        // choices and EncryptionMethodValidator; it pairs with the algorithm returned by
        // jwtEncryptionAlgorithm.
        return EncryptionMethod.A128CBC_HS256.getName();
    }
}
