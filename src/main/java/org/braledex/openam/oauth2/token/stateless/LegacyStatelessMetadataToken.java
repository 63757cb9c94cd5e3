package org.braledex.openam.oauth2.token.stateless;

import java.util.Set;

/**
 * The CTS entry that older nodes keep for each stateless token, keyed by its JWT id.
 */
public class LegacyStatelessMetadataToken {

    private final String id;
    private final String resourceOwnerId;
    private final long expiryTime;
    private final String grantId;
    private final String clientId;
    private final Set<String> scope;
    private final String realm;
    private final String name;
    private final String grantType;

    /**
     * Constructs the metadata of a stateless token.
     *
     * @param id The JWT id.
     * @param resourceOwnerId The resource owner's id.
     * @param expiryTime The expiry time in epoch milliseconds, -1 for none.
     * @param grantId The id of the token's grant.
     * @param clientId The client id.
     * @param scope The scope.
     * @param realm The realm path.
     * @param name The token name.
     * @param grantType The grant type.
     */
    public LegacyStatelessMetadataToken(String id, String resourceOwnerId, long expiryTime, String grantId,
            String clientId, Set<String> scope, String realm, String name, String grantType) {
        this.id = id;
        this.resourceOwnerId = resourceOwnerId;
        this.expiryTime = expiryTime;
        this.grantId = grantId;
        this.clientId = clientId;
        this.scope = scope;
        this.realm = realm;
        this.name = name;
        this.grantType = grantType;
    }

    /**
     * @return The JWT id.
     */
    public String getId() {
        return id;
    }

    /**
     * @return The resource owner's id.
     */
    public String getResourceOwnerId() {
        return resourceOwnerId;
    }

    /**
     * @return The expiry time in epoch milliseconds, -1 for none.
     */
    public long getExpiryTime() {
        return expiryTime;
    }

    /**
     * @return The id of the token's grant.
     */
    public String getGrantId() {
        return grantId;
    }

    /**
     * @return The client id.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * @return The scope.
     */
    public Set<String> getScope() {
        return scope;
    }

    /**
     * @return The realm path.
     */
    public String getRealm() {
        return realm;
    }

    /**
     * @return The token name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The grant type.
     */
    public String getGrantType() {
        return grantType;
    }
}
