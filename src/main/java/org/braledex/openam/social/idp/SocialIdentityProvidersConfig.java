package org.braledex.openam.social.idp;

import org.braledex.am.config.RealmConfiguration;
import org.braledex.am.config.ServiceComponentConfig;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;
import org.braledex.openam.annotations.sm.SubConfig;
import org.braledex.openam.sm.annotations.subconfigs.Multiple;

/**
 * Representation of org.braledex.openam.social.idp.SocialIdentityProviders service.
 */
@Config(
        scope = Config.Scope.SERVICE,
        name = "SocialIdentityProviders",
        i18nFile = "SocialIdentityProviders"
)
public interface SocialIdentityProvidersConfig extends ServiceComponentConfig,
        RealmConfiguration<SocialIdentityProvidersConfig.ServiceConfig> {

    /**
     * Representation of ServiceConfig.
     */
    @Config(scope = Config.Scope.REALM)
    interface ServiceConfig {

        /**
         * Whether this service is enabled or not.
         * This is currently always enabled.
         *
         * @return true if the service is enabled, otherwise false.
         */
        @Attribute(order = 100)
        default boolean enabled() {
            // This is the default for the enabled attribute. SocialProviderPlugin.onInstall stores
            // the same value when it creates the root realm config.
            return true;
        }

        /**
         * Returns a list of configured oauth2 providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<OAuth2ClientConfig> oauth2Config();

        /**
         * Returns a list of configured openid providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<OpenIDConnectClientConfig> oidcConfig();

        /**
         * Returns a list of configured apple providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<AppleClientConfig> appleConfig();

        /**
         * Returns a list of configured amazon providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<AmazonClientConfig> amazonConfig();

        /**
         * Returns a list of configured facebook providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<FacebookClientConfig> facebookConfig();

        /**
         * Returns a list of configured google providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<GoogleClientConfig> googleConfig();

        /**
         * Returns a list of configured instagram providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<InstagramClientConfig> instagramConfig();

        /**
         * Returns a list of configured itsme providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<ItsmeClientConfig> itsmeConfig();

        /**
         * Returns a list of configured linked in providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<LinkedInClientConfig> linkedInConfig();

        /**
         * Returns a list of configured microsoft providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<MicrosoftClientConfig> microsoftConfig();

        /**
         * Returns a list of configured salesforce providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<SalesforceClientConfig> salesforceConfig();

        /**
         * Returns a list of configured twitter providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<TwitterClientConfig> twitterConfig();

        /**
         * Returns a list of configured vkontakte providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<VKClientConfig> vkConfig();

        /**
         * Returns a list of configured wechat providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<WeChatClientConfig> weChatConfig();

        /**
         * Returns a list of configured wordpress providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<WordpressClientConfig> wordpressConfig();

        /**
         * Returns a list of configured yahoo providers.
         *
         * @return List of providers.
         */
        @SubConfig
        Multiple<YahooClientConfig> yahooConfig();

    }
}
