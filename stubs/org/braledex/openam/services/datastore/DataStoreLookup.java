// Stand-in for the platform's data store lookup: one data store serves every service and realm.
package org.braledex.openam.services.datastore;

import org.braledex.openam.core.realms.Realm;

/** Finds the data store of a service in a realm. */
public class DataStoreLookup {

    /** The data store id of the service in the realm. */
    public DataStoreId lookupRealmId(String serviceName, Realm realm) {
        return DataStoreId.DEFAULT;
    }
}
