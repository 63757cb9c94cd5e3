/*
 * Collects the enabled social identity provider configurations of a realm into one map keyed by
 * provider name. load reads the realm's service config and merges the enabled entries of each
 * provider-type subconfig, in a fixed order, into a single HashMap. getProviders(Realm) is only an
 * alias for load. A type whose ids cannot be listed contributes nothing. An entry that fails to
 * load is swapped for a disabled placeholder, so one bad entry does not abort the whole load.
 */
package org.braledex.openam.social.idp;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtain access to the configured social identity providers.
 */
@Singleton
public class SocialIdentityProviders {

    private final Logger logger = LoggerFactory.getLogger(SocialIdentityProviders.class);
    private final SocialIdentityProvidersConfig idPServiceConfiguration;

    @Inject
    SocialIdentityProviders(SocialIdentityProvidersConfig idPServiceConfiguration) {
        this.idPServiceConfiguration = idPServiceConfiguration;
    }

    public Map<String, OAuthClientConfig> getProviders(Realm realm) {
        return load(realm);
    }

    public Map<String, OAuthClientConfig> load(Realm realm) {
        // When the realm has no service config, the result is an empty mutable map rather than
        // null.
        return idPServiceConfiguration.realmSingleton(realm)
                .map(config -> {
                    // putAll overwrites existing keys, so if two types yield the same provider
                    // name the later type wins; for example, "google" from oidcConfig is replaced
                    // by "google" from googleConfig.
                    Map<String, OAuthClientConfig> providerMap = new HashMap<>();
                    providerMap.putAll(getProviders(config.oauth2Config()));
                    providerMap.putAll(getProviders(config.oidcConfig()));
                    providerMap.putAll(getProviders(config.amazonConfig()));
                    providerMap.putAll(getProviders(config.appleConfig()));
                    providerMap.putAll(getProviders(config.facebookConfig()));
                    providerMap.putAll(getProviders(config.googleConfig()));
                    providerMap.putAll(getProviders(config.instagramConfig()));
                    providerMap.putAll(getProviders(config.itsmeConfig()));
                    providerMap.putAll(getProviders(config.linkedInConfig()));
                    providerMap.putAll(getProviders(config.microsoftConfig()));
                    providerMap.putAll(getProviders(config.salesforceConfig()));
                    providerMap.putAll(getProviders(config.twitterConfig()));
                    providerMap.putAll(getProviders(config.vkConfig()));
                    providerMap.putAll(getProviders(config.weChatConfig()));
                    providerMap.putAll(getProviders(config.wordpressConfig()));
                    providerMap.putAll(getProviders(config.yahooConfig()));
                    return providerMap;
                })
                .orElseGet(HashMap::new);
    }

    private Map<String, OAuthClientConfig> getProviders(Multiple<? extends OAuthClientConfig> providerContainer) {
        Set<String> ids;
        try {
            ids = providerContainer.idSet();
        } catch (SMSException | SSOException e) {
            // A type whose entries cannot be listed is left out, and the other types still load.
            logger.error("Failure while adding OAuthClient configurations", e);
            return Collections.emptyMap();
        }
        // Within one type, Collectors.toMap throws IllegalStateException if two enabled entries
        // report the same provider name, and that exception is not caught here.
        return ids
                .stream()
                .map(id -> {
                    try {
                        return providerContainer.get(id);
                    } catch (Exception e) {
                        logger.error("Failed to retrieve an OAuthClientConfig", e);
                        // The placeholder reports enabled() as false, so the filter below drops
                        // it; its only effect is to keep one failing entry from ending the stream.
                        return new DisabledOAuthClientConfig(id);
                    }
                })
                .filter(OAuthClientConfig::enabled)
                .collect(Collectors.toMap(OAuthClientConfig::provider, Function.identity()));
    }

    /**
     * Config used in place of an entry that could not be read; it takes the id as its provider
     * name, is always disabled, and returns null or empty values for the other members it defines.
     */
    private class DisabledOAuthClientConfig implements OAuthClientConfig {
        private final String provider;

        DisabledOAuthClientConfig(String provider) {
            this.provider = provider;
        }

        @Override
        public String provider() {
            return provider;
        }

        @Override
        public boolean enabled() {
            return false;
        }

        @Override
        public String authenticationIdKey() {
            return null;
        }

        @Override
        public Map<String, String> uiConfig() {
            return Collections.emptyMap();
        }

        @Override
        public ScriptConfiguration transform() {
            return null;
        }
    }
}
