/*
 * Registers the realm-scoped remote consent configuration interface with the annotated service
 * registry when the plugin is installed and again at each startup, so its settings can be stored
 * and read per realm. Registration failures are logged and not rethrown.
 */
package org.braledex.oauth2.restlet.remoteconsent;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import javax.inject.Inject;

import org.braledex.openam.plugins.AmPlugin;
import org.braledex.openam.plugins.PluginException;
import org.braledex.openam.sm.AnnotatedServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows the Remote Consent Service configuration to be registered.
 */
public class RemoteConsentServicePlugin implements AmPlugin {
    private static final Logger debug = LoggerFactory.getLogger(RemoteConsentServicePlugin.class);

    private final AnnotatedServiceRegistry serviceRegistry;

    /**
     * Injects dependencies.
     *
     * @param serviceRegistry Not null.
     */
    @Inject
    public RemoteConsentServicePlugin(
            AnnotatedServiceRegistry serviceRegistry) {
        this.serviceRegistry = serviceRegistry;
    }

    @Override
    public void onInstall() throws PluginException {
        initializeService();
    }

    @Override
    public void onStartup() throws PluginException {
        // Startup repeats the install-time registration, so the schema is registered on every
        // start, not only on first install.
        initializeService();
    }

    /**
     * Attempt to register the Remote Consent Service schema with the service registry.
     */
    public void initializeService() {
        try {
            serviceRegistry.registerService(RemoteConsentService.RemoteConsentConfig.class);
        } catch (SSOException | SMSException ex) {
            // SSO and SMS failures are only logged, so install or startup carries on with the
            // configuration left unregistered.
            debug.error("Failed to register Remote Consent Service configuration class", ex);
        }
    }

    @Override
    public String getPluginVersion() {
        return "1.0.0";
    }
}
