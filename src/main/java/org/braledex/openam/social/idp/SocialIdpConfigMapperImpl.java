/*
 * Turns a stored social provider config into the matching OAuth client configuration object. map
 * picks a builder by comparing config.clientImplementation() with known configuration classes and
 * casts the config to the matching subtype. It then fills the builder through a chain of add
 * helpers. Provider-specific fields go on top of the shared OAuth2 fields, and those go on top of
 * the common provider and authentication-id fields. Any class not matched falls through to a plain
 * OAuth2 configuration. Twitter is the one branch that bypasses the OAuth2 helpers and the
 * realm-based client authentication filter.
 */
package org.braledex.openam.social.idp;

import java.net.URI;

import javax.inject.Inject;

import org.braledex.oauth.OAuthClientConfiguration;
import org.braledex.oauth.OAuthException;
import org.braledex.oauth.clients.apple.AppleClientConfiguration;
import org.braledex.oauth.clients.facebook.FacebookClientConfiguration;
import org.braledex.oauth.clients.instagram.InstagramClientConfiguration;
import org.braledex.oauth.clients.linkedin.LinkedInClientConfiguration;
import org.braledex.oauth.clients.oauth2.OAuth2ClientConfiguration;
import org.braledex.oauth.clients.oidc.OpenIDConnectClientConfiguration;
import org.braledex.oauth.clients.twitter.TwitterClientConfiguration;
import org.braledex.oauth.clients.vk.VKClientConfiguration;
import org.braledex.oauth.clients.wechat.WeChatClientConfiguration;
import org.braledex.openam.core.realms.Realm;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;

/**
 * Implementation of {@link SocialIdpConfigMapper}.
 */
public class SocialIdpConfigMapperImpl implements SocialIdpConfigMapper {

    /**
     * Supplies the client authentication filter for every OAuth2-based mapping, chosen from the
     * realm and the config.
     */
    private final ClientAuthenticationFilterFactory filterFactory;

    @Inject
    SocialIdpConfigMapperImpl(ClientAuthenticationFilterFactory filterFactory) {
        this.filterFactory = filterFactory;
    }

