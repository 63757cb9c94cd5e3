package org.braledex.openidconnect.backchannel;

import com.iplanet.dpro.session.service.SessionEvent;
import com.iplanet.dpro.session.service.SessionEventListener;

import javax.inject.Inject;

import org.braledex.openam.session.Session;

/**
 * Listens for session logout events and notifies clients.
 */
public class BackChannelSessionEndListener implements SessionEventListener {

    private BackChannelLogoutNotifier notifier;

    /**
     * Instantiates a new Back-channel session end listener.
     * @param notifier The notifier responsible for sending the logout notification to clients.
     */
    @Inject
    public BackChannelSessionEndListener(BackChannelLogoutNotifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Session-ending events are turned into logout notifications. The notifier catches its own
     * checked failures.
     */
    @Override
    public void onEvent(SessionEvent event) {
        final Session session = event.getSession();
        // Only these four types notify clients; every other session event is ignored.
        switch (event.getType()) {
            case LOGOUT:
            case DESTROY:
            case MAX_TIMEOUT:
            case IDLE_TIMEOUT:
                notifier.notifySessionLogout(session, LogoutCause.fromSessionEventType(event.getType()));
                break;
            default:
                break;
        }
    }
}
