/*
 * Tests the grant-set storage model, in which a grant's authorization code, access token and
 * refresh token are kept together and written by one saveGrantSet call per request. setUp switches
 * the global storage scheme to CTS_GRANT_SET_MODEL before the fixture and store are made, and
 * tearDown sets it back to CTS_ONE_TO_ONE_MODEL, because that global setting outlives this class.
 * The request helper puts the client id, the resource owner and NEW_GRANT_SET false on each
 * request's context. Tokens are created against a request, and saveGrantSet(request) stores what
 * that request gathered. The tests cover the shared id prefix, a field-by-field round trip,
 * listing and revocation, stateless refresh tokens and refusing a second writer.
 */
package org.braledex.openam.oauth2.token.grantset;

import static org.braledex.oauth2.core.OAuth2Request.ContextKey.CLIENT_ID;
import static org.braledex.oauth2.core.OAuth2Request.ContextKey.NEW_GRANT_SET;
import static org.braledex.oauth2.core.OAuth2Request.ContextKey.RESOURCE_OWNER;
import static org.braledex.openam.oauth2.token.TokenStore.CacheStrategy.REQUEST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.ServiceConfigManager;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.GlobalOAuth2ProviderSettings.StorageScheme;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenTestSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GrantSetTest {

    private static final Set<String> SCOPE = Set.of("openid", "profile");
    private static final String NO_REFRESH_ON_REFRESH = "braledex-oauth2-provider-issue-refresh-token-on-refreshing-token";
    private static TokenTestSupport support;
    private static TokenStore store;

    @BeforeAll
    static void setUp() throws Exception {
        // Switched before the fixture and the injector exist, so the store taken from the injector
        // runs under the grant-set scheme.
        setScheme(StorageScheme.CTS_GRANT_SET_MODEL);
        support = new TokenTestSupport("/grantset", Map.of(NO_REFRESH_ON_REFRESH, Set.of("false")));
        // Gives the session an OidcSid; the field test then expects the refresh token to carry a
        // sid.
        support.session.setProperty("OidcSid", "session-sid");
        store = support.injector.getInstance(TokenStore.class);
    }

    @AfterAll
    static void tearDown() throws Exception {
        // Restores the one-to-one scheme in the global config that other test classes share.
        setScheme(StorageScheme.CTS_ONE_TO_ONE_MODEL);
    }

    private static void setScheme(StorageScheme scheme) throws Exception {
        // The scheme is stored in the global storageScheme attribute under its enum name.
        new ServiceConfigManager("OAuth2Provider", null).getGlobalConfig(null)
                .setAttributes(Map.of("storageScheme", Set.of(scheme.name())));
    }

    /** A request for the client and the user, with the context the host's endpoints put on it. */
    private static OAuth2Request request(TokenTestSupport s) {
        OAuth2Request request = s.request();
        request.setContextFor(CLIENT_ID, TokenTestSupport.CLIENT_ID);
        request.setContextFor(RESOURCE_OWNER, s.userId);
        // NEW_GRANT_SET false on every request for this client and user is the context the
        // endpoints would supply.
        request.setContextFor(NEW_GRANT_SET, false);
        return request;
    }

    private static Grant grant(TokenStore tokens, TokenTestSupport s, OAuth2Request request) throws Exception {
        return tokens.createGrant(TokenTestSupport.CLIENT_ID, s.userId, SCOPE, request, REQUEST);
    }

    private static RefreshToken refreshToken(TokenStore tokens, Grant grant, OAuth2Request request) throws Exception {
        // The refresh token is passed to saveNewRefreshToken at once, but the tests still call
        // saveGrantSet for the request afterwards.
        RefreshToken refreshToken = tokens.createRefreshToken(grant, "authorization_code", request, null, 0, 1);
        tokens.saveNewRefreshToken(refreshToken, request);
        return refreshToken;
    }

    @Test
    void codeAccessAndRefreshTokensLiveInOneGrantSet() throws Exception {
        OAuth2Request request = request(support);
        Grant grant = grant(store, support, request);
        AuthorizationCode code = store.createAuthorizationCode(grant, "https://client.example/cb", "n1", request,
                null, null);
        AccessToken accessToken = store.createAccessToken(grant, "authorization_code", "Bearer", null, null, request,
                0, SCOPE, 1);
        RefreshToken refreshToken = refreshToken(store, grant, request);
        // A single call stores everything this request gathered; the code and the access token are
        // never saved on their own here.
        store.saveGrantSet(request);

        // Grant ids have the form "<set id>.<rest>", and every token of the set starts with the
        // same part before its first dot.
        String grantSetId = grant.id.substring(0, grant.id.indexOf('.'));
        for (String id : List.of(code.getTokenId(), accessToken.getTokenId(), refreshToken.getTokenId())) {
            assertEquals(grantSetId, id.substring(0, id.indexOf('.')));
        }
        assertEquals("https://client.example/cb",
                store.readAuthorizationCode(request(support), code.getTokenId()).getRedirectUri());
        assertEquals(SCOPE, store.readAccessToken(request(support), accessToken.getTokenId()).getScope());
        assertEquals(grant.id, store.readRefreshToken(request(support), refreshToken.getTokenId()).getGrant().id);

        // "a.b.c" is refused with "Invalid Token ID", and so is "nodot" when passed straight to
        // the stateful grant-set store.
        assertEquals("Invalid Token ID", assertThrows(InvalidGrantException.class,
                () -> store.readAccessToken(request(support), "a.b.c")).getMessage());
        StatefulGrantSetTokenStore grantSets = support.injector.getInstance(StatefulGrantSetTokenStore.class);
        assertEquals("Invalid Token ID", assertThrows(InvalidGrantException.class,
                () -> grantSets.readAccessToken(request(support), "nodot", REQUEST)).getMessage());
        // "unknown.x" has the id shape but names no stored set, and is still refused.
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(request(support), "unknown.x"));
    }

    @Test
    void codeForAStoredGrantIsSaved() throws Exception {
        OAuth2Request first = request(support);
        Grant grant = grant(store, support, first);
        // The first request stores the grant with a refresh token; the second then adds a code to
        // that stored grant and saves only what it gathered.
        refreshToken(store, grant, first);
        store.saveGrantSet(first);

        OAuth2Request second = request(support);
        AuthorizationCode code = store.createAuthorizationCode(grant, "https://client.example/cb", "n3", second,
                null, null);
        store.saveGrantSet(second);
        assertEquals("n3", store.readAuthorizationCode(request(support), code.getTokenId()).getNonce());
    }

    @Test
    void storedGrantSetKeepsEveryField() throws Exception {
        OAuth2Request request = request(support);
        Grant grant = grant(store, support, request);
        AuthorizationCode code = store.createAuthorizationCode(grant, "https://client.example/cb", "n2", request,
                "challenge", "S256");
        // Sets every optional argument (nonce, claims "{}", auth time 1000, level 2), so the toMap
        // comparisons cover all fields.
        AccessToken accessToken = store.createAccessToken(grant, "authorization_code", "Bearer", "n2", "{}", request,
                1000, SCOPE, 2);
        RefreshToken refreshToken = store.createRefreshToken(grant, "authorization_code", request, "{}", 1000, 2);
        store.saveNewRefreshToken(refreshToken, request);
        store.saveGrantSet(request);

        // The refresh token has a sid, and the stored copy keeps the same value.
        assertNotNull(refreshToken.getSid());
        assertEquals(code.toMap(), store.readAuthorizationCode(request(support), code.getTokenId()).toMap());
        assertEquals(accessToken.toMap(), store.readAccessToken(request(support), accessToken.getTokenId()).toMap());
        RefreshToken read = store.readRefreshToken(request(support), refreshToken.getTokenId());
        assertEquals(refreshToken.toMap(), read.toMap());
        assertEquals(refreshToken.getSid(), read.getSid());
    }

    @Test
    void grantsAreListedAndRevoked() throws Exception {
        OAuth2Request request = request(support);
        Grant grant = grant(store, support, request);
        AccessToken accessToken = store.createAccessToken(grant, "authorization_code", "Bearer", null, null, request,
                0, SCOPE, 1);
        RefreshToken refreshToken = refreshToken(store, grant, request);
        store.saveGrantSet(request);

        // Filtered by grant id because the shared realm also holds grants from the other tests.
        GrantWithExpiry listed = store.findAllGrants(support.realm, support.userId).stream()
                .filter(found -> found.grant.id.equals(grant.id)).findFirst().get();
        // The listed expiry is the refresh token's expiry plus one hour (3,600,000 ms).
        assertEquals(refreshToken.getExpiryTime() + 3_600_000, listed.expiryTime);
        // Once refresh on refresh is turned on, every listed grant reports an expiry of -1; the
        // finally block turns it back off for the shared realm.
        new ServiceConfigManager("OAuth2Provider", null).getOrganizationConfig(support.realm.asPath(), null, null)
                .setAttributes(Map.of(NO_REFRESH_ON_REFRESH, Set.of("true")));
        try {
            assertTrue(store.findAllGrants(support.realm, support.userId).stream()
                    .allMatch(found -> found.expiryTime == -1));
        } finally {
            new ServiceConfigManager("OAuth2Provider", null).getOrganizationConfig(support.realm.asPath(), null, null)
                    .setAttributes(Map.of(NO_REFRESH_ON_REFRESH, Set.of("false")));
        }

        // Deleting the access token leaves the set's refresh token readable, as the next read
        // shows.
        store.deleteAccessToken(request(support), accessToken.getTokenId(), accessToken.getAuditTrackingId());
        assertThrows(InvalidGrantException.class,
                () -> store.readAccessToken(request(support), accessToken.getTokenId()));
        store.readRefreshToken(request(support), refreshToken.getTokenId());

        // Revoking the grant drops it from the listing and makes its refresh token unreadable.
        store.revokeGrant(request(support), support.realm, grant.id);
        assertTrue(store.findAllGrants(support.realm, support.userId).stream()
                .noneMatch(found -> found.grant.id.equals(grant.id)));
        assertThrows(InvalidGrantException.class,
                () -> store.readRefreshToken(request(support), refreshToken.getTokenId()));
    }

    @Test
    void statelessRefreshTokenIsRevokedWhenReplacedOrItsGrantRevoked() throws Exception {
        // Its own realm with stateless tokens, where the access token id is a three-part JWT.
        TokenTestSupport own = new TokenTestSupport("/grantset-stateless", Map.of("statelessTokensEnabled",
                Set.of("true"), NO_REFRESH_ON_REFRESH, Set.of("false")));
        TokenStore stateless = own.injector.getInstance(TokenStore.class);
        OAuth2Request request = request(own);
        Grant grant = grant(stateless, own, request);
        AccessToken accessToken = stateless.createAccessToken(grant, "authorization_code", "Bearer", null, null,
                request, 0, SCOPE, 1);
        RefreshToken first = refreshToken(stateless, grant, request);
        stateless.saveGrantSet(request);

        assertEquals(3, accessToken.getTokenId().split("\\.").length);
        assertEquals(grant.id, stateless.readAccessToken(request(own), accessToken.getTokenId()).getAuthGrantId());
        assertEquals(grant.id, stateless.readRefreshToken(request(own), first.getTokenId()).getGrant().id);

        OAuth2Request second = request(own);
        // A second request issues a replacement refresh token for the same grant; saving it
        // revokes the first with "Token has been revoked".
        RefreshToken replacement = refreshToken(stateless, grant, second);
        stateless.saveGrantSet(second);
        assertEquals("Token has been revoked", assertThrows(InvalidGrantException.class,
                () -> stateless.readRefreshToken(request(own), first.getTokenId())).getMessage());
        // The replacement stays readable until the whole grant is revoked.
        stateless.readRefreshToken(request(own), replacement.getTokenId());

        stateless.revokeGrant(request(own), own.realm, grant.id);
        assertThrows(InvalidGrantException.class,
                () -> stateless.readRefreshToken(request(own), replacement.getTokenId()));
    }

    @Test
    void secondWriterOfAGrantSetIsRefused() throws Exception {
        // A set is stored first; then two requests for the same client and user each create a
        // grant, the first save succeeds, and the test expects the second to be refused with
        // "Failed to save grant set".
        OAuth2Request setUp = request(support);
        grant(store, support, setUp);
        store.saveGrantSet(setUp);
        OAuth2Request first = request(support);
        OAuth2Request second = request(support);
        grant(store, support, first);
        grant(store, support, second);

        store.saveGrantSet(first);
        assertEquals("Failed to save grant set",
                assertThrows(ServerException.class, () -> store.saveGrantSet(second)).getMessage());
    }
}
