// Stand-in for the platform's script to evaluate: a name, its source and its language.
package org.braledex.openam.scripting;

/**
 * A script ready to be evaluated.
 */
public final class ScriptObject {

    private final String name;
    private final String script;
    private final SupportedScriptingLanguage language;

    /**
     * Creates a script.
     */
    public ScriptObject(String name, String script, SupportedScriptingLanguage language) {
        this.name = name;
        this.script = script;
        this.language = language;
    }

    /**
     * The script name.
     */
    public String getName() {
        return name;
    }

    String getScript() {
        return script;
    }

    SupportedScriptingLanguage getLanguage() {
        return language;
    }
}
