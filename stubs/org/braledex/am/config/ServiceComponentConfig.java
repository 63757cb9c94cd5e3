// Stand-in for the platform's marker of config interfaces the config service answers.
package org.braledex.am.config;

/** A config interface that the config service answers with a proxy. */
public interface ServiceComponentConfig {
}
