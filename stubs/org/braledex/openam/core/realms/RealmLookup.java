// Stand-in for the platform's injectable realm lookup service.
package org.braledex.openam.core.realms;

/**
 * Looks up realms by name.
 */
public class RealmLookup {

    /**
     * Finds an existing realm.
     */
    public Realm lookup(String realm) throws RealmLookupException {
        return Realms.of(realm);
    }
}
