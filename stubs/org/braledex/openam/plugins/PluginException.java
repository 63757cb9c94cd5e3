// Stand-in for the platform's plug-in error.
package org.braledex.openam.plugins;

/** A plug-in failed to install or start. */
public class PluginException extends Exception {

    /** Creates the error with a message and a cause. */
    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
