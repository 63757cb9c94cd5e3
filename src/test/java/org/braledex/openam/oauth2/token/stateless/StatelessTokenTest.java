/*
 * Checks stateless tokens, turned on by statelessTokensEnabled. Access tokens are signed JWTs, or
 * five-part encrypted ones when encryption is on. They are read back only unchanged and only in
 * the realm that issued them. Deleting a token or revoking its grant blacklists it. Grants can be
 * listed per realm and user, and a newer refresh token on a grant revokes the older one. setUp
 * builds a shared store for "/stateless" with a 600-second access token lifetime. Tests that need
 * other settings or an isolated realm build their own TokenTestSupport.
 */
package org.braledex.openam.oauth2.token.stateless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantWithExpiry;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenTestSupport;
import org.braledex.openam.utils.Time;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StatelessTokenTest {

    private static final Set<String> SCOPE = Set.of("openid", "profile");
    private static TokenTestSupport support;
    private static TokenStore store;

    @BeforeAll
    static void setUp() throws Exception {
        support = new TokenTestSupport("/stateless", Map.of("statelessTokensEnabled", Set.of("true"),
                "braledex-oauth2-provider-access-token-lifetime", Set.of("600")));
        store = support.injector.getInstance(TokenStore.class);
    }

    /**
     * Every grant in this class uses the fixed test client, the support user and the two-scope
     * set.
     */
    private Grant grant(OAuth2Request request) throws Exception {
        return store.createGrant(TokenTestSupport.CLIENT_ID, support.userId, SCOPE, request,
                TokenStore.CacheStrategy.REQUEST);
    }

    /**
     * Saves the grant before issuing the token on it. The blacklist test later revokes that grant
     * by the token's grant id.
     */
    private AccessToken accessToken() throws Exception {
        OAuth2Request request = support.request();
        Grant grant = grant(request);
        store.saveNewGrant(grant, request);
        // An issue time of 0 is passed here, yet the read test expects the expiry to count from
        // the current time.
        AccessToken token = store.createAccessToken(grant, "authorization_code", "Bearer", null, null, request, 0,
                SCOPE, 1);
        store.saveNewAccessToken(token, request);
        return token;
    }

    @Test
    void accessTokenIsASignedJwtReadBackOnlyUnchangedInItsRealm() throws Exception {
        String id = accessToken().getTokenId();
        // The compact form has three base64url parts: header, claims and signature. parts[1] is
        // the claims set decoded below.
        String[] parts = id.split("\\.");
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        assertEquals(3, parts.length);
        // The claims carry the client as a one-element audience array and the issuing realm's
        // path.
        assertTrue(claims.contains("\"aud\":[\"client\"]") && claims.contains("\"realm\":\"/stateless\""));

        AccessToken read = store.readAccessToken(support.request(), id);
        assertEquals(List.of(SCOPE, TokenTestSupport.CLIENT_ID, support.userId, "/stateless"),
                List.of(read.getScope(), read.getClientId(), read.getResourceOwnerId(), read.getRealm()));
        // 600 s lifetime from setUp, with 5 s of tolerance.
        assertEquals(Time.currentTimeMillis() + 600_000, read.getExpiryTime(), 5_000);

        char[] signature = parts[2].toCharArray();
        // Flips the sixth signature character between 'A' and 'B' so it always differs from the
        // original. An 'A' becomes 'B', and anything else becomes 'A'.
        signature[5] = signature[5] == 'A' ? 'B' : 'A';
        String tampered = parts[0] + "." + parts[1] + "." + new String(signature);
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(support.request(), tampered));

        // The signature is valid, but the request names a different realm, so the token must be
        // refused there.
        Realm other = Realms.create("/stateless-other");
        OAuth2Request otherRequest = new OAuth2Request(other, Map.of("realm", other.asPath()));
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(otherRequest, id));
    }

    @Test
    void deletedAccessTokenAndRevokedGrantAreBlacklisted() throws Exception {
        AccessToken token = accessToken();
        // After deletion the read fails with the blacklist message rather than a signature error.
        store.deleteAccessToken(support.request(), token.getTokenId(), token.getAuditTrackingId());
        assertEquals("Token has been blacklisted", assertThrows(InvalidGrantException.class,
                () -> store.readAccessToken(support.request(), token.getTokenId())).getMessage());

        AccessToken granted = accessToken();
        // Revoking the grant by id is enough to refuse a token issued on it, without deleting the
        // token itself.
        store.revokeGrant(support.request(), support.realm, granted.getAuthGrantId(), granted.getTokenId());
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(support.request(), granted.getTokenId()));
    }

    @Test
    void grantsAreListed() throws Exception {
        // A realm of its own, so the listing holds only the grant saved here and not the grants
        // from other tests.
        TokenTestSupport own = new TokenTestSupport("/stateless-grants", Map.of("statelessTokensEnabled",
                Set.of("true")));
        TokenStore grants = own.injector.getInstance(TokenStore.class);
        OAuth2Request request = own.request();
        Grant grant = grants.createGrant(TokenTestSupport.CLIENT_ID, own.userId, SCOPE, request,
                TokenStore.CacheStrategy.REQUEST);
        grants.saveNewGrant(grant, request);

        List<GrantWithExpiry> found = grants.findAllGrants(own.realm, own.userId);
        assertEquals(List.of(grant.id), List.of(found.get(0).grant.id));
        // The same user in a realm with no grants gives an empty list.
        assertEquals(List.of(), grants.findAllGrants(Realms.create("/stateless-grants-other"), own.userId));
    }

    @Test
    void newerRefreshTokenRevokesTheOlderOne() throws Exception {
        OAuth2Request request = support.request();
        Grant grant = grant(request);
        store.saveNewGrant(grant, request);
        RefreshToken first = store.createRefreshToken(grant, "authorization_code", request, null, 0, 1);
        store.saveNewRefreshToken(first, request);
        assertEquals(SCOPE, store.readRefreshToken(support.request(), first.getTokenId()).getScope());
        // A refresh token id is not accepted as an access token.
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(support.request(), first.getTokenId()));

        OAuth2Request next = support.request();
        // A second refresh token on the same grant, issued through the refresh_token grant type,
        // keeps the grant id. It turns the first refresh token into a revoked one.
        RefreshToken second = store.createRefreshToken(grant, "refresh_token", next, null, 0, 1);
        store.saveNewRefreshToken(second, next);
        assertEquals(grant.id, store.readRefreshToken(support.request(), second.getTokenId()).getGrant().id);
        assertEquals("Token has been revoked", assertThrows(InvalidGrantException.class,
                () -> store.readRefreshToken(support.request(), first.getTokenId())).getMessage());
    }

    @Test
    void encryptedAccessTokenIsDecryptedOnRead() throws Exception {
        // Encryption is switched on in its own realm so the shared "/stateless" store keeps
        // issuing signed-only tokens.
        TokenTestSupport own = new TokenTestSupport("/stateless-encrypted", Map.of("statelessTokensEnabled",
                Set.of("true"), "tokenEncryptionEnabled", Set.of("true")));
        TokenStore encrypting = own.injector.getInstance(TokenStore.class);
        OAuth2Request request = own.request();
        Grant grant = encrypting.createGrant(TokenTestSupport.CLIENT_ID, own.userId, SCOPE, request,
                TokenStore.CacheStrategy.REQUEST);
        AccessToken token = encrypting.createAccessToken(grant, "authorization_code", "Bearer", null, null, request,
                0, SCOPE, 1);
        encrypting.saveNewAccessToken(token, request);

        // Five dot-separated parts is the JWE compact form: header, encrypted key, IV, ciphertext
        // and tag.
        assertEquals(5, token.getTokenId().split("\\.").length);
        // Reading succeeds only after the store decrypts the token and checks the inner claims.
        assertEquals(own.userId, encrypting.readAccessToken(own.request(), token.getTokenId()).getResourceOwnerId());
    }
}
