// Stand-in for the platform's session event listener.
package com.iplanet.dpro.session.service;

/** Told of each session event once registered with the session service. */
public interface SessionEventListener {

    /** Handles one session event. */
    void onEvent(SessionEvent event);
}
