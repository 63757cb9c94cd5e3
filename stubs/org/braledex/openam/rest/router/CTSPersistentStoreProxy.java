// Stand-in for the platform's routed core token store: the one in-memory store every caller shares.
package org.braledex.openam.rest.router;

import javax.inject.Singleton;

import org.braledex.am.cts.CTSPersistentStore;

/**
 * The core token store that injection hands out.
 */
@Singleton
public class CTSPersistentStoreProxy extends CTSPersistentStore {
}
