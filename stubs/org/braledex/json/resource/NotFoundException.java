// Stand-in for the maker's REST resource library: the "not found" resource error.
package org.braledex.json.resource;

/** Thrown when a requested resource does not exist. */
public class NotFoundException extends Exception {

    /** Creates the exception with a message and a cause. */
    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
