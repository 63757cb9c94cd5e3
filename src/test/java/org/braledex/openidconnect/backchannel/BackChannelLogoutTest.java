/*
 * Tests back-channel logout end to end. Each test creates OAuth2 agent identities, signs a user in
 * through the in-memory session service and subscribes clients to that session. It then ends the
 * session and inspects what the loopback endpoints received. setUp registers
 * BackChannelSessionEndListener once, so every endSession call reaches the code that posts logout
 * tokens. Client ids differ from test to test because identities live in the one static support
 * instance shared by all tests.
 */
package org.braledex.openidconnect.backchannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplanet.dpro.session.service.SessionService;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openam.audit.AuditEventPublisher;
import org.braledex.openam.oauth2.token.TokenTestSupport;
import org.braledex.openam.session.Session;
import org.braledex.openam.session.SessionEventType;
import org.braledex.openidconnect.OidcSidHandler;
import org.braledex.openidconnect.OpenIdConnectClientRegistrationStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BackChannelLogoutTest {

    /**
     * Issuer passed to registerClientLogout; it comes back both in the stored session details and
     * as the logout token's iss claim.
     */
    private static final String ISS = "https://am.example.com:443/oauth2/bcl";
    /**
     * Prepended to each client setting name, so "backchannel_logout_uri" is stored under the
     * prefixed attribute key.
     */
    private static final String PREFIX = "com.braledex.openam.oauth2provider.";
    private static TokenTestSupport support;
    private static SessionService sessions;
    private static BackChannelClientSubscriber subscriber;
    private static OpenIdConnectClientRegistrationStore clients;
    private static AMIdentity user;

    @BeforeAll
    static void setUp() throws Exception {
        support = new TokenTestSupport("/bcl", Map.of());
        sessions = support.injector.getInstance(SessionService.class);
        // Without this listener, ending a session posts nothing and every token() call fails after
        // its five-second wait.
        sessions.addListener(support.injector.getInstance(BackChannelSessionEndListener.class));
        subscriber = support.injector.getInstance(BackChannelClientSubscriber.class);
        clients = support.injector.getInstance(OpenIdConnectClientRegistrationStore.class);
        user = AMIdentity.create(support.realm, "alice", IdType.USER, Map.of());
    }

    /** A loopback logout endpoint answering the status; the bodies it receives go to the queue. */
    private static String endpoint(int status, BlockingQueue<String> bodies) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL reads the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bcl", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bcl";
    }

    /**
     * settings are alternating name/value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException at settings[i + 1].
     */
    private static void client(String id, String logoutUri, String... settings) throws Exception {
        Map<String, Set<String>> attributes = new HashMap<>(Map.of("AgentType", Set.of("OAuth2Client"),
                "userpassword", Set.of("secret-" + id)));
        // With a null URI the attribute is left off, giving a client that has no logout endpoint.
        if (logoutUri != null) {
            attributes.put(PREFIX + "backchannel_logout_uri", Set.of(logoutUri));
        }
        for (int i = 0; i < settings.length; i += 2) {
            attributes.put(PREFIX + settings[i], Set.of(settings[i + 1]));
        }
        AMIdentity.create(support.realm, id, IdType.AGENT, attributes);
    }

    private static Session signIn(String... clientIds) throws Exception {
        Session session = sessions.createSession(user);
        for (String id : clientIds) {
            // Every id is offered to the subscriber against this session's id. The subscriber
            // decides which clients get recorded.
            subscriber.registerClientLogout(clients.get(id, support.realm), session.getID().toString(), ISS);
        }
        return session;
    }

    private static JwtClaimsSet token(BlockingQueue<String> bodies, String clientId) throws Exception {
        // poll returns null after five seconds with no post, and the startsWith call below then
        // throws, failing the test.
        String body = bodies.poll(5, TimeUnit.SECONDS);
        assertTrue(body.startsWith("logout_token="));
        // 13 is the length of "logout_token=", so the substring is the raw compact JWT; it is not
        // URL-decoded first.
        SignedJwt jwt = new JwtReconstruction().reconstructJwt(body.substring(13), SignedJwt.class);
        // The signature is checked against the receiving client's own signing configuration.
        assertTrue(clients.get(clientId, support.realm).verifyIdTokenSignature(jwt));
        return jwt.getClaimsSet();
    }

    @Test
    void recordsClientsWithLogoutUrisInTheSession() throws Exception {
        client("sub-a", "http://127.0.0.1:1/bcl");
        client("sub-b", "http://127.0.0.1:2/bcl");
        client("sub-none", null);
        // sub-a appears twice and sub-none has no URI, yet two entries are expected, so duplicates
        // and clients without a URI are not stored.
        Session session = signIn("sub-a", "sub-b", "sub-none", "sub-a");
        // A registration with a blank session id must leave the session's property unchanged.
        subscriber.registerClientLogout(clients.get("sub-b", support.realm), " ", ISS);

        // The stored property is comma-separated, one entry per subscribed client.
        assertEquals(2, session.getProperty(BackChannelClientSubscriber.BACK_CHANNEL_LOGOUT_PROPERTY_KEY)
                .split(",").length);
        assertEquals(List.of("sub-a " + ISS, "sub-b " + ISS), subscriber.retrieveBackChannelDetailsFromSession(session)
                .stream().map(pair -> pair.getFirst() + " " + pair.getSecond()).collect(Collectors.toList()));
    }

    @Test
    void logoutPostsASignedLogoutTokenToEachClient() throws Exception {
        BlockingQueue<String> sidBodies = new LinkedBlockingQueue<>();
        BlockingQueue<String> rsaBodies = new LinkedBlockingQueue<>();
        // Only out-sid requires the session id and uses HS256; out-rsa keeps the default settings.
        client("out-sid", endpoint(200, sidBodies), "backchannel_logout_session_required", "true",
                "idTokenSignedResponseAlg", "HS256");
        client("out-rsa", endpoint(200, rsaBodies));
        Session session = signIn("out-sid", "out-rsa");
        session.setProperty("OidcSid", "session-sid");

        sessions.endSession(session, SessionEventType.LOGOUT);

        JwtClaimsSet sid = token(sidBodies, "out-sid");
        assertEquals(ISS, sid.getIssuer());
        assertEquals(List.of("out-sid"), sid.getAudience());
        assertEquals("user!alice", sid.getClaim("sub"));
        // The sid claim is derived from the realm, the client id and the session's OidcSid
        // property, not copied from the raw value.
        assertEquals(new OidcSidHandler().getOidcSid(support.realm, "out-sid", "session-sid"), sid.getClaim("sid"));
        assertTrue(sid.get("events").isDefined("http://schemas.openid.net/event/backchannel-logout"));
        assertEquals("CLIENT_LOGOUT", sid.getClaim("cause"));
        assertTrue(sid.get("iat").isNumber() && sid.getJwtId() != null);
        assertNull(sid.getClaim("nonce"));
        JwtClaimsSet rsa = token(rsaBodies, "out-rsa");
        assertNull(rsa.getClaim("sid"));
        // Each token carries its own jti, even when both come from one logout.
        assertFalse(rsa.getJwtId().equals(sid.getJwtId()));
        AuditEventPublisher audit = support.injector.getInstance(AuditEventPublisher.class);
        Set<String> ids = Set.of(clients.get("out-sid", support.realm).getIdentity().getUniversalId(),
                clients.get("out-rsa", support.realm).getIdentity().getUniversalId());
        Predicate<JsonValue> ours = event -> ids.contains(event.get("userId").asString());
        // Polls up to 50 times at 100 ms, about five seconds, until two activity events carry
        // these clients' universal ids.
        for (int i = 0; i < 50 && audit.getEvents("activity").stream().filter(ours).count() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, audit.getEvents("activity").stream().filter(ours).count());
    }

    @Test
    void onlySessionEndingEventsNotify() throws Exception {
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        client("cause", endpoint(200, bodies));
        // Each ending cause maps to its expected cause claim; LOGOUT mapping to CLIENT_LOGOUT is
        // checked in the previous test.
        Map<SessionEventType, String> causes = Map.of(SessionEventType.DESTROY, "SESSION_TERMINATION",
                SessionEventType.MAX_TIMEOUT, "SESSION_MAX_TIMEOUT",
                SessionEventType.IDLE_TIMEOUT, "SESSION_IDLE_TIMEOUT");
        for (Map.Entry<SessionEventType, String> cause : causes.entrySet()) {
            Session session = signIn("cause");
            // A 300 ms wait with nothing posted shows that signing in sends no token; only ending
            // the session does.
            assertNull(bodies.poll(300, TimeUnit.MILLISECONDS));
            sessions.endSession(session, cause.getKey());
            assertEquals(cause.getValue(), token(bodies, "cause").getClaim("cause"));
        }
    }

    @Test
    void failingClientsAreLoggedAndADeletedClientIsSkipped() throws Exception {
        BlockingQueue<String> errorBodies = new LinkedBlockingQueue<>();
        BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        client("err-500", endpoint(500, errorBodies));
        // Port 9 is expected to refuse the connection, so this client's post fails outright rather
        // than getting an error status.
        client("err-closed", "http://127.0.0.1:9/bcl");
        client("err-ok", endpoint(200, bodies));
        client("err-gone", "http://127.0.0.1:9/bcl");
        sessions.endSession(signIn("err-500", "err-closed", "err-ok"), SessionEventType.LOGOUT);
        // err-500 still receives a token, and err-ok's delivery shows that the other two failures
        // did not block it.
        token(errorBodies, "err-500");
        token(bodies, "err-ok");

        Session session = signIn("err-gone", "err-ok");
        // The subscribed client is deleted before logout; err-ok must still get its token while
        // err-gone is skipped.
        new AMIdentity(null, "err-gone", IdType.AGENT, user.getRealm(), null).delete();
        sessions.endSession(session, SessionEventType.LOGOUT);
        token(bodies, "err-ok");
    }
}
