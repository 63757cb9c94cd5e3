// Stand-in for the platform's script languages.
package org.braledex.openam.scripting;

/**
 * The languages scripts may be written in.
 */
public enum SupportedScriptingLanguage {
    JAVASCRIPT,
    GROOVY
}
