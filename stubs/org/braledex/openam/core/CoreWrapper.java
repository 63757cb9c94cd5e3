// Stand-in for the platform's core utilities wrapper: identity lookup only.
package org.braledex.openam.core;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.CompoundIdentity;

import org.braledex.openam.core.realms.Realm;

/** Core platform helpers. */
public class CoreWrapper {

    /** The identity named by a universal id, compound identity or user name, in the given realm. */
    public AMIdentity getIdentity(String id, Realm realm) {
        return CompoundIdentity.getCompoundIdentity(id, realm.asPath()).asAMIdentity(realm.asPath());
    }
}
