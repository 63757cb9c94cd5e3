// Stand-in for the platform's config change listeners: the config stand-in reports realm changes here.
package com.iplanet.services.naming;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;

/** Registers listeners for changes to a service's configuration. */
public class ServiceListeners {

    private static final Map<String, List<Consumer<Realm>>> REALM_LISTENERS = new ConcurrentHashMap<>();

    /** Starts a listener registration for a service. */
    public Builder forService(String serviceName) {
        return new Builder(serviceName);
    }

    /** Tells the service's listeners that its configuration in an existing realm changed. */
    public static void realmChanged(String serviceName, String realm) {
        try {
            Realm changed = Realms.of(realm);
            REALM_LISTENERS.getOrDefault(serviceName, List.of()).forEach(listener -> listener.accept(changed));
        } catch (RealmLookupException e) {
            // Not a realm yet: nothing of it is loaded, so nothing to reload.
        }
    }

    /** A listener registration. */
    public static final class Builder {

        private final String serviceName;
        private final List<Consumer<Realm>> listeners = new CopyOnWriteArrayList<>();

        private Builder(String serviceName) {
            this.serviceName = serviceName;
        }

        /** Calls the consumer when the service's configuration in a realm changes. */
        public Builder onRealmChange(Consumer<Realm> listener) {
            listeners.add(listener);
            return this;
        }

        /** Registers the listeners. */
        public void listen() {
            REALM_LISTENERS.computeIfAbsent(serviceName, name -> new CopyOnWriteArrayList<>()).addAll(listeners);
        }
    }
}
