// Stand-in for the platform's session: an id and properties kept by the session service; it is also
// the session's SSO token.
package org.braledex.openam.session;

import com.iplanet.dpro.session.SessionID;
import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.iplanet.sso.SSOTokenListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.openam.utils.Time;

/** A signed-in user's session. */
public class Session implements SSOToken {

    /**
     * This stub fixes both limits in minutes, whereas the platform takes the maximum session and
     * idle times from the session service settings.
     */
    private static final long MAX_SESSION_MINUTES = 120;
    private static final long MAX_IDLE_MINUTES = 30;

    private final SessionID id;
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private final long created = Time.currentTimeMillis();

    /** Creates an empty session with the id. */
    public Session(SessionID id) {
        this.id = id;
    }

    /** The session's id. */
    public SessionID getID() {
        return id;
    }

    @Override
    public Principal getPrincipal() {
        return () -> getProperty("Principal");
    }

    @Override
    public String getAuthType() {
        return getProperty("AuthType");
    }

    @Override
    public int getAuthLevel() {
        return Integer.parseInt(properties.getOrDefault("AuthLevel", "0"));
    }

    @Override
    public InetAddress getIPAddress() throws SSOException {
        try {
            return InetAddress.getByName(getHostName());
        } catch (UnknownHostException e) {
            throw new SSOException(e);
        }
    }

    @Override
    public String getHostName() {
        return getProperty("Host");
    }

    @Override
    public long getTimeLeft() {
        return Math.max(0, MAX_SESSION_MINUTES * 60 - getIdleTime());
    }

    @Override
    public long getMaxSessionTime() {
        return MAX_SESSION_MINUTES;
    }

    @Override
    public long getIdleTime() {
        // This stub counts seconds since the session was created, so using the session never
        // resets the count, unlike the platform's idle time, which restarts on each access.
        return (Time.currentTimeMillis() - created) / 1000;
    }

    @Override
    public long getMaxIdleTime() {
        return MAX_IDLE_MINUTES;
    }

    @Override
    public SessionID getTokenID() {
        return id;
    }

    @Override
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public String getProperty(String key, boolean useProperty) {
        // This stub ignores the flag and reads the stored property either way.
        return getProperty(key);
    }

    @Override
    public Map<String, String> getProperties() {
        return Map.copyOf(properties);
    }

    @Override
    public void addSSOTokenListener(SSOTokenListener listener) {
        // The stand-in sends no token change events.
    }

    @Override
    public boolean isTokenRestricted() {
        return false;
    }

    @Override
    public String dereferenceRestrictedTokenID(SSOToken requester, String restrictingToken) throws SSOException {
        throw new SSOException("Not a restricted token");
    }
}
