// Stand-in for the platform's config-service manager: each service's realm configs, held in memory.
package com.sun.identity.sm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.openam.services.datastore.DataStoreId;

/** Reads and creates the realm configs of one service. */
public class ServiceConfigManager {

    private static final Map<String, Map<String, ServiceConfig>> REALM_CONFIGS = new ConcurrentHashMap<>();

    private static final Map<String, ServiceConfig> GLOBAL_CONFIGS = new ConcurrentHashMap<>();

    private final String serviceName;

    /** Opens the configs of a service; the stand-in holds one store, open to every token. */
    public ServiceConfigManager(String serviceName, SSOToken token) {
        this.serviceName = serviceName;
    }

    /** Returns the realm's config of the service, or null if it has none; one data store serves all. */
    public ServiceConfig getOrganizationConfig(String realm, String instanceName, DataStoreId dataStoreId)
            throws SMSException, SSOException {
        return configs().get(realm);
    }

    /** Creates the realm's config of the service with the given attributes. */
    public ServiceConfig createOrganizationConfig(String realm, Map<String, Set<String>> attributes)
            throws SMSException, SSOException {
        ServiceConfig config = new ServiceConfig(serviceName, realm, realm, serviceName);
        if (configs().putIfAbsent(realm, config) != null) {
            throw new SMSException("Config of " + serviceName + " already exists in realm " + realm);
        }
        config.setAttributes(attributes);
        return config;
    }

    /** Returns the service's global config, made empty on first use. */
    public ServiceConfig getGlobalConfig(String instanceName) throws SMSException, SSOException {
        return GLOBAL_CONFIGS.computeIfAbsent(serviceName, name -> new ServiceConfig(name, null, "global", name));
    }

    private Map<String, ServiceConfig> configs() {
        return REALM_CONFIGS.computeIfAbsent(serviceName, name -> new ConcurrentHashMap<>());
    }
}
