/*
 * Tests ID tokens built by OpenIdConnectTokenStore: signing with the realm's RSA key or with a
 * client's secret under HS256, encryption to a client's RSA public key, claims added by a realm
 * script, and the ops token stored per session. Setup creates the realm "/oidc-tokens" with the
 * claims parameter enabled and a claims-extension setting that names the script id "oidc-claims".
 * It then registers a JavaScript script under that id in the same realm. idToken puts the resource
 * owner on the request context before creating a token, and verified checks a token's signature
 * against the realm's active RSA signing key and returns the parsed JWT.
 */
package org.braledex.openam.oauth2.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.ResourceOwner;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.openam.scripting.SupportedScriptingLanguage;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.scripting.service.ScriptingServiceFactory;
import org.braledex.openam.secrets.Secrets;
import org.braledex.openidconnect.OpenIdConnectToken;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.SigningKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OpenIdConnectTokenStoreTest {

    /**
     * Prefix of the per-client agent attributes, such as the ID-token signing algorithm and the
     * encryption settings.
     */
    private static final String PREFIX = "com.braledex.openam.oauth2provider.";
    private static TokenTestSupport support;
    private static OpenIdConnectTokenStore store;

    @BeforeAll
    static void setUp() throws Exception {
        support = new TokenTestSupport("/oidc-tokens", Map.of(
                "braledex-oauth2-provider-claims-parameter-supported", Set.of("true"),
                "braledex-oauth2-provider-oidc-claims-extension-script", Set.of("oidc-claims")));
        // The script returns name from the identity's cn attribute ("Demo User" in the fixture),
        // iss as 'other' and scope as the number of scopes; the claims test expects iss to stay
        // the provider's issuer despite this.
        support.injector.getInstance(ScriptingServiceFactory.class).create("/oidc-tokens").create(
                ScriptConfiguration.builder().setId("oidc-claims").setName("claims")
                        .setLanguage(SupportedScriptingLanguage.JAVASCRIPT).setScript("({name: identity"
                                + ".getAttribute('cn').iterator().next(), iss: 'other', scope: scopes.size()})")
                        .build());
        store = support.injector.getInstance(OpenIdConnectTokenStore.class);
    }

    private OpenIdConnectToken idToken(String clientId, OAuth2Request request) throws Exception {
        // Puts the resource owner on the request context before the token is created.
        request.setContextFor(OAuth2Request.ContextKey.RESOURCE_OWNER, support.userId);
        // An auth time of 1,000,000 ms is what appears as auth_time 1000 (seconds) in the first
        // test; the client id is passed twice, and the nonce is "n1".
        return store.createOpenIDToken(new ResourceOwner(support.userId, null, 1000_000L, 1), clientId, clientId, "n1",
                request);
    }

    private SignedJwt verified(String jwt) throws Exception {
        // Fetches the realm's active secret for the OIDC RSA signing purpose; its public key
        // verifies every RSA-signed token in these tests.
        SigningKey key = support.injector.getInstance(Secrets.class).getRealmSecrets(support.realm)
                .getActiveSecret(Purpose.purpose("am.services.oauth2.oidc.signing.RSA", SigningKey.class))
                .getOrThrowIfInterrupted();
        SignedJwt signed = new JwtReconstruction().reconstructJwt(jwt, SignedJwt.class);
        // Wrapped in assertTrue, so a bad signature fails the test instead of being ignored.
        assertTrue(signed.verify(new SigningManager().newVerificationHandler(key.getPublicKey().get())));
        return signed;
    }

    @Test
    void idTokenIsSignedForTheClientWithTheRequestsClaims() throws Exception {
        OAuth2Request request = support.request("state", "s1");
        TokenStore tokens = support.injector.getInstance(TokenStore.class);
        // The access token is stored on the request as the ID token is built, which is how the
        // at_hash checked below can be present.
        AccessToken accessToken = tokens.createAccessToken(tokens.createGrant(TokenTestSupport.CLIENT_ID,
                support.userId, Set.of("openid"), request, TokenStore.CacheStrategy.REQUEST), "authorization_code",
                "Bearer", null, null, request, 1000L, Set.of("openid"), 1);
        request.setToken(AccessToken.class, accessToken);

        JsonValue claims = verified(idToken(TokenTestSupport.CLIENT_ID, request).getTokenId())
                .getClaimsSet().toJsonValue();
        // at_hash is the SHA-256 of the access token id, cut to its first 16 bytes (half of 32)
        // and encoded as base64url without padding.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(accessToken.getTokenId().getBytes(StandardCharsets.UTF_8));
        // The issuer is built from the server protocol, host and port set by the fixture, then
        // "/oauth2" and the realm path; exp minus iat gives a 3600-second lifetime.
        assertEquals(List.of("https://am.example.com:443/oauth2/oidc-tokens", support.userId,
                TokenTestSupport.CLIENT_ID, "n1", 1000L, 3600L, request.getOps(),
                Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, 16))),
                List.of(claims.get("iss").asString(), claims.get("sub").asString(), claims.get("azp").asString(),
                        claims.get("nonce").asString(), claims.get("auth_time").asLong(),
                        claims.get("exp").asLong() - claims.get("iat").asLong(),
                        claims.get("org.braledex.openidconnect.ops").asString(), claims.get("at_hash").asString()));
        // s_hash is present because the request carries state "s1"; name stays null here, unlike
        // the next test, whose request asks for response type id_token.
        assertTrue(claims.isDefined("s_hash") && claims.get("name").isNull());

        // A client that sets HS256 gets a token signed with an HMAC key made from the UTF-8 bytes
        // of its own secret.
        AMIdentity.create(support.realm, "hs-client", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("hs-secret"), PREFIX + "idTokenSignedResponseAlg", Set.of("HS256")));
        SignedJwt hmac = new JwtReconstruction().reconstructJwt(idToken("hs-client", support.request())
                .getTokenId(), SignedJwt.class);
        assertTrue(hmac.verify(new SigningManager().newVerificationHandler(
                new SecretKeySpec("hs-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"))));
    }

    @Test
    void claimsOfTheRealmsScriptAreAddedWhereAsked() throws Exception {
        // With response type id_token and scope "openid profile", the script's claims are added:
        // name "Demo User" and scope 2 for the two scopes, while iss stays the issuer.
        OpenIdConnectToken all = idToken(TokenTestSupport.CLIENT_ID, support.request("response_type", "id_token",
                "scope", "openid profile"));
        assertEquals(List.of("Demo User", 2, "https://am.example.com:443/oauth2/oidc-tokens"),
                List.of(all.get("name").asString(), all.get("scope").asInteger(), all.get("iss").asString()));

        // A claims parameter that asks only for name in the id_token keeps the script's name and
        // leaves out its scope claim.
        OpenIdConnectToken requested = idToken(TokenTestSupport.CLIENT_ID, support.request("scope", "openid",
                "claims", "{\"id_token\":{\"name\":null}}"));
        assertTrue(requested.get("name").isNotNull() && requested.get("scope").isNull());

        // For a client_credentials grant type, no script name claim is set.
        assertNull(idToken(TokenTestSupport.CLIENT_ID, support.request("response_type", "id_token",
                "grant_type", "client_credentials")).get("name").getObject());
    }

    @Test
    void idTokenIsEncryptedForAClientThatAsks() throws Exception {
        // Generates a fresh 2048-bit RSA pair; the client stores the public key as base64 of its
        // encoded (X.509) form.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        AMIdentity.create(support.realm, "enc-client", IdType.AGENT, Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("secret"), PREFIX + "idTokenEncryptionEnabled", Set.of("true"),
                PREFIX + "idTokenEncryptionPublicKey",
                Set.of(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()))));

        // The token id parses as signed-then-encrypted; after decrypting with the private key, the
        // inner JWT verifies with the realm's RSA key, so signing comes before encryption.
        SignedThenEncryptedJwt jwe = new JwtReconstruction().reconstructJwt(
                idToken("enc-client", support.request()).getTokenId(), SignedThenEncryptedJwt.class);
        jwe.decrypt(keys.getPrivate());
        assertEquals(support.userId, verified(jwe.getSignedJwt().build()).getClaimsSet().get("sub").asString());
    }

    @Test
    void opsTokenIsStoredOncePerSessionAndRead() throws Exception {
        OAuth2Request request = support.request();
        String sessionId = support.session.getID().toString();
        // Asking twice for the same client and session gives the same ops id, so it is stored once
        // per session.
        String ops = store.getOps(TokenTestSupport.CLIENT_ID, sessionId, request);
        assertEquals(ops, store.getOps(TokenTestSupport.CLIENT_ID, sessionId, request));
        // readOps returns JSON whose "ops" array holds the session id first.
        assertEquals(sessionId, store.readOps(ops).get("ops").get(0).asString());
        // With no session id there is no ops token, and null comes back.
        assertNull(store.getOps(TokenTestSupport.CLIENT_ID, null, support.request()));
    }

    @Test
    void unknownClientOrEmptySubjectIsRefused() {
        // An unknown client id is refused with InvalidClientException.
        assertThrows(InvalidClientException.class, () -> idToken("unknown", support.request()));
        // An empty subject string is refused with the same message as a null one.
        InvalidClientException e = assertThrows(InvalidClientException.class, () -> store.createOpenIDToken(
                new ResourceOwner("", null, 0L, 1), TokenTestSupport.CLIENT_ID, null, null, support.request()));
        assertEquals("Subject Identifier must not be null.", e.getMessage());
    }
}
