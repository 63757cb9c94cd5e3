// Stand-in for the platform's realm normaliser: maps a realm path or DN to the realm's path.
package org.braledex.openam.utils;

import org.braledex.json.resource.NotFoundException;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;

/** Normalises realm names to the path of an existing realm. */
public class RealmNormaliser {

    /** The path of the named realm; NotFoundException when there is no such realm. */
    public String normalise(String realm) throws NotFoundException {
        try {
            return Realms.of(realm).asPath();
        } catch (RealmLookupException e) {
            throw new NotFoundException("Realm not found: " + realm, e);
        }
    }
}
