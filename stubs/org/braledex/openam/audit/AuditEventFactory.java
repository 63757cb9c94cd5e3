// Stand-in for the platform's audit event factory.
package org.braledex.openam.audit;

/** Creates audit event builders. */
public class AuditEventFactory {

    /** A builder for an activity event in the realm. */
    public AMActivityAuditEventBuilder activityEvent(String realm) {
        return new AMActivityAuditEventBuilder(realm);
    }

    /** A builder for an authentication event in the realm. */
    public AMAuthenticationAuditEventBuilder authenticationEvent(String realm) {
        return new AMAuthenticationAuditEventBuilder(realm);
    }
}
