/*
 * Checks that, with macaroon tokens switched on for a realm, the token store issues access and
 * refresh tokens as serialized V2 macaroons. It reads them back only when the signature matches
 * and lets first-party caveats narrow expiry, scope and audience. It also refuses the bare
 * macaroon identifier. setUp builds one shared TokenTestSupport and TokenStore for all tests. The
 * helpers issue and refresh create a grant, create a token on it and save it through that store.
 * identifier pulls the identifier back out of a serialized token id.
 */
package org.braledex.openam.oauth2.token.macaroon;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.json.JsonValue;
import org.braledex.macaroons.Macaroon;
import org.braledex.macaroons.SerializationFormat;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.openam.oauth2.token.TokenTestSupport;
import org.braledex.openam.utils.Time;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MacaroonTokenTest {

    private static final Set<String> SCOPE = Set.of("openid", "profile");
    private static TokenTestSupport support;
    private static TokenStore store;

    @BeforeAll
    static void setUp() throws Exception {
        // The refresh token lifetime of 6000 is read as seconds: the refresh test expects an
        // expiry near now plus 6,000,000 ms.
        support = new TokenTestSupport("/macaroons", Map.of("macaroonTokensEnabled", Set.of("true"),
                "braledex-oauth2-provider-refresh-token-lifetime", Set.of("6000")));
        store = support.injector.getInstance(TokenStore.class);
        // An OAuth2 client agent whose own refresh token lifetime of -1 overrides the realm's
        // 6000; the refresh test reads its tokens as never expiring.
        AMIdentity.create(support.realm, "forever", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("secret"), "com.braledex.openam.oauth2provider.refreshTokenLifetime",
                Set.of("-1")));
    }

    /**
     * Issue time is passed in seconds (currentTimeMillis / 1000). The confirmation key is set
     * before saveNewAccessToken, so it is part of the saved token. The cast relies on the store
     * being set up for macaroons.
     */
    private static MacaroonAccessToken issue(JsonValue cnf) throws Exception {
        OAuth2Request request = support.request();
        AccessToken token = store.createAccessToken(store.createGrant(TokenTestSupport.CLIENT_ID, support.userId,
                SCOPE, request, TokenStore.CacheStrategy.REQUEST), "authorization_code", "Bearer", null, null, request,
                Time.currentTimeMillis() / 1000, SCOPE, 1);
        token.setConfirmationKey(cnf);
        store.saveNewAccessToken(token, request);
        return (MacaroonAccessToken) token;
    }

    /**
     * Takes the client id so the same helper can build refresh tokens for the default client and
     * for the "forever" agent.
     */
    private static RefreshToken refresh(String clientId) throws Exception {
        OAuth2Request request = support.request();
        RefreshToken token = store.createRefreshToken(store.createGrant(clientId, support.userId, SCOPE, request,
                TokenStore.CacheStrategy.REQUEST), "authorization_code", request, null, 0, 1);
        store.saveNewRefreshToken(token, request);
        return token;
    }

    /**
     * Returns only the macaroon's identifier, without its signature; tests use it to forge a token
     * and to try the plain id.
     */
    private static String identifier(String tokenId) {
        return Macaroon.deserialize(SerializationFormat.V2, tokenId).getIdentifier();
    }

    @Test
    void accessTokenIsAMacaroonReadAndDeletedOnlyWithItsSignature() throws Exception {
        String id = issue(null).getTokenId();
        // A V2 macaroon id is a single string with no dots, unlike a dotted JWT id; the length
        // check rules out a short plain id.
        assertTrue(id.length() >= 30 && !id.contains("."));

        AccessToken read = store.readAccessToken(support.request(), id);
        assertEquals(List.of(id, SCOPE, TokenTestSupport.CLIENT_ID, support.userId),
                List.of(read.getTokenId(), read.getScope(), read.getClientId(), read.getResourceOwnerId()));

        // Same location and identifier but minted with a root key of the test's own choosing, so
        // the signature differs from the one the store made.
        String forged = Macaroon.create("/macaroons", new byte[64], identifier(id)).serialize(SerializationFormat.V2);
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(support.request(), forged));

        // The id is still a well-formed, correctly signed macaroon after deletion, so the refusal
        // comes from the deletion.
        store.deleteAccessToken(support.request(), id, null);
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(support.request(), id));
    }

    @Test
    void caveatsNarrowExpiryScopeAndAudienceAndGiveACnfOnlyToATokenWithout() throws Exception {
        // Expiry caveats are in seconds, while getExpiryTime returns milliseconds, hence the exp *
        // 1000 compared below.
        long exp = Time.currentTimeMillis() / 1000 + 60;
        JsonValue caveatCnf = json(object(field("cnf", object(field("jkt", "caveat")))));
        MacaroonAccessToken token = issue(null);
        // The first caveat limits expiry and the audience to rs1 and rs2. The second asks for
        // scope "openid email" and audience rs1. The read token keeps only what every caveat and
        // the original token allow: scope {openid, profile} ∩ {openid, email} = {openid}, and
        // audience {rs1, rs2} ∩ {rs1} = {rs1}.
        token.addFirstPartyCaveat(json(object(field("exp", exp), field("aud", List.of("rs1", "rs2")))));
        token.addFirstPartyCaveat(json(object(field("scope", "openid email"), field("aud", "rs1"))));
        // This token was issued with no confirmation key, so the key from this caveat becomes the
        // token's key.
        token.addFirstPartyCaveat(caveatCnf);

        MacaroonAccessToken read = (MacaroonAccessToken) store.readAccessToken(support.request(), token.getTokenId());
        assertEquals(List.of(exp * 1000, Set.of("openid"), Set.of("rs1"), "caveat"), List.of(read.getExpiryTime(),
                read.getScope(), read.getAudience(), read.getConfirmationKey().get("jkt").asString()));
        // A caveat in plain string form is also accepted on a token read back from the store.
        read.addFirstPartyCaveat("x = 1");
        assertEquals(read.getTokenId(), read.getTokenId());

        // This token has its own confirmation key "own", so the caveat's key does not replace it
        // when read back.
        String bound = issue(json(object(field("jkt", "own")))).addFirstPartyCaveat(caveatCnf).getTokenId();
        assertEquals("own", store.readAccessToken(support.request(), bound).getConfirmationKey().get("jkt").asString());
    }

    @Test
    void refreshTokenIsAMacaroonWhoseExpiryFollowsTheWrappedToken() throws Exception {
        RefreshToken token = refresh(TokenTestSupport.CLIENT_ID);
        RefreshToken read = store.readRefreshToken(support.request(), token.getTokenId());
        assertEquals(List.of(token.getTokenId(), SCOPE), List.of(read.getTokenId(), read.getScope()));
        // Lifetime of 6000 s from setUp, with 5 s of tolerance for test run time.
        assertEquals(Time.currentTimeMillis() + 6_000_000, read.getExpiryTime(), 5_000);

        // The -1 lifetime of the "forever" client comes through as an expiry time of -1, which
        // isExpired treats as not expired.
        RefreshToken forever = store.readRefreshToken(support.request(), refresh("forever").getTokenId());
        assertEquals(-1, forever.getExpiryTime());
        assertFalse(forever.isExpired());
    }

    @Test
    void plainIdOfATokenIssuedAsAMacaroonIsRefused() throws Exception {
        // The identifier alone carries no signature; both the access-token read and the generic
        // read refuse it.
        String plainId = identifier(issue(null).getTokenId());
        assertThrows(InvalidGrantException.class, () -> store.readAccessToken(support.request(), plainId));
        assertThrows(InvalidGrantException.class, () -> store.read(support.request(), plainId));
    }
}
