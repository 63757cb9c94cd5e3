/*
 * Plugin that, on install, creates the root realm's organisation config for the
 * SocialIdentityProviders service, version 1.0, with enabled set to "true". Service-management
 * failures are rethrown as PluginException, so the install is reported as failed.
 */
package org.braledex.openam.social.idp;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.Collections;

import javax.inject.Inject;

import org.braledex.openam.plugins.AmPlugin;
import org.braledex.openam.plugins.PluginException;
import org.braledex.openam.sm.ServiceConfigManagerFactory;

/**
 * Social Provider Plugin.
 */
public class SocialProviderPlugin implements AmPlugin {

    private final ServiceConfigManagerFactory scmFactory;

    @Inject
    public SocialProviderPlugin(ServiceConfigManagerFactory scmFactory) {
        this.scmFactory = scmFactory;
    }

    public String getPluginVersion() {
        return "1.0.0";
    }

    public void onInstall() throws PluginException {
        try {
            // The attribute map sets only enabled; no provider subconfigs are created here.
            scmFactory.create("SocialIdentityProviders", "1.0")
                    .createOrganizationConfig("/", Collections.singletonMap("enabled",
                            Collections.singleton("true")));
        } catch (SMSException | SSOException e) {
            throw new PluginException("Failed to install default social provider configurations", e);
        }
    }

}
