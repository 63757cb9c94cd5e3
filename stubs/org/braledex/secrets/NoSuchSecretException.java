// Stand-in for the maker's secrets library: no secret found.
package org.braledex.secrets;

/** Thrown when no secret answers a purpose. */
public class NoSuchSecretException extends Exception {

    /** Creates the exception with a message. */
    public NoSuchSecretException(String message) {
        super(message);
    }
}
