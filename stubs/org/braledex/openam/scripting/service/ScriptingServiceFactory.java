// Stand-in for the platform's scripting service: scripts kept in memory per realm.
package org.braledex.openam.scripting.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Gives the scripting service of a realm.
 */
@Singleton
public class ScriptingServiceFactory {

    private final Map<String, ScriptingService> services = new ConcurrentHashMap<>();

    /**
     * The scripting service of the realm.
     */
    public ScriptingService create(String realm) {
        return services.computeIfAbsent(realm, r -> new ScriptingService());
    }
}
