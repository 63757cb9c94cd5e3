/*
 * Checks how remote consent agents, stored as agent identities in a realm, are read, listed, and
 * used to sign consent requests and to verify consent responses. setUp builds a realm through
 * TokenTestSupport and creates four agents that share one secret and HS256 signing. There is an
 * active consent agent, an inactive one, a web agent, and one created without a status, a redirect
 * URL, or response algorithms. Tests fetch an agent's configuration from the store, then build or
 * check JWTs with HMAC keys made from that same secret, so signatures made in the test match the
 * agent's.
 */
package org.braledex.openam.oauth2.remoteconsent;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Injector;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.InvalidClientException;
import org.braledex.oauth2.core.exceptions.InvalidRequestException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.token.TokenTestSupport;
import org.braledex.openam.shared.security.crypto.Fingerprints;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemoteConsentTest {

    /**
     * Stored as each agent's userpassword and also used, as its UTF-8 bytes, as the HMAC-SHA256
     * key when the test signs or verifies.
     */
    private static final String SECRET = "rc13-shared-secret-0123456789abcdef";
    private static Injector injector;
    private static RemoteConsentAgentConfigStore store;
    private static Realm realm;
    private static OAuth2Request request;

    @BeforeAll
    static void setUp() throws Exception {
        TokenTestSupport support = new TokenTestSupport("/rc13hmac", Map.of());
        injector = support.injector;
        realm = support.realm;
        store = injector.getInstance(RemoteConsentAgentConfigStore.class);
        request = new OAuth2Request(realm, Map.of());
        agent("hmac-agent", "RemoteConsentAgent", "Active");
        agent("off-agent", "RemoteConsentAgent", "Inactive");
        agent("web-agent", "WebAgent", "Active");
        // Created without inetuserstatus or response settings, yet the request test below still
        // expects the store to return it and build a request addressed to it.
        AMIdentity.create(realm, "plain-agent", IdType.AGENT, Map.of("AgentType", Set.of("RemoteConsentAgent"),
                "userpassword", Set.of(SECRET), "remoteConsentRequestSigningAlgorithm", Set.of("HS256")));
    }

    /**
     * Builds an agent whose type and status vary per call, with a redirect URL and request and
     * response algorithms set.
     */
    private static void agent(String name, String type, String status) {
        AMIdentity.create(realm, name, IdType.AGENT, Map.of("AgentType", Set.of(type),
                "inetuserstatus", Set.of(status), "userpassword", Set.of(SECRET),
                "remoteConsentRedirectUrl", Set.of("https://rcs.example.com/consent"),
                "remoteConsentRequestSigningAlgorithm", Set.of("HS256"),
                "remoteConsentResponseSigningAlg", Set.of("HS256"),
                "remoteConsentResponseEncryptionAlgorithm", Set.of("RSA-OAEP-256"),
                "remoteConsentResponseEncryptionMethod", Set.of("A128GCM")));
    }

    @Test
    void readsAgentConfiguration() throws Exception {
        // Expected outcomes: an unknown name and an inactive agent give InvalidClientException,
        // and an agent of another type gives NotFoundException.
        assertEquals("https://rcs.example.com/consent", store.get("hmac-agent", request).getRemoteConsentRedirectUrl());
        assertThrows(InvalidClientException.class, () -> store.get("nobody", request));
        assertThrows(InvalidClientException.class, () -> store.get("off-agent", request));
        assertThrows(NotFoundException.class, () -> store.get("web-agent", request));
    }

    @Test
    void listsRealmAgentsAsChoices() throws Exception {
        // The choice values come from AgentService subconfigs, not from identities; the expected
        // map holds an "[Empty]" entry plus only the RemoteConsentAgent subconfig, so the web
        // agent is filtered out.
        ServiceConfig agents = new ServiceConfigManager("AgentService", null)
                .createOrganizationConfig(realm.asPath(), Map.of());
        agents.addSubConfig("hmac-agent", "RemoteConsentAgent", Map.of());
        agents.addSubConfig("web-agent", "WebAgent", Map.of());
        assertEquals(Map.of("[Empty]", "[Empty]", "hmac-agent", "hmac-agent"),
                injector.getInstance(RemoteConsentAgentChoiceValues.class)
                        .getChoiceValues(Map.of("organization_name", realm.asPath())));
    }

    @Test
    void createsConsentRequestSignedWithAgentSecret() throws Exception {
        RemoteConsentAgentConfiguration agent = store.get("hmac-agent", request);
        // The built request is turned back into a SignedJwt so its signature and claims can be
        // checked; the null arguments are optional request fields this test leaves unset.
        SignedJwt jwt = new JwtBuilderFactory().reconstruct(agent.createRemoteConsentRequest(request,
                "https://am.example.com/return", "session-1", "client-1", "alice", "Client One", null, null, null,
                null, Map.of("openid", "Your identity"), "{\"userinfo\":{\"email\":null}}", false).build(),
                SignedJwt.class);
        // Verification uses a key made from the shared secret, proving the agent signed with its
        // own userpassword.
        assertTrue(jwt.verify(new SigningManager().newVerificationHandler(new SecretKeySpec(SECRET.getBytes(UTF_8),
                "HmacSHA256"))));
        JwtClaimsSet claims = jwt.getClaimsSet();
        assertEquals(List.of("hmac-agent"), claims.getAudience());
        assertEquals("alice", claims.getClaim("username", String.class));
        // The csrf claim is expected to be the fingerprint of the session id argument, not the raw
        // id.
        assertEquals(Fingerprints.generate("session-1"), claims.getClaim("csrf", String.class));
        // The claims string argument is expected to be parsed into a JSON object.
        assertTrue(claims.getClaim("claims", Map.class).containsKey("userinfo"));

        // A claims argument that is not JSON is expected to leave the claims claim out rather than
        // fail.
        assertNull(agent.createRemoteConsentRequest(request, "https://am.example.com/return", "session-1",
                "client-1", "alice", null, null, null, null, null, Map.of(), "not json", false)
                .getClaimsSet().getClaim("claims"));
        // The agent with no status or response settings still yields a request whose audience is
        // its name.
        assertEquals(List.of("plain-agent"), store.get("plain-agent", request).createRemoteConsentRequest(request,
                "https://am.example.com/return", "session-1", "client-1", "alice", null, null, null, null, null,
                Map.of(), "{}", false).getClaimsSet().getAudience());
    }

    @Test
    void verifiesConsentResponse() throws Exception {
        RemoteConsentAgentConfiguration agent = store.get("hmac-agent", request);
        // The provider's issuer is what a valid response must name as its audience.
        String issuer = injector.getInstance(OAuth2UrisFactory.class).get(request).getIssuer();
        assertEquals("hmac-agent",
                agent.verifyConsentResponseJwt(response(SECRET, "hmac-agent", issuer, 60)).getClaimsSet().getIssuer());
        // Each bad case is rejected with InvalidRequestException: no consent_response parameter,
        // the wrong signing secret, an issuer other than the agent, an audience other than the
        // issuer, and an expiry 60 seconds in the past.
        for (OAuth2Request bad : List.of(new OAuth2Request(realm, Map.of()),
                response("another-secret-0123456789abcdef", "hmac-agent", issuer, 60),
                response(SECRET, "other-agent", issuer, 60),
                response(SECRET, "hmac-agent", "https://other.example.com", 60),
                response(SECRET, "hmac-agent", issuer, -60))) {
            assertThrows(InvalidRequestException.class, () -> agent.verifyConsentResponseJwt(bad));
        }
    }

    /**
     * The issuer is the agent name and the audience the provider issuer. Expiry is now plus
     * expiresInSeconds times 1000 milliseconds, so -60 gives a time one minute ago.
     */
    private static OAuth2Request response(String secret, String issuer, String audience, long expiresInSeconds) {
        JwtClaimsSet claims = new JwtBuilderFactory().claims().iss(issuer).aud(List.of(audience))
                .exp(new Date(System.currentTimeMillis() + expiresInSeconds * 1000)).claim("decision", true).build();
        String jwt = new JwtBuilderFactory()
                .jws(new SigningManager().newSigningHandler(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256")))
                .headers().alg(JwsAlgorithm.HS256).done().claims(claims).build();
        // The signed JWT goes in the consent_response parameter, which verifyConsentResponseJwt
        // reads.
        return new OAuth2Request(realm, Map.of("consent_response", jwt));
    }
}