    @Override
    public <T extends OAuthClientConfiguration> T map(Realm realm, OAuthClientConfig config) throws OAuthException {
        // The comparison is by class identity, so a subclass of a listed configuration class does
        // not match its branch and ends up in the OAuth2 fallback.
        if (OpenIDConnectClientConfiguration.class == config.clientImplementation()) {
            // The raw cast narrows the factory's builder to the generic form the helper accepts.
            // The result is then cast unchecked to T, so a caller expecting the wrong type gets a
            // ClassCastException at its own assignment rather than inside map.
            OpenIDConnectClientConfiguration.Builder<?, OpenIDConnectClientConfiguration> builder
                    = (OpenIDConnectClientConfiguration.Builder) OpenIDConnectClientConfiguration
                    .openIdConnectClientConfiguration();
            // This cast assumes clientImplementation and the config's runtime type agree; if they
            // do not, ClassCastException is thrown before any field is set.
            addOpenIDConnectClientConfiguration(realm, (OpenIDConnectClientConfig) config, builder);
            return (T) builder.build();
        } else {
            if (AppleClientConfiguration.class == config.clientImplementation()) {
                AppleClientConfiguration.Builder builder = AppleClientConfiguration.appleClientConfiguration();
                // Apple configs go through the OIDC helper as well, so they receive every OpenID
                // Connect field.
                addAppleClientConfiguration(realm, (AppleClientConfig) config, builder);
                return (T) builder.build();
            } else {
                if (LinkedInClientConfiguration.class == config.clientImplementation()) {
                    LinkedInClientConfiguration.Builder builder = LinkedInClientConfiguration
                            .linkedinClientConfiguration();
                    addLinkedInClientConfiguration(realm, (LinkedInClientConfig) config, builder);
                    return (T) builder.build();
                } else if (InstagramClientConfiguration.class == config.clientImplementation()) {
                    InstagramClientConfiguration.Builder builder = InstagramClientConfiguration
                            .instagramClientConfiguration();
                    addInstagramClientConfiguration(realm, (InstagramClientConfig) config, builder);
                    return (T) builder.build();
                } else if (VKClientConfiguration.class == config.clientImplementation()) {
                    VKClientConfiguration.Builder builder = VKClientConfiguration
                            .vkClientConfiguration();
                    addVKClientConfiguration(realm, (VKClientConfig) config, builder);
                    return (T) builder.build();
                } else if (WeChatClientConfiguration.class == config.clientImplementation()) {
                    WeChatClientConfiguration.Builder builder = WeChatClientConfiguration
                            .weChatClientConfiguration();
                    addWeChatClientConfiguration(realm, (WeChatClientConfig) config, builder);
                    return (T) builder.build();
                } else if (FacebookClientConfiguration.class == config.clientImplementation()) {
                    FacebookClientConfiguration.Builder builder = FacebookClientConfiguration
                            .facebookClientConfiguration();
                    addFacebookClientConfiguration(realm, (FacebookClientConfig) config, builder);
                    return (T) builder.build();
                } else if (TwitterClientConfiguration.class == config.clientImplementation()) {
                    // No realm is passed because the Twitter helper never builds a client
                    // authentication filter.
                    TwitterClientConfiguration.Builder builder = TwitterClientConfiguration.twitterClientConfiguration();
                    addTwitterClientConfiguration((TwitterClientConfig) config, builder);
                    return (T) builder.build();
                } else {
                    // Fallback for any clientImplementation not matched above, including the plain
                    // OAuth2 configuration class.
                    OAuth2ClientConfiguration.Builder<?, OAuth2ClientConfiguration> builder
                            = OAuth2ClientConfiguration.oauth2ClientConfiguration();
                    // This requires the config to be an OAuth2ClientConfig; any other type throws
                    // ClassCastException here.
                    addOAuth2ClientConfiguration(realm, (OAuth2ClientConfig) config, builder);
                    return (T) builder.build();
                }
            }
        }
    }

    /**
     * Apple adds nothing beyond the OIDC fields; the cast treats the Apple builder as an OIDC
     * builder so the shared helper can fill it.
     */
    private void addAppleClientConfiguration(Realm realm, AppleClientConfig config,
                                             AppleClientConfiguration.Builder builder)
            throws OAuthException {
        addOpenIDConnectClientConfiguration(realm, config, (OpenIDConnectClientConfiguration.Builder) builder);
    }

    /**
     * Facebook and Instagram differ from plain OAuth2 here only in the builder, and therefore the
     * configuration class, that they produce.
     */
    private void addFacebookClientConfiguration(Realm realm, FacebookClientConfig config,
            FacebookClientConfiguration.Builder builder) throws OAuthException {
        addOAuth2ClientConfiguration(realm, config, (OAuth2ClientConfiguration.Builder) builder);
    }

    private void addWeChatClientConfiguration(Realm realm, WeChatClientConfig config,
                                              WeChatClientConfiguration.Builder builder) throws OAuthException {
        addOAuth2ClientConfiguration(realm, config, (OAuth2ClientConfiguration.Builder) builder);
        // The refresh token endpoint is set on the WeChat builder after the shared OAuth2 fields.
        builder.withRefreshTokenEndpoint(config.refreshTokenEndpoint());
    }

    private void addInstagramClientConfiguration(Realm realm, InstagramClientConfig config,
                                                 InstagramClientConfiguration.Builder builder) throws OAuthException {
        addOAuth2ClientConfiguration(realm, config, (OAuth2ClientConfiguration.Builder) builder);
    }

