// Stand-in for the platform's monitoring registry: keeps registered timers in memory.
package org.braledex.monitoring.api.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

/**
 * Holds the meters registered by the application, by hierarchical name.
 */
@Singleton
public class MeterRegistry {

    private final Map<String, Timer> timers = new ConcurrentHashMap<>();

    Timer register(String hierarchicalName, Timer timer) {
        return timers.computeIfAbsent(hierarchicalName, name -> timer);
    }
}
