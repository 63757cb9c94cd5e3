// Stand-in for the platform's realm service settings: reads the realm's config of the service.
package org.braledex.openam.utils;

import java.util.Set;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

/** Reads a service's settings in a realm. */
public class OpenAMSettingsImpl {

    private final String serviceName;

    /** Settings of a service version. */
    public OpenAMSettingsImpl(String serviceName, String serviceVersion) {
        this.serviceName = serviceName;
    }

    /** The setting's first value in the realm's config of the service, or null when it is not set. */
    public String getStringSetting(String realm, String name) throws SSOException, SMSException {
        ServiceConfig config = new ServiceConfigManager(serviceName, null).getOrganizationConfig(realm, null, null);
        Set<String> values = config == null ? null : config.getAttributes().get(name);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }
}
