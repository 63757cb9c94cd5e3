// Stand-in for the platform's authentication audit event builder.
package org.braledex.openam.audit;

import java.util.List;

import org.braledex.audit.events.AuthenticationAuditEventBuilder;
import org.braledex.openam.audit.model.AuthenticationAuditEntry;

/** Builds an authentication audit event. */
public class AMAuthenticationAuditEventBuilder extends AMAuditEventBuilder<AMAuthenticationAuditEventBuilder>
        implements AuthenticationAuditEventBuilder {

    AMAuthenticationAuditEventBuilder(String realm) {
        super(realm);
    }

    /** Sets the outcome. */
    public AMAuthenticationAuditEventBuilder result(Status result) {
        return put("result", result.name());
    }

    /** Sets the entry. */
    public AMAuthenticationAuditEventBuilder entry(AuthenticationAuditEntry entry) {
        return put("entries", List.of(entry.getInfo()));
    }

    /** Sets the authenticated principal. */
    public AMAuthenticationAuditEventBuilder principal(String principal) {
        return put("principal", principal);
    }
}
