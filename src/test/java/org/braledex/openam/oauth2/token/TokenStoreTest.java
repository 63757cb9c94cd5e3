/*
 * Tests TokenStore in its default storage mode against the realm "/tokens", with access tokens
 * lasting 600 seconds, refresh tokens 6000 seconds, and no new refresh token issued on refresh. It
 * covers saving, reading and marking authorization codes, realm isolation, access-token lifetime
 * taken from the realm or from the client, deleting tokens, listing and revoking grants, and
 * introspection through read. Tokens are made through the grant helper with the REQUEST cache
 * strategy, and reads mostly go through fresh requests from the fixture. The grant-listing test
 * builds its own realm so that the count of the user's grants depends only on that test.
 */
package org.braledex.openam.oauth2.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.utils.Time;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TokenStoreTest {

    private static final Set<String> SCOPE = Set.of("openid", "profile");
    private static TokenTestSupport support;
    private static TokenStore store;

    @BeforeAll
    static void setUp() throws Exception {
        // Lifetimes are in seconds: 600 gives the 600,000 ms and 6000 the 6,000,000 ms expected
        // below.
        support = new TokenTestSupport("/tokens", Map.of(
                "braledex-oauth2-provider-access-token-lifetime", Set.of("600"),
                "braledex-oauth2-provider-refresh-token-lifetime", Set.of("6000"),
                "braledex-oauth2-provider-issue-refresh-token-on-refreshing-token", Set.of("false")));
        store = support.injector.getInstance(TokenStore.class);
    }

    private Grant grant(OAuth2Request request) throws Exception {
        // Every test grant is for the fixture client and user with the scopes openid and profile.
        return store.createGrant(TokenTestSupport.CLIENT_ID, support.userId, SCOPE, request,
                TokenStore.CacheStrategy.REQUEST);
    }

    @Test
    void authorizationCodeIsSavedReadAndMarkedIssued() throws Exception {
        OAuth2Request request = support.request("state", "s1");
        // Stores a PKCE challenge "challenge" with method "S256", and the state "s1" carried by
        // the request.
        AuthorizationCode code = store.createAuthorizationCode(grant(request), "https://client.example/cb", "n1",
                request, "challenge", "S256");
        store.saveNewAuthorizationCode(code, request);

        // Reads through a new request, so the result cannot come from anything held on the request
        // that created the code.
        AuthorizationCode read = store.readAuthorizationCode(support.request(), code.getTokenId());
        // The auth modules value "DataStore" is the AuthType the fixture set on the user's
        // session.
        assertEquals(List.of(SCOPE, "https://client.example/cb", TokenTestSupport.CLIENT_ID, support.userId, "n1",
                "challenge", "S256", "s1", "DataStore"), List.of(read.getScope(), read.getRedirectUri(),
                read.getClientId(), read.getResourceOwnerId(), read.getNonce(), read.getCodeChallenge(),
                read.getCodeChallengeMethod(), read.getState(), read.getAuthModules()));

        // Marking the code issued only persists once saveUpdatedAuthorizationCode is called with
        // it.
        read.setIssued();
        store.saveUpdatedAuthorizationCode(request, read);
        assertTrue(store.readAuthorizationCode(support.request(), code.getTokenId()).isIssued());

        assertThrows(InvalidGrantException.class, () -> store.readAuthorizationCode(support.request(), "unknown"));
        Realm other = Realms.create("/tokens-other");
        OAuth2Request otherRequest = new OAuth2Request(other, Map.of("realm", other.asPath()));
        // The same code id is not found through a request in another realm.
        assertThrows(InvalidGrantException.class, () -> store.readAuthorizationCode(otherRequest, code.getTokenId()));
    }

    @Test
    void accessTokenLivesForTheRealmsOrTheClientsLifetimeUntilDeleted() throws Exception {
        OAuth2Request request = support.request();
        // The auth time is passed in seconds, hence the division of the millisecond clock.
        AccessToken token = store.createAccessToken(grant(request), "authorization_code", "Bearer", null, null,
                request, Time.currentTimeMillis() / 1000, SCOPE, 1);
        store.saveNewAccessToken(token, request);

        AccessToken read = store.readAccessToken(support.request(), token.getTokenId());
        assertEquals(List.of(SCOPE, TokenTestSupport.CLIENT_ID, support.userId),
                List.of(read.getScope(), read.getClientId(), read.getResourceOwnerId()));
        // Expiry is now plus 600 s, that is 600,000 ms, checked within a 5-second tolerance.
        assertEquals(Time.currentTimeMillis() + 600_000, read.getExpiryTime(), 5_000);

        // A client's own accessTokenLifetime of 60 overrides the realm's 600, giving now plus
        // 60,000 ms.
        AMIdentity.create(support.realm, "short", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("secret"), "com.braledex.openam.oauth2provider.accessTokenLifetime",
                Set.of("60")));
        OAuth2Request shortRequest = support.request();
        Grant shortGrant = store.createGrant("short", support.userId, SCOPE, shortRequest,
                TokenStore.CacheStrategy.REQUEST);
        assertEquals(Time.currentTimeMillis() + 60_000, store.createAccessToken(shortGrant, "authorization_code",
                "Bearer", null, null, shortRequest, 0, SCOPE, 1).getExpiryTime(), 5_000);

        store.deleteAccessToken(support.request(), token.getTokenId(), token.getAuditTrackingId());
        // Once deleted, the token can no longer be updated (ServerException) or read
        // (InvalidGrantException).
        assertThrows(ServerException.class, () -> store.saveUpdatedAccessToken(support.request(), token));
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(support.request(), token.getTokenId()));
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(support.request(), "unknown"));
    }

    @Test
    void refreshTokenLivesForTheRealmsLifetimeUntilDeleted() throws Exception {
        OAuth2Request request = support.request();
        // Creates the refresh token with null claims and an auth time of 0.
        RefreshToken token = store.createRefreshToken(grant(request), "authorization_code", request, null, 0, 1);
        store.saveNewRefreshToken(token, request);

        RefreshToken read = store.readRefreshToken(support.request(), token.getTokenId());
        assertEquals(token.getTokenId(), read.getTokenId());
        assertEquals(SCOPE, read.getScope());
        // Expiry is now plus 6000 s, that is 6,000,000 ms, checked within 5 seconds.
        assertEquals(Time.currentTimeMillis() + 6_000_000, read.getExpiryTime(), 5_000);

        store.deleteRefreshToken(support.request(), token.getTokenId());
        assertThrows(InvalidGrantException.class, () -> store.readRefreshToken(support.request(), token.getTokenId()));
    }

    @Test
    void grantsAreListedWithExpiryAndRevokedWithTheirTokens() throws Exception {
        // Uses its own realm, where only this test creates grants for the user, and sets no
        // lifetimes.
        TokenTestSupport own = new TokenTestSupport("/tokens-grants", Map.of(
                "braledex-oauth2-provider-issue-refresh-token-on-refreshing-token", Set.of("false")));
        TokenStore grants = own.injector.getInstance(TokenStore.class);
        OAuth2Request request = own.request();
        Grant grant = grants.createGrant(TokenTestSupport.CLIENT_ID, own.userId, SCOPE, request,
                TokenStore.CacheStrategy.REQUEST);
        AccessToken accessToken = grants.createAccessToken(grant, "authorization_code", "Bearer", null, null, request,
                0, SCOPE, 1);
        grants.saveNewAccessToken(accessToken, request);
        RefreshToken refreshToken = grants.createRefreshToken(grant, "authorization_code", request, null, 0, 1);
        grants.saveNewRefreshToken(refreshToken, request);

        List<GrantWithExpiry> found = grants.findAllGrants(own.realm, own.userId);
        assertEquals(1, found.size());
        assertEquals(grant.id, found.get(0).grant.id);
        assertEquals(SCOPE, found.get(0).grant.scope);
        // A listed grant expires one hour (3,600,000 ms) after its refresh token.
        assertEquals(refreshToken.getExpiryTime() + 3_600_000, found.get(0).expiryTime);

        // Revoking the grant removes it from the listing and makes both of its tokens unreadable.
        grants.revokeGrant(own.request(), own.realm, grant.id);
        assertEquals(List.of(), grants.findAllGrants(own.realm, own.userId));
        assertThrows(InvalidGrantException.class, () -> grants.readAccessToken(own.request(), accessToken.getTokenId()));
        assertThrows(InvalidGrantException.class,
                () -> grants.readRefreshToken(own.request(), refreshToken.getTokenId()));
        // This createGrant overload uses the id it is given, here "linked".
        assertEquals("linked", grants.createGrant(TokenTestSupport.CLIENT_ID, own.userId, request, "linked").id);
    }

    @Test
    void introspectionReadsAccessAndRefreshTokens() throws Exception {
        OAuth2Request request = support.request();
        Grant grant = grant(request);
        AccessToken accessToken = store.createAccessToken(grant, "authorization_code", "Bearer", null, null, request,
                0, SCOPE, 1);
        store.saveNewAccessToken(accessToken, request);
        RefreshToken refreshToken = store.createRefreshToken(grant, "authorization_code", request, null, 0, 1);
        store.saveNewRefreshToken(refreshToken, request);

        // read tells access and refresh tokens apart by name and returns null for an unknown id
        // instead of throwing.
        assertEquals("access_token", store.read(support.request(), accessToken.getTokenId()).getTokenName());
        assertEquals("refresh_token", store.read(support.request(), refreshToken.getTokenId()).getTokenName());
        assertNull(store.read(support.request(), "unknown"));
        // readAuthorizationCode does not accept the id of another token type.
        assertThrows(InvalidGrantException.class,
                () -> store.readAuthorizationCode(support.request(), accessToken.getTokenId()));
    }
}
