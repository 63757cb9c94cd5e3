// Stand-in for the platform's config node: one service's settings in a realm, held in memory.
package com.sun.identity.sm;

import com.iplanet.services.naming.ServiceListeners;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** A config node: attributes and named sub-configs. */
public class ServiceConfig {

    private final String serviceName;
    private final String realm;
    private final String name;
    private final String schemaId;
    private final Map<String, Set<String>> attributes = new LinkedHashMap<>();
    private final Map<String, ServiceConfig> subConfigs = new LinkedHashMap<>();

    ServiceConfig(String serviceName, String realm, String name, String schemaId) {
        this.serviceName = serviceName;
        this.realm = realm;
        this.name = name;
        this.schemaId = schemaId;
    }

    /** Returns the node's name: the realm for a realm config, else the sub-config's name. */
    public String getName() {
        return name;
    }

    /** Returns the schema the node belongs to. */
    public String getSchemaID() {
        return schemaId;
    }

    /** Returns a copy of the attributes. */
    public synchronized Map<String, Set<String>> getAttributes() {
        return new LinkedHashMap<>(attributes);
    }

    /** Sets the given attributes, keeping the others, and tells the service's listeners. */
    public void setAttributes(Map<String, Set<String>> values) {
        synchronized (this) {
            attributes.putAll(values);
        }
        ServiceListeners.realmChanged(serviceName, realm);
    }

    /** Adds a sub-config of the given schema, and tells the service's listeners. */
    public void addSubConfig(String subConfigName, String subSchemaId, Map<String, Set<String>> values)
            throws SMSException {
        ServiceConfig subConfig = new ServiceConfig(serviceName, realm, subConfigName, subSchemaId);
        synchronized (this) {
            if (subConfigs.putIfAbsent(subConfigName, subConfig) != null) {
                throw new SMSException("Sub-config already exists: " + subConfigName);
            }
        }
        subConfig.setAttributes(values);
    }

    /** Returns the sub-config of that name, or null. */
    public synchronized ServiceConfig getSubConfig(String subConfigName) {
        return subConfigs.get(subConfigName);
    }

    /** Returns the names of the schema's sub-configs that match the pattern, where "*" matches anything. */
    public synchronized Set<String> getSubConfigNames(String pattern, String subSchemaId) {
        Pattern regex = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
        Set<String> names = new TreeSet<>();
        subConfigs.forEach((subName, subConfig) -> {
            if (subConfig.schemaId.equals(subSchemaId) && regex.matcher(subName).matches()) {
                names.add(subName);
            }
        });
        return names;
    }
}
