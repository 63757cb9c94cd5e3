// Stand-in for the platform's audit event builders: the fields every event has.
package org.braledex.openam.audit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;

/** Builds an audit event as JSON. */
public abstract class AMAuditEventBuilder<T extends AMAuditEventBuilder<T>> {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    AMAuditEventBuilder(String realm) {
        fields.put("realm", realm);
    }

    /** Sets the event name. */
    public T eventName(AuditConstants.EventName eventName) {
        return put("eventName", eventName.name());
    }

    /** Sets the component. */
    public T component(AuditConstants.Component component) {
        return put("component", component.name());
    }

    /** The event. */
    public JsonValue toEvent() {
        return JsonValue.json(new LinkedHashMap<>(fields));
    }

    @SuppressWarnings("unchecked")
    T put(String field, Object value) {
        fields.put(field, value);
        return (T) this;
    }
}
