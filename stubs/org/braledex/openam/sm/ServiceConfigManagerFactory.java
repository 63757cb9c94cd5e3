// Stand-in for the platform's factory of config-service managers.
package org.braledex.openam.sm;

import com.sun.identity.sm.ServiceConfigManager;

/** Opens the configs of a service. */
public class ServiceConfigManagerFactory {

    /** Returns the manager of the service; the stand-in keeps one version of each service. */
    public ServiceConfigManager create(String serviceName, String version) {
        return new ServiceConfigManager(serviceName, null);
    }
}
