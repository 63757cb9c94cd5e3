package org.braledex.oauth2.core;

import java.util.HashSet;
import java.util.Set;

/**
 * A resource owner's grant of authorization to a client, in a realm, for a scope.
 */
public class Grant {

    /** The grant's id. */
    public final String id;
    /** The id of the client the grant was given to. */
    public final String clientId;
    /** The id of the resource owner who gave the grant. */
    public final String resourceOwnerId;
    /** The realm the grant was given in. */
    public final String realm;
    /** The scope granted. */
    public final Set<String> scope;
    /** Whether the grant is made by the request at hand rather than read from a store. */
    public final boolean isNew;

    /**
     * Creates a grant.
     *
     * @param id The grant's id.
     * @param clientId The client's id.
     * @param resourceOwnerId The resource owner's id.
     * @param realm The realm.
     * @param scope The scope granted.
     * @param isNew Whether the grant is made by the request at hand.
     */
    public Grant(String id, String clientId, String resourceOwnerId, String realm, Set<String> scope,
            boolean isNew) {
        this.id = id;
        this.clientId = clientId;
        this.resourceOwnerId = resourceOwnerId;
        this.realm = realm;
        this.scope = scope;
        this.isNew = isNew;
    }

    /** Creates a grant read from a store. */
    public Grant(String id, String clientId, String resourceOwnerId, String realm, Set<String> scope) {
        this(id, clientId, resourceOwnerId, realm, scope, false);
    }

    /** Creates a grant read from a store, with no scope yet. */
    public Grant(String id, String clientId, String resourceOwnerId, String realm) {
        this(id, clientId, resourceOwnerId, realm, new HashSet<>());
    }
}
