/*
 * Holds every authorization one client has for one resource owner in one realm under a single
 * grant-set id, together with the etag and read state it was loaded with. The public constructor
 * builds a new, modified set, and the package constructor rebuilds a loaded set that is neither
 * new nor modified. isModified also asks each authorization, and markAsSaved clears the set's
 * flags and every authorization's flag. Lookup methods search the authorizations for a grant,
 * code, access token or refresh token by id, and purgeExpiredTokens prunes tokens before dropping
 * authorizations that have expired.
 */
package org.braledex.openam.oauth2.token.grantset;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.am.cts.api.tokens.Token;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.util.Reject;

/**
 * Groups a number of {@link Authorization} objects and gives them all a single ID.
 */
public class GrantSet {

    private final String grantSetId;
    private final String clientId;
    private final String resourceOwnerId;
    private final String realm;
    /**
     * Authorization does not override equals, so membership and removal go by object identity;
     * grant ids are kept unique only by createAuthorization, not by the constructors.
     */
    private final Set<Authorization> authorizations = new HashSet<>();
    private final LifeCycleHooks lifeCycleHooks;
    private boolean modified = false;
    private boolean isNew = false;
    /**
     * Null for sets built by the public constructor; exposed only as an Optional through getETag.
     */
    private final transient String etag;
    private final Token readState;

    /**
     * Constructs a new, empty grant set.
     *
     * @param grantSetId the tracking id to reference the grant set
     * @param clientId the client (relying party) id within the realm
     * @param resourceOwnerId the resource owner id
     * @param realm the realm
     */
    public GrantSet(String grantSetId, String clientId, String resourceOwnerId, String realm) {
        // A new set has no authorizations, no etag and no read state, and is marked both new and
        // modified.
        this(grantSetId, clientId, resourceOwnerId, realm, Collections.emptyList(), true, null, null);
    }

    GrantSet(String grantSetId, String clientId, String resourceOwnerId, String realm,
             List<Authorization> authorisations, String etag, Token readState) {
        // Used for a loaded set: not new, not modified, with the etag and read state it came with.
        this(grantSetId, clientId, resourceOwnerId, realm, authorisations, false, etag, readState);
    }

    private GrantSet(String grantSetId, String clientId, String resourceOwnerId, String realm,
                     List<Authorization> authorizations, boolean isNew, String etag, Token readState) {

        this.grantSetId = Reject.checkNotNull(grantSetId, "Grant Set ID must not be null");
        this.clientId = Reject.checkNotNull(clientId, "Client ID must not be null");
        this.resourceOwnerId = Reject.checkNotNull(resourceOwnerId, "Resource Owner ID must not be null");
        this.realm = Reject.checkNotNull(realm, "Realm must not be null");

        Reject.ifNull(authorizations, "Authorizations must not be null");
        this.authorizations.addAll(authorizations);
        this.isNew = isNew;
        // A new set counts as modified from the start, so isModified is true before the first
        // save.
        this.modified = isNew;

        this.lifeCycleHooks = new LifeCycleHooks(this);
        this.etag = etag;
        this.readState = readState;
    }

    public String getClientId() {
        return clientId;
    }

    public String getResourceOwnerId() {
        return resourceOwnerId;
    }

    public String getRealm() {
        return realm;
    }

    public Authorization createAuthorization(Grant grant) {
        // Objects.equals tolerates null ids, so two grants that both have a null id also count as
        // duplicates.
        boolean duplicatesGrantId = authorizations.stream()
                .anyMatch(authorization -> Objects.equals(authorization.getGrant().id, grant.id));
        Reject.ifTrue(duplicatesGrantId, "GrantSet already contains Grant with matching ID");
        modified = true;
        Authorization authorization = new Authorization(grant);
        authorizations.add(authorization);
        return authorization;
    }

    public Optional<Authorization> findAuthorizationByGrant(Grant requestedGrant) {
        return findAuthorizationByGrant(requestedGrant.id);
    }

    public boolean removeAuthorization(Authorization authorization) {
        // Identity match, so only the same Authorization object returned earlier by this set can
        // be removed.
        boolean removed = authorizations.remove(authorization);
        if (removed) {
            modified = true;
        }
        return removed;
    }

