// Stand-in for the maker's request context: the context a call runs in, with the realm it is made in.
package org.braledex.services.context;

import org.braledex.openam.core.realms.Realm;

/** The context of a request, passed through to the calls it makes. */
public class Context {

    private final Realm realm;

    /** A context outside any realm. */
    public Context() {
        this(null);
    }

    /** A context of a call made in the realm. */
    public Context(Realm realm) {
        this.realm = realm;
    }

    /** Returns the realm of the call, or null. */
    public Realm getRealm() {
        return realm;
    }
}
