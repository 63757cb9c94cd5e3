// Stand-in for the platform's monitoring timer: nothing reads what it records, so it keeps nothing.
package org.braledex.monitoring.api.instrument;

import java.util.concurrent.TimeUnit;

/**
 * Records how long an operation took.
 */
public final class Timer {

    private Timer() {
    }

    /**
     * Starts building a timer with the given name.
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Records one duration; the stand-in keeps none.
     */
    public void record(long amount, TimeUnit unit) {
    }

    /**
     * Builds and registers a timer.
     */
    public static final class Builder {

        private String hierarchicalName;

        private Builder(String name) {
            this.hierarchicalName = name;
        }

        /**
         * Describes the timer.
         */
        public Builder description(String description) {
            return this;
        }

        /**
         * Sets the name the timer is registered under.
         */
        public Builder hierarchicalName(String hierarchicalName) {
            this.hierarchicalName = hierarchicalName;
            return this;
        }

        /**
         * Adds a tag.
         */
        public Builder tag(String key, String value) {
            return this;
        }

        /**
         * Registers the timer, or returns the one already registered under its name.
         */
        public Timer register(MeterRegistry registry) {
            return registry.register(hierarchicalName, new Timer());
        }
    }
}
