// Stand-in for the platform's plug-in contract.
package org.braledex.openam.plugins;

/** A plug-in the server installs and starts. */
public interface AmPlugin {

    /** Returns the plug-in's version. */
    String getPluginVersion();

    /** Runs once when the plug-in is installed. */
    void onInstall() throws PluginException;

    /** Runs on every start of the server. */
    default void onStartup() throws PluginException {
    }
}
