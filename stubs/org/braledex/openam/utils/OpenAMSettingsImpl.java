// Stand-in for the platform's realm service settings: values are set through setStringSetting.
package org.braledex.openam.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

/** Reads a service's settings in a realm. */
public class OpenAMSettingsImpl {

    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    private final String serviceName;

    /** Settings of a service version. */
    public OpenAMSettingsImpl(String serviceName, String serviceVersion) {
        this.serviceName = serviceName;
    }

    /** Sets a service's setting in a realm (the host's configuration). */
    public static void setStringSetting(String serviceName, String realm, String name, String value) {
        SETTINGS.put(String.join("|", serviceName, realm, name), value);
    }

    /** The setting's value in a realm, or null when it is not set. */
    public String getStringSetting(String realm, String name) throws SSOException, SMSException {
        return SETTINGS.get(String.join("|", serviceName, realm, name));
    }
}
