// Stand-in for the platform's per-realm config contract.
package org.braledex.am.config;

import java.util.Optional;

import org.braledex.openam.core.realms.Realm;

/** A service's settings per realm. */
public interface RealmConfiguration<T> {

    /** Returns the realm's settings, or empty if the realm has none. */
    Optional<T> realmSingleton(Realm realm);
}
