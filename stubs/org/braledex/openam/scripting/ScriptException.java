// Stand-in for the platform's scripting exception.
package org.braledex.openam.scripting;

/**
 * Thrown when a script configuration cannot be built or found.
 */
public class ScriptException extends Exception {

    /**
     * Creates the exception with a message.
     */
    public ScriptException(String message) {
        super(message);
    }
}
