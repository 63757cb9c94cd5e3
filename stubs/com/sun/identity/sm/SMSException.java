// Stand-in for the platform's config-service error.
package com.sun.identity.sm;

/** A config-service failure. */
public class SMSException extends Exception {

    /** Creates the error with a message. */
    public SMSException(String message) {
        super(message);
    }
}
