// Stand-in for the maker's audit library: the contract of authentication event builders.
package org.braledex.audit.events;

/** Builds authentication audit events. */
public interface AuthenticationAuditEventBuilder {

    /** The outcome of an authentication. */
    enum Status {
        /** It succeeded. */
        SUCCESSFUL,
        /** It failed. */
        FAILED
    }
}
