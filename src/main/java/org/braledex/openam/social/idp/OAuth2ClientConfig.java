package org.braledex.openam.social.idp;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.clients.oauth2.OAuth2ClientConfiguration;
import org.braledex.oauth.clients.oauth2.PkceMethod;
import org.braledex.oauth.clients.oauth2.ResponseMode;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.oauth2.validation.EncryptionMethodValidator;
import org.braledex.openam.oauth2.validation.JweAlgorithmValidator;
import org.braledex.openam.oauth2.validation.URISchemaValidator;
import org.braledex.openam.sm.annotations.adapters.Password;
import org.braledex.openam.sm.validation.URLValidator;
import org.braledex.openam.social.idp.choiceValues.AllowedEncryptionMethods;
import org.braledex.openam.social.idp.choiceValues.AllowedJweAlgorithms;

/**
 * Configuration for the OAuth2 client.
 */
public interface OAuth2ClientConfig extends OAuthClientConfig {

    /**
     * Returns the client id configuration option.
     *
     * @return the client id configuration option.
     */
    @Attribute(order = 200, requiredValue = true, i18nKey = "oauth2Client.clientId")
    @JsonProperty
    String clientId();

    /**
     * Returns the client secret configuration option. This should be filled in unless if using JWT based client
     * authentication.
     *
     * @return client secret configuration option.
     */
    @Attribute(order = 300, i18nKey = "oauth2Client.clientSecret")
    @Password
    @JsonProperty
    char[] clientSecret();

    /**
     * Returns the authorization endpoint configuration option.
     *
     * @return the authorization endpoint configuration option.
     */
    @Attribute(order = 400, requiredValue = true, validators = { URLValidator.class },
            i18nKey = "oauth2Client.authorizationEndpoint")
    @JsonProperty
    String authorizationEndpoint();


    /**
     * Returns the token endpoint configuration option.
     *
     * @return the token endpoint configuration option.
     */
    @Attribute(order = 500, requiredValue = true, validators = { URLValidator.class },
            i18nKey = "oauth2Client.tokenEndpoint")
    @JsonProperty
    String tokenEndpoint();

    /**
     * Returns the user info endpoint configuration option.
     *
     * @return the user info endpoint configuration option.
     */
    @Attribute(order = 600, validators = { URLValidator.class }, i18nKey = "oauth2Client.userInfoEndpoint")
    @JsonProperty
    String userInfoEndpoint();

    /**
     * Returns the introspect endpoint configuration option.
     *
     * @return the introspect endpoint configuration option.
     */
    @Attribute(order = 650, validators = { URLValidator.class }, i18nKey = "oauth2Client.introspectEndpoint")
    @JsonProperty
    String introspectEndpoint();

    /**
     * Returns the redirect URI configuration option.
     *
     * @return the redirect URI configuration option.
     */
    @Attribute(order = 700, requiredValue = true, validators = { URISchemaValidator.class },
            i18nKey = "oauth2Client.redirectURI")
    @JsonProperty("redirectUri")
    String redirectURI();

    /**
     * Returns the redirect after auth response redirect URI configuration option.
     *
     * @return the redirect after auth response redirect URI configuration option.
     */
    @Attribute(order = 710, validators = { URISchemaValidator.class },
            i18nKey = "oauth2Client.redirectAfterFormPostURI")
    String redirectAfterFormPostURI();

    /**
     * Returns the scope delimiter configuration option.
     *
     * @return the scope delimiter configuration option.
     */
    @Attribute(order = 800, requiredValue = true, i18nKey = "oauth2Client.scopeDelimiter")
    @JsonProperty
    default String scopeDelimiter() {
        // This separator joins scopes() into one request value; for example ["id", "api", "web"]
        // becomes "id api web". The attribute is required, so it cannot be left empty.
        return " ";
    }

