package org.braledex.openidconnect.backchannel;

import org.braledex.openam.session.SessionEventType;

/** Enum to track the reason for the logout. */
public enum LogoutCause {
    /** The user manually logs out from the current session. */
    CLIENT_LOGOUT,
    /** The session was terminated. */
    SESSION_TERMINATION,
    /** The session has reached the maximum session timeout. */
    SESSION_MAX_TIMEOUT,
    /** The session has reached the maximum idle timeout. */
    SESSION_IDLE_TIMEOUT,
    /** Unknown logout.  */
    UNKNOWN;

    /**
     * Any type other than the four listed maps to UNKNOWN, which LogoutToken leaves out of its
     * claims.
     */
    static LogoutCause fromSessionEventType(SessionEventType type) {
        switch (type) {
            case LOGOUT:
                return LogoutCause.CLIENT_LOGOUT;
            case DESTROY:
                return LogoutCause.SESSION_TERMINATION;
            case MAX_TIMEOUT:
                return LogoutCause.SESSION_MAX_TIMEOUT;
            case IDLE_TIMEOUT:
                return LogoutCause.SESSION_IDLE_TIMEOUT;
            default:
                return LogoutCause.UNKNOWN;
        }
    }
}
