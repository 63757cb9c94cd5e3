// Stand-in for the host server's own Guice bindings: binds the platform's interfaces and named values to the stand-ins.
package org.braledex.platform;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.debug.Debug;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.sm.SMSException;

import java.security.PrivilegedAction;

import org.braledex.http.Handler;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.openam.oauth2.OAuth2ProviderConfig;
import org.braledex.openam.scripting.ScriptEvaluator;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.social.idp.SocialIdentityProvidersConfig;
import org.braledex.util.Options;

/** Binds the platform's interfaces and named values to the stand-ins in stubs/. */
public class PlatformModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Debug.class).annotatedWith(Names.named("OAuth2Provider")).toInstance(Debug.getInstance("OAuth2Provider"));
        bind(new TypeLiteral<PrivilegedAction<SSOToken>>() { }).toInstance(AdminTokenAction.getInstance());
        bind(ScriptEvaluator.class).annotatedWith(Names.named("OAUTH2_MAY_ACT")).to(ScriptEvaluator.class);
        Handler httpClient = new HttpClientHandler(Options.defaultOptions());
        bind(Handler.class).toInstance(httpClient);
        bind(Handler.class).annotatedWith(Names.named("CloseableHttpClientHandler")).toInstance(httpClient);
    }

    /** The config service answers the social providers' config interface with its proxy. */
    @Provides
    @Singleton
    SocialIdentityProvidersConfig socialIdentityProvidersConfig(AnnotatedServiceRegistry registry)
            throws SSOException, SMSException {
        return registry.componentConfig(SocialIdentityProvidersConfig.class);
    }

    /** The config service answers the OAuth2 provider's config interface with its proxy. */
    @Provides
    @Singleton
    OAuth2ProviderConfig oauth2ProviderConfig(AnnotatedServiceRegistry registry) throws SSOException, SMSException {
        return registry.componentConfig(OAuth2ProviderConfig.class);
    }
}
