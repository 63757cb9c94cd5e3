// Stand-in for the host server's own Guice bindings: binds the platform's interfaces and named values to the stand-ins.
package org.braledex.platform;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.iplanet.sso.SSOException;
import com.sun.identity.shared.debug.Debug;
import com.sun.identity.sm.SMSException;

import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.braledex.openam.social.idp.SocialIdentityProvidersConfig;

/** Binds the platform's interfaces and named values to the stand-ins in stubs/. */
public class PlatformModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(Debug.class).annotatedWith(Names.named("OAuth2Provider")).toInstance(Debug.getInstance("OAuth2Provider"));
    }

    /** The config service answers the social providers' config interface with its proxy. */
    @Provides
    @Singleton
    SocialIdentityProvidersConfig socialIdentityProvidersConfig(AnnotatedServiceRegistry registry)
            throws SSOException, SMSException {
        return registry.componentConfig(SocialIdentityProvidersConfig.class);
    }
}
