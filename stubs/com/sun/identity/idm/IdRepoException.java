// Stand-in for the platform's identity store failure.
package com.sun.identity.idm;

/** A failure of the identity store. */
public class IdRepoException extends Exception {

    /** Creates the failure with a message. */
    public IdRepoException(String message) {
        super(message);
    }
}
