// Stand-in for the platform's activity audit event builder.
package org.braledex.openam.audit;

import java.util.Set;

/** Builds an activity audit event. */
public class AMActivityAuditEventBuilder extends AMAuditEventBuilder<AMActivityAuditEventBuilder> {

    AMActivityAuditEventBuilder(String realm) {
        super(realm);
    }

    /** Sets the tracking ids. */
    public AMActivityAuditEventBuilder trackingIds(Set<String> trackingIds) {
        return put("trackingIds", trackingIds);
    }

    /** Sets the id of the object acted on. */
    public AMActivityAuditEventBuilder objectId(String objectId) {
        return put("objectId", objectId);
    }

    /** Sets the id of the acting user. */
    public AMActivityAuditEventBuilder userId(String userId) {
        return put("userId", userId);
    }

    /** Sets the operation. */
    public AMActivityAuditEventBuilder operation(String operation) {
        return put("operation", operation);
    }
}
