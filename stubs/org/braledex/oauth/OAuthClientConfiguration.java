// Stand-in for the maker's social OAuth client library: a client configuration that keeps what its builder
// was given.
package org.braledex.oauth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** The settings of a social OAuth client. */
public class OAuthClientConfiguration {

    private final Map<String, Object> settings;

    /** Creates the configuration from the builder's settings. */
    protected OAuthClientConfiguration(Map<String, Object> settings) {
        this.settings = Collections.unmodifiableMap(new LinkedHashMap<>(settings));
    }

    /** Returns the value given to the builder's with-method of that name ("clientId" for withClientId), or null. */
    public Object get(String name) {
        return settings.get(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + settings.keySet();
    }

    /** Collects the settings of a configuration of type C; T is the builder's own type. */
    public abstract static class Builder<T extends Builder<T, C>, C extends OAuthClientConfiguration> {

        private final Map<String, Object> settings = new LinkedHashMap<>();
        private final Function<Map<String, Object>, C> factory;

        /** Creates the builder over the configuration's constructor. */
        protected Builder(Function<Map<String, Object>, C> factory) {
            this.factory = factory;
        }

        /** Keeps a setting. */
        @SuppressWarnings("unchecked")
        protected T set(String name, Object value) {
            settings.put(name, value);
            return (T) this;
        }

        /** Sets the provider's name. */
        public T withProvider(String provider) {
            return set("provider", provider);
        }

        /** Sets the user-info key that identifies the user. */
        public T withAuthenticationIdKey(String authenticationIdKey) {
            return set("authenticationIdKey", authenticationIdKey);
        }

        /** Builds the configuration. */
        public C build() {
            return factory.apply(settings);
        }
    }
}
