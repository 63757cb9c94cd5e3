// Stand-in for the platform's data store id.
package org.braledex.openam.services.datastore;

/** The id of a data store. */
public final class DataStoreId {

    /** The default data store, the only one the stand-in has. */
    public static final DataStoreId DEFAULT = new DataStoreId("default");

    private final String id;

    private DataStoreId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
