// Stand-in for the platform's session service: sessions held in memory, created and ended through its
// API, each event handed to the registered listeners.
package com.iplanet.dpro.session.service;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.sun.identity.idm.AMIdentity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Singleton;

import org.braledex.openam.session.Session;
import org.braledex.openam.session.SessionEventType;

/** Keeps the live sessions. */
@Singleton
public class SessionService {

    private final Map<SessionID, Session> sessions = new ConcurrentHashMap<>();
    private final List<SessionEventListener> listeners = new CopyOnWriteArrayList<>();

    /** The live session of the id. */
    public Session getSession(SessionID id) throws SessionException {
        Session session = sessions.get(id);
        if (session == null) {
            throw new SessionException("Session not found: " + id);
        }
        return session;
    }

    /** Sets a property of a live session. */
    public void setProperty(Session session, String name, String value) throws SessionException {
        getSession(session.getID()).setProperty(name, value);
        fire(session, SessionEventType.PROPERTY_CHANGED);
    }

    /** Registers a listener for every session event. */
    public void addListener(SessionEventListener listener) {
        listeners.add(listener);
    }

    /** Signs the identity in: a new session with its realm, user, principal and audit tracking id. */
    public Session createSession(AMIdentity identity) {
        Session session = new Session(new SessionID(UUID.randomUUID().toString()));
        session.setProperty("Organization", identity.getRealm());
        session.setProperty("UserId", identity.getName());
        session.setProperty("Principal", identity.getDN());
        session.setProperty("sun.am.UniversalIdentifier", identity.getUniversalId());
        session.setProperty("AMCtxId", UUID.randomUUID().toString());
        sessions.put(session.getID(), session);
        fire(session, SessionEventType.SESSION_CREATION);
        return session;
    }

    /** Ends a live session for the given cause and tells the listeners. */
    public void endSession(Session session, SessionEventType cause) throws SessionException {
        if (sessions.remove(session.getID()) == null) {
            throw new SessionException("Session not found: " + session.getID());
        }
        fire(session, cause);
    }

    private void fire(Session session, SessionEventType type) {
        SessionEvent event = new SessionEvent(session, type);
        listeners.forEach(listener -> listener.onEvent(event));
    }
}
