// Stand-in for the platform's script evaluator: runs scripts on the JSR-223 engine for their language.
package org.braledex.openam.scripting;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Evaluates scripts with the given variables.
 */
public class ScriptEvaluator {

    private final ScriptEngineManager engines = new ScriptEngineManager();

    /**
     * Evaluates the script and returns its result.
     */
    @SuppressWarnings("unchecked")
    public <T> T evaluateScript(ScriptObject script, Bindings bindings) throws javax.script.ScriptException {
        ScriptEngine engine = engines.getEngineByName(script.getLanguage().name().toLowerCase());
        if (engine == null) {
            throw new javax.script.ScriptException("No script engine for " + script.getLanguage());
        }
        return (T) engine.eval(script.getScript(), bindings);
    }
}
