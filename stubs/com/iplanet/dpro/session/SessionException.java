// Stand-in for the platform's session failure.
package com.iplanet.dpro.session;

/** A failure of the session service. */
public class SessionException extends Exception {

    /** Creates the failure with a message. */
    public SessionException(String message) {
        super(message);
    }
}