    /**
     * Returns the scope configuration option.
     *
     * @return the scope configuration option.
     */
    @Attribute(order = 900, requiredValue = true, i18nKey = "oauth2Client.scopes")
    @JsonProperty("scope")
    List<String> scopes();

    /**
     * Returns the client authentication method configuration option.
     *
     * @return the client authentication method configuration option.
     */
    @Attribute(order = 1000, requiredValue = true, i18nKey = "oauth2Client.clientAuthnMethod")
    @JsonProperty
    default ClientAuthenticationMethod clientAuthenticationMethod() {
        // With this default, the secret from clientSecret() is sent as a form parameter in the
        // token request body. clientSecret() is not marked required, so it must be set by hand
        // unless a JWT-based method is chosen.
        return ClientAuthenticationMethod.CLIENT_SECRET_POST;
    }

    /**
     * Returns the PKCE method configuration option.
     *
     * @return the PKCE method configuration option.
     */
    @Attribute(order = 1100, i18nKey = "oauth2Client.pkceMethod")
    @JsonProperty
    default PkceMethod pkceMethod() {
        // S256 sends the base64url SHA-256 hash of the code verifier as the code challenge, so the
        // verifier never travels on the front channel.
        return PkceMethod.S256;
    }

    /**
     * Returns the JWKS URI endpoint configuration option.
     *
     * @return the JWKS URI endpoint configuration option.
     */
    @Attribute(order = 1800, validators = { com.sun.identity.shared.validation.URLValidator.class }, i18nKey =
            "oauth2Client.jwksUriEndpoint")
    @JsonProperty
    String jwksUriEndpoint();

    /**
     * Returns the JWT signing algorithm configuration option.
     *
     * @return the JWT signing algorithm configuration option.
     */
    @Attribute(order = 1900, i18nKey = "oauth2Client.jwtSigningAlgorithm")
    @JsonProperty
    JwsAlgorithm jwtSigningAlgorithm();

    /**
     * Returns the JWT encryption algorithm configuration option.
     *
     * @return the JWT encryption algorithm configuration option.
     */
    @Attribute(order = 2000, i18nKey = "oauth2Client.jwtEncryptionAlgorithm",
            choiceValuesClass = AllowedJweAlgorithms.class,
            validators = { JweAlgorithmValidator.class })
    @JsonProperty
    String jwtEncryptionAlgorithm();

    /**
     * Returns the JWT encryption method configuration option.
     *
     * @return the JWT encryption method configuration option.
     */
    @Attribute(order = 2100, i18nKey = "oauth2Client.jwtEncryptionMethod",
            choiceValuesClass = AllowedEncryptionMethods.class, validators = { EncryptionMethodValidator.class })
    @JsonProperty
    String jwtEncryptionMethod();

    /**
     * Returns the time is seconds that the private_key_jwt will be valid for.
     *
     * @return the time is seconds that the private_key_jwt will be valid for.
     */
    @Attribute(order = 2200, i18nKey = "oauth2Client.privateKeyJwtExpTime")
    default int privateKeyJwtExpTime() {
        // The value is in seconds, so 600 gives the private_key_jwt a ten-minute lifetime. It
        // applies only to JWT-based client authentication.
        return 600;
    }

    /**
     * Returns the OAuth2 specific response mode specifying how the authorization response parameters are encoded by
     * the user-agent.
     *
     * @return the response mode to use.
     */
    @Attribute(order = 2500, i18nKey = "oauth2Client.responseMode")
    default ResponseMode responseMode() {
        return ResponseMode.DEFAULT;
    }

    /**
     * Overrides the generic OAuthClientConfiguration, so every OAuth2 provider builds an OAuth2
     * client, including Microsoft and Salesforce, which do not override this. LinkedIn and OpenID
     * Connect narrow it further.
     */
    @Override
    default Class<? extends OAuthClientConfiguration> clientImplementation() {
        return OAuth2ClientConfiguration.class;
    }
}
