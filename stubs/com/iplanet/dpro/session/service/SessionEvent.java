// Stand-in for the platform's session event.
package com.iplanet.dpro.session.service;

import org.braledex.openam.session.Session;
import org.braledex.openam.session.SessionEventType;

/** Something that happened to a session. */
public class SessionEvent {

    private final Session session;
    private final SessionEventType type;

    /** Creates the event. */
    public SessionEvent(Session session, SessionEventType type) {
        this.session = session;
        this.type = type;
    }

    /** The session. */
    public Session getSession() {
        return session;
    }

    /** What happened. */
    public SessionEventType getType() {
        return type;
    }
}
