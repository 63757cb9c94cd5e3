// Stand-in for the platform's stored script configuration.
package org.braledex.openam.scripting.service;

import org.braledex.openam.scripting.ScriptContext;
import org.braledex.openam.scripting.ScriptException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;

/**
 * A stored script: id, name, source, language and context.
 */
public final class ScriptConfiguration {

    /**
     * The configuration that stands for "no script".
     */
    public static final ScriptConfiguration EMPTY_SCRIPT = new ScriptConfiguration(builder().setId("[Empty]"));

    private final String id;
    private final String name;
    private final String script;
    private final SupportedScriptingLanguage language;
    private final ScriptContext context;

    private ScriptConfiguration(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.script = builder.script;
        this.language = builder.language;
        this.context = builder.context;
    }

    /**
     * Starts building a configuration.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The script id.
     */
    public String getId() {
        return id;
    }

    /**
     * The script name.
     */
    public String getName() {
        return name;
    }

    /**
     * The script source.
     */
    public String getScript() {
        return script;
    }

    /**
     * The script language.
     */
    public SupportedScriptingLanguage getLanguage() {
        return language;
    }

    /**
     * Builds a script configuration.
     */
    public static final class Builder {

        private String id;
        private String name;
        private String script;
        private SupportedScriptingLanguage language;
        private ScriptContext context;

        /**
         * Sets the id.
         */
        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        /**
         * Sets the name.
         */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Sets the source.
         */
        public Builder setScript(String script) {
            this.script = script;
            return this;
        }

        /**
         * Sets the language.
         */
        public Builder setLanguage(SupportedScriptingLanguage language) {
            this.language = language;
            return this;
        }

        /**
         * Sets the context.
         */
        public Builder setContext(ScriptContext context) {
            this.context = context;
            return this;
        }

        /**
         * Builds the configuration; id, name, source and language are required.
         */
        public ScriptConfiguration build() throws ScriptException {
            if (id == null || name == null || script == null || language == null) {
                throw new ScriptException("Script id, name, source and language are required");
            }
            return new ScriptConfiguration(this);
        }
    }
}
