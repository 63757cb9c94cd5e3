// Stand-in for the platform's per-request audit context: the tracking ids of the current thread.
package org.braledex.openam.audit.context;

import java.util.LinkedHashSet;
import java.util.Set;

/** The audit state of the request on this thread. */
public final class AuditRequestContext {

    private static final ThreadLocal<AuditRequestContext> CONTEXT = ThreadLocal.withInitial(AuditRequestContext::new);

    private final Set<String> trackingIds = new LinkedHashSet<>();

    /** The context of the current thread. */
    public static AuditRequestContext getAuditRequestContext() {
        return CONTEXT.get();
    }

    /** Adds a tracking id to the request. */
    public void addTrackingId(String trackingId) {
        trackingIds.add(trackingId);
    }
}