    /**
     * Twitter fields are set directly: the client secret goes through String.valueOf instead of
     * being wrapped as a secret reference, and no scope, PKCE method, response mode or client
     * authentication filter is set.
     */
    private void addTwitterClientConfiguration(TwitterClientConfig config, TwitterClientConfiguration.Builder builder) {
        TwitterClientConfiguration.Builder twitterBuilder = builder.withProvider(config.provider())
                .withAuthenticationIdKey(config.authenticationIdKey());
        // URI.create throws IllegalArgumentException for a malformed redirect URI and
        // NullPointerException for a null one; the OAuth2 helper below behaves the same way.
        twitterBuilder.withClientId(config.clientId())
                .withClientSecret(String.valueOf(config.clientSecret()))
                .withAuthorizationEndpoint(config.authorizationEndpoint())
                .withRedirectUri(URI.create(config.redirectURI()))
                .withRequestTokenEndpoint(config.requestTokenEndpoint())
                .withTokenEndpoint(config.tokenEndpoint())
                .withUserInfoEndpoint(config.userInfoEndpoint());
    }

    private void addVKClientConfiguration(Realm realm, VKClientConfig config,
                                                 VKClientConfiguration.Builder builder) throws OAuthException {
        addOAuth2ClientConfiguration(realm, config, (OAuth2ClientConfiguration.Builder) builder);
        // The API version is added after the shared OAuth2 fields.
        builder.withApiVersion(config.apiVersion());
    }

    private void addLinkedInClientConfiguration(Realm realm, LinkedInClientConfig config,
                                                LinkedInClientConfiguration.Builder builder) throws OAuthException {
        addOAuth2ClientConfiguration(realm, config, (OAuth2ClientConfiguration.Builder) builder);
        // The email address endpoint is the only field LinkedIn adds beyond the shared OAuth2
        // fields.
        builder.withEmailAddressEndpoint(config.emailAddressEndpoint());
    }

    private void addOpenIDConnectClientConfiguration(Realm realm, OpenIDConnectClientConfig config,
            OpenIDConnectClientConfiguration.Builder<?, ?> builder) throws OAuthException {
        // Shared OAuth2 fields are set first, then the discovery endpoint, JWK URI, issuer, ACR
        // values, encrypted-ID-token flag and JWT request-parameter option. The raw casts let the
        // chain continue past the generic builder return types.
        addOAuth2ClientConfiguration(realm, config, builder);
        ((OpenIDConnectClientConfiguration.Builder) builder.withWellKnownEndpoint(config.
                wellKnownEndpoint())
                .withJwk(config.jwksUriEndpoint())
                .withIssuer(config.issuer())
                .withAcrValues(config.acrValues())
                .withEncryptedIdTokens(config.encryptedIdTokens()))
                .withJwtRequestParameterOption(config.jwtRequestParameterOption());
    }

    /**
     * Common layer for every branch except Twitter; it also builds the realm-specific client
     * authentication filter.
     */
    private void addOAuth2ClientConfiguration(Realm realm, OAuth2ClientConfig config,
            OAuth2ClientConfiguration.Builder<?, ?> builder) throws OAuthException {
        addOAuthClientConfiguration(config, builder);
        ((OAuth2ClientConfiguration.Builder) builder
                .withClientId(config.clientId())
                .withClientSecret(SecretReference.constant(GenericSecret.password(
                        config.clientSecret() == null ? new char[0] : config.clientSecret()))))
                .withAuthorizationEndpoint(config.authorizationEndpoint())
                .withTokenEndpoint(config.tokenEndpoint())
                .withUserInfoEndpoint(config.userInfoEndpoint())
                .withIntrospectEndpoint(config.introspectEndpoint())
                .withRedirectUri(URI.create(config.redirectURI()))
                .withScopeDelimiter(config.scopeDelimiter())
                .withScope(config.scopes())
                .withClientAuthenticationFilter(filterFactory.create(realm, config))
                .withPkceMethod(config.pkceMethod())
                .withResponseMode(config.responseMode());
    }

    /**
     * Sets only the provider name and authentication id key; the raw cast lets the chain continue
     * from the value that withProvider returns.
     */
    private void addOAuthClientConfiguration(OAuthClientConfig config, OAuth2ClientConfiguration.Builder<?, ?> builder) {
        ((OAuth2ClientConfiguration.Builder) builder.withProvider(config.provider()))
                .withAuthenticationIdKey(config.authenticationIdKey());
    }
}
