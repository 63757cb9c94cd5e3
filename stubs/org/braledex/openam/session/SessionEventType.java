// Stand-in for the platform's session event types.
package org.braledex.openam.session;

/** What happened to a session. */
public enum SessionEventType {
    /** A session was created. */
    SESSION_CREATION,
    /** A session property changed. */
    PROPERTY_CHANGED,
    /** The user logged out. */
    LOGOUT,
    /** The session was destroyed. */
    DESTROY,
    /** The session reached its maximum time. */
    MAX_TIMEOUT,
    /** The session reached its maximum idle time. */
    IDLE_TIMEOUT
}
