package org.braledex.oauth2.core;

import javax.inject.Inject;

import org.braledex.openam.oauth2.OAuth2ProviderConfig;

/**
 * The OAuth2 provider settings shared by all realms.
 */
public class GlobalOAuth2ProviderSettings {

    /**
     * How stateful tokens are kept in the core token store.
     */
    public enum StorageScheme {
        /** One store entry per token. */
        CTS_ONE_TO_ONE_MODEL,
        /** One store entry per grant set, holding its tokens. */
        CTS_GRANT_SET_MODEL
    }

    private final OAuth2ProviderConfig providerConfig;

    /**
     * Creates the settings.
     *
     * @param providerConfig The provider's config.
     */
    @Inject
    public GlobalOAuth2ProviderSettings(OAuth2ProviderConfig providerConfig) {
        this.providerConfig = providerConfig;
    }

    /** Gets how stateful tokens are kept. */
    public StorageScheme getStorageScheme() {
        return providerConfig.global().storageScheme();
    }

    /** Whether stateless grant tokens of an older format are still read. */
    public boolean isStatelessGrantTokenUpgradeCompatibilityMode() {
        return providerConfig.global().statelessGrantTokenUpgradeCompatibilityMode();
    }
}
