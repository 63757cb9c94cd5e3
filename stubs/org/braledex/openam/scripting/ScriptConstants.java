// Stand-in for the platform's script constants: the global (default) scripts.
package org.braledex.openam.scripting;

/**
 * Script constants.
 */
public final class ScriptConstants {

    private ScriptConstants() {
    }

    /**
     * The default scripts, each with an id and a context.
     */
    public enum GlobalScript {
        OAUTH2_ACCESS_TOKEN_MODIFICATION_SCRIPT(ScriptContext.OAUTH2_ACCESS_TOKEN_MODIFICATION),
        OIDC_CLAIMS_SCRIPT(ScriptContext.OIDC_CLAIMS),
        AMAZON_PROFILE_TRANSFORMATION_SCRIPT,
        APPLE_PROFILE_TRANSFORMATION_SCRIPT,
        FACEBOOK_PROFILE_TRANSFORMATION_SCRIPT,
        GOOGLE_PROFILE_TRANSFORMATION_SCRIPT,
        INSTAGRAM_PROFILE_TRANSFORMATION_SCRIPT,
        ITSME_PROFILE_TRANSFORMATION_SCRIPT,
        LINKEDIN_PROFILE_TRANSFORMATION_SCRIPT,
        MICROSOFT_PROFILE_TRANSFORMATION_SCRIPT,
        SALESFORCE_PROFILE_TRANSFORMATION_SCRIPT,
        TWITTER_PROFILE_TRANSFORMATION_SCRIPT,
        VKONTAKTE_PROFILE_TRANSFORMATION_SCRIPT,
        WECHAT_PROFILE_TRANSFORMATION_SCRIPT,
        WORDPRESS_PROFILE_TRANSFORMATION_SCRIPT,
        YAHOO_PROFILE_TRANSFORMATION_SCRIPT;

        private final ScriptContext context;

        GlobalScript() {
            this(ScriptContext.SOCIAL_IDP_PROFILE_TRANSFORMATION);
        }

        GlobalScript(ScriptContext context) {
            this.context = context;
        }

        /**
         * The script id.
         */
        public String getId() {
            return name().toLowerCase().replace('_', '-');
        }

        /**
         * The context the script runs in.
         */
        public ScriptContext getContext() {
            return context;
        }
    }
}
