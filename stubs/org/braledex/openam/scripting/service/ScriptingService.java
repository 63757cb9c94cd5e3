// Stand-in for the platform's per-realm scripting service: scripts by id, in memory.
package org.braledex.openam.scripting.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.openam.scripting.ScriptException;

/**
 * Stores and reads the scripts of one realm.
 */
public class ScriptingService {

    private final Map<String, ScriptConfiguration> scripts = new ConcurrentHashMap<>();

    /**
     * Stores a script under its id.
     */
    public ScriptConfiguration create(ScriptConfiguration script) {
        scripts.put(script.getId(), script);
        return script;
    }

    /**
     * Reads a script by id.
     */
    public ScriptConfiguration get(String id) throws ScriptException {
        ScriptConfiguration script = scripts.get(id);
        if (script == null) {
            throw new ScriptException("Script not found: " + id);
        }
        return script;
    }
}
