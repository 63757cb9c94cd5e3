// Stand-in for the platform's exception for an unknown realm.
package org.braledex.openam.core.realms;

/**
 * Thrown when a realm does not exist.
 */
public class RealmLookupException extends Exception {

    /**
     * Creates the exception with a message.
     */
    public RealmLookupException(String message) {
        super(message);
    }
}
