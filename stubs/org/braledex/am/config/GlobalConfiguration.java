// Stand-in for the platform's global config contract.
package org.braledex.am.config;

/** A service's settings shared by all realms. */
public interface GlobalConfiguration<T> {

    /** Returns the service's global settings. */
    T global();
}
