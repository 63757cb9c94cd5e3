// Stand-in for the platform's SSO failure.
package com.iplanet.sso;

/** A failure of the SSO layer. */
public class SSOException extends Exception {

    /** Creates the failure with a message. */
    public SSOException(String message) {
        super(message);
    }

    /** Creates the failure from its cause. */
    public SSOException(Throwable cause) {
        super(cause);
    }
}
