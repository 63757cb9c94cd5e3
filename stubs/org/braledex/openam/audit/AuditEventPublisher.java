// Stand-in for the platform's audit event publisher: records the events in memory, per topic.
package org.braledex.openam.audit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.braledex.json.JsonValue;

/** Publishes audit events. */
@Singleton
public class AuditEventPublisher {

    private final Map<String, List<JsonValue>> events = new ConcurrentHashMap<>();

    /** Whether events of the name are audited on the topic in the realm: the stand-in audits all. */
    public boolean isAuditing(String realm, String topic, AuditConstants.EventName eventName) {
        return true;
    }

    /** Records the event on the topic; never throws. */
    public void tryPublish(String topic, JsonValue event) {
        events.computeIfAbsent(topic, name -> new CopyOnWriteArrayList<>()).add(event);
    }

    /** The events recorded on the topic. */
    public List<JsonValue> getEvents(String topic) {
        return events.getOrDefault(topic, List.of());
    }
}