    public Optional<AccessToken> removeAccessToken(String tokenId) {
        // Empty when no authorization holds the id, and also empty if the token vanished in
        // between, because Optional.map turns the null from removeAccessToken into empty.
        return findAuthorizationByAccessToken(tokenId)
                .map(a -> a.removeAccessToken(tokenId));
    }

    /**
     * HashSet gives no order, so findFirst relies on grant ids being unique to return a definite
     * match.
     */
    public Optional<Authorization> findAuthorizationByGrant(String requestedGrantId) {
        return authorizations.stream()
                .filter(authorization -> authorization.getGrant().id.equals(requestedGrantId))
                .findFirst();
    }

    public Optional<AuthorizationCode> findAuthorizationCode(String requestedAuthorisationCodeId) {
        return authorizations.stream()
                .map(e -> e.getAuthorizationCode())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(authCode -> authCode.getTokenId().equals(requestedAuthorisationCodeId))
                .findFirst();
    }

    private Optional<Authorization> findAuthorizationByAccessToken(String requestedAccessTokenId) {
        Predicate<AccessToken> accessTokenPredicate =
                accessToken -> accessToken.getTokenId().equals(requestedAccessTokenId);

        return authorizations.stream()
                .filter(a -> a.getAccessTokens().stream().anyMatch(accessTokenPredicate))
                .findFirst();
    }

    public Optional<AccessToken> findAccessToken(String requestedAccessTokenId) {
        Predicate<AccessToken> accessTokenPredicate =
                accessToken -> accessToken.getTokenId().equals(requestedAccessTokenId);

        // getAccessTokens wraps each token, so a token found here marks its owning authorization
        // as modified when changed.
        return authorizations.stream()
                .flatMap(a -> a.getAccessTokens().stream())
                .filter(accessTokenPredicate)
                .findFirst();
    }

    public Optional<RefreshToken> findRefreshToken(String requestedRefreshTokenId) {
        return authorizations.stream()
                .map(e -> e.getRefreshToken())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(refreshToken -> refreshToken.getTokenId().equals(requestedRefreshTokenId))
                .findFirst();
    }

    public void purgeExpiredTokens() {
        // Tokens are pruned first; an authorization left with nothing and an explicit expiry of 0
        // then counts as expired and is removed below.
        authorizations.forEach(Authorization::purgeExpiredTokens);
        // Only removals of whole authorizations set this flag; token removals show up through
        // Authorization.isModified.
        modified |= authorizations.removeIf(Authorization::isExpired);
    }

    public String getGrantSetId() {
        return grantSetId;
    }

    public Set<Authorization> getAuthorizations() {
        return Collections.unmodifiableSet(authorizations);
    }

    public boolean isModified() {
        // True if either the set's own flag or any authorization's flag is set.
        return modified || authorizations.stream().anyMatch(Authorization::isModified);
    }

    public void setModified(boolean modified) {
        // Sets only the set-level flag; passing false does not hide changes recorded inside an
        // authorization, which isModified still reports.
        this.modified = modified;
    }

    public boolean isNew() {
        return isNew;
    }

    public LifeCycleHooks getLifeCycleHooks() {
        return lifeCycleHooks;
    }

    void markAsSaved() {
        modified = false;
        isNew = false;
        // Clears the set-level flags and each authorization's flag together, so isModified returns
        // false straight after.
        authorizations.forEach(Authorization::markAsSaved);
    }

    /**
     * An empty set returns 0; any infinite authorization gives -1; otherwise the latest time, e.g.
     * authorizations at 500 and 900 give 900.
     */
    public long getExpiryTime() {
        long alreadyExpired = 0;
        if (authorizations.isEmpty()) {
            return alreadyExpired;
        }

        List<Long> timestamps = authorizations.stream()
                .map(Authorization::getExpiryTime)
                .collect(Collectors.toList());

        // Infinite times are represented with -1, which always beats any positive integer time when compared
        if (timestamps.contains(-1L)) {
            return -1;
        }

        return timestamps.stream().reduce(alreadyExpired, Math::max);
    }

    Optional<String> getETag() {
        return Optional.ofNullable(etag);
    }

    Optional<Token> getReadState() {
        return Optional.ofNullable(readState);
    }
}
