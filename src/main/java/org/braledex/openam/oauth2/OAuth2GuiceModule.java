/*
 * Tells the Guice injector which class to build for each OAuth2, OpenID Connect, back-channel
 * authentication, request URI and social login interface. configure only records bindings; objects
 * are built when first injected, except the eager singleton. The map binding adds the token
 * exchange validator to a map that other modules can also fill.
 */
package org.braledex.openam.oauth2;

import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;

import org.braledex.am.cts.adapters.TokenAdapter;
import org.braledex.oauth2.core.AuthorizeRequestValidator;
import org.braledex.oauth2.core.GrantToken;
import org.braledex.oauth2.core.GrantType;
import org.braledex.oauth2.core.tokenexchange.TokenExchangeGrantTypeValidator;

import org.braledex.openam.oauth2.ciba.BackChannelAuthnService;
import org.braledex.openam.oauth2.ciba.CtsBackChannelAuthnService;
import org.braledex.openam.oauth2.requesturis.CtsRequestUriObjectService;
import org.braledex.openam.oauth2.requesturis.RequestUriObjectService;
import org.braledex.openam.oauth2.requesturis.RequestUrisCacheListener;
import org.braledex.openam.oauth2.token.OpenAMTokenStore;
import org.braledex.openam.oauth2.token.RealmValidator;
import org.braledex.openam.oauth2.token.SameRealmValidator;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.cts.GrantTokenCtsAdapter;
import org.braledex.openam.oauth2.token.stateless.LegacyStatelessMetadataToken;
import org.braledex.openam.oauth2.token.stateless.LegacyStatelessMetadataTokenAdapter;
import org.braledex.openam.social.idp.DefaultOpenIdConnectRelyingPartySettings;
import org.braledex.openam.social.idp.OpenIdConnectRelyingPartySettings;
import org.braledex.openam.social.idp.RealmBasedHttpClientHandlerFactory;
import org.braledex.openam.social.idp.SecretsBasedHttpClientHandlerFactory;
import org.braledex.openam.social.idp.SocialIdpConfigMapper;
import org.braledex.openam.social.idp.SocialIdpConfigMapperImpl;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStoreImpl;

/**
 * Binds the module's own interfaces to the module's own classes, as the host's injector needs them.
 */
public class OAuth2GuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(SocialIdpConfigMapper.class).to(SocialIdpConfigMapperImpl.class);
        // Singleton scope means every injection gets one shared factory instance instead of a new
        // one each time.
        bind(RealmBasedHttpClientHandlerFactory.class).to(SecretsBasedHttpClientHandlerFactory.class)
                .in(Scopes.SINGLETON);
        bind(OpenIdConnectRelyingPartySettings.class).to(DefaultOpenIdConnectRelyingPartySettings.class);
        bind(BackChannelAuthnService.class).to(CtsBackChannelAuthnService.class);
        bind(RequestUriObjectService.class).to(CtsRequestUriObjectService.class);
        // The listener is built when the injector is created, even though nothing injects it, and
        // a failure in its constructor stops injector creation.
        bind(RequestUrisCacheListener.class).asEagerSingleton();
        bind(OpenIdConnectClientRegistrationStore.class).to(OpenIdConnectClientRegistrationStoreImpl.class);
        bind(TokenStore.class).to(OpenAMTokenStore.class);
        bind(RealmValidator.class).to(SameRealmValidator.class);
        // TypeLiteral keeps the type argument, so the two TokenAdapter bindings are separate keys
        // rather than one raw TokenAdapter.
        bind(new TypeLiteral<TokenAdapter<GrantToken>>() { }).to(GrantTokenCtsAdapter.class);
        bind(new TypeLiteral<TokenAdapter<LegacyStatelessMetadataToken>>() { })
                .to(LegacyStatelessMetadataTokenAdapter.class);
        // Adds the TOKEN_EXCHANGE entry to the injectable Map<GrantType,
        // AuthorizeRequestValidator>. If any module binds the same key again, injector creation
        // fails unless duplicates are permitted.
        MapBinder.newMapBinder(binder(), GrantType.class, AuthorizeRequestValidator.class)
                .addBinding(GrantType.TOKEN_EXCHANGE).to(TokenExchangeGrantTypeValidator.class);
    }
}
