// Stand-in for the platform's REST authentication failure.
package org.braledex.openam.core.rest.authn.exceptions;

/** An authentication that was refused or could not go on. */
public class RestAuthException extends Exception {

    /** Creates the failure with a message. */
    public RestAuthException(String message) {
        super(message);
    }
}
