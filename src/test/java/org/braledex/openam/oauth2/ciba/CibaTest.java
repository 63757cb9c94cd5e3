/*
 * Drives the back-channel authentication service end to end through one Guice injector built for
 * the whole class. setUp creates a realm whose request ids live 300 seconds and must be polled at
 * most every 5 seconds, and registers the trees the tests start. initiate and poll wrap the
 * service, and poll moves the shared Time clock to a chosen number of seconds after now, so the
 * polling-interval checks can be driven without waiting. resetClock returns the system clock after
 * all tests. The tests cover stored state, the slow-down, pending and approved sequence, refusal,
 * and lookup failures.
 */
package org.braledex.openam.oauth2.ciba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;
import com.sun.identity.sm.ServiceConfigManager;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.exceptions.AccessDeniedException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.core.rest.authn.RestAuthenticationHandler;
import org.braledex.openam.http.ServletMessages;
import org.braledex.openam.oauth2.OAuth2GuiceModule;
import org.braledex.openam.oauth2.ciba.exceptions.AuthorizationPendingException;
import org.braledex.openam.oauth2.ciba.exceptions.SlowDownException;
import org.braledex.openam.utils.JsonValueBuilder;
import org.braledex.openam.utils.Time;
import org.braledex.platform.PlatformModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CibaTest {

    /**
     * Tests compare the string form of this state with the bytes kept in the token store and with
     * the state a completed poll returns.
     */
    private static final JsonValue STATE = JsonValue.json(JsonValue.object(JsonValue.field("scope", "openid")));
    private static Injector injector;
    private static BackChannelAuthnService service;
    private static Realm realm;

    @BeforeAll
    static void setUp() throws Exception {
        injector = Guice.createInjector(new OAuth2GuiceModule(), new PlatformModule());
        service = injector.getInstance(BackChannelAuthnService.class);
        realm = Realms.create("/cibatest");
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of(
                "braledex-oauth2-provider-ciba-auth-req-id-lifetime", Set.of("300"),
                "braledex-oauth2-provider-ciba-auth-req-id-polling-interval", Set.of("5")));
        // cibaTestChoice offers only a ChoiceCallback, so initiating it is expected to fail with
        // "Expected callbacks not present".
        RestAuthenticationHandler.addTree("cibaTestTree", "NameCallback", "PollingWaitCallback");
        RestAuthenticationHandler.addTree("cibaTestChoice", "ChoiceCallback");
    }

    @AfterAll
    static void resetClock() {
        Time.setClock(Clock.systemUTC());
    }

    private static BackChannelSession initiate(String tree, String user) throws Exception {
        // Reset first so the session starts at real time and not at an offset left by an earlier
        // poll; poll offsets are then counted from about this moment.
        Time.setClock(Clock.systemUTC());
        return service.initiate(tree, user, realm.asPath(), STATE, request(), ServletMessages.response());
    }

    private static BackChannelResponse poll(String authReqId, long afterSeconds) throws Exception {
        // The offset is taken from the current system time each call, not added to the last poll,
        // so poll(id, 6) means about 6 seconds after initiation.
        Time.setClock(Clock.offset(Clock.systemUTC(), Duration.ofSeconds(afterSeconds)));
        return service.statusCheck(authReqId, request(), ServletMessages.response(), realm.asPath());
    }

    private static HttpServletRequest request() {
        return ServletMessages.request(Map.of(), Map.of());
    }

    @Test
    void initiateStoresStateForTheSession() throws Exception {
        BackChannelSession session = initiate("cibaTestTree", "alice");

        assertEquals(Duration.ofSeconds(300), session.getExpirationTime());
        assertEquals(Duration.ofSeconds(5), session.getPollingInterval());
        // The token store entry is keyed by the auth request id, and its blob is expected to hold
        // the JSON state passed to initiate.
        byte[] blob = injector.getInstance(CTSPersistentStore.class).read(session.getAuthReqId()).getBlob();
        assertEquals(STATE.toString(), JsonValueBuilder.toJsonValue(blob).toString());
    }

    @Test
    void pollSlowsDownThenPendsThenAnswersApprovedUser() throws Exception {
        AMIdentity bob = AMIdentity.create(realm, "bob", IdType.USER, Map.of());
        String authReqId = initiate("cibaTestTree", "bob").getAuthReqId();

        // With the 5-second interval the test expects: at 1 s, too early, SlowDown; at 5 s,
        // interval reached but not yet approved, pending; at 6 s, only 1 s after the last poll,
        // SlowDown again.
        assertThrows(SlowDownException.class, () -> poll(authReqId, 1));
        assertThrows(AuthorizationPendingException.class, () -> poll(authReqId, 5));
        assertThrows(SlowDownException.class, () -> poll(authReqId, 6));
        // Approval with auth level 2, which the completed poll is expected to report along with
        // the user's universal id.
        injector.getInstance(RestAuthenticationHandler.class).approve(bob, 2);
        BackChannelResponse response = poll(authReqId, 10);

        assertEquals(bob.getUniversalId(), response.getPrincipalUid());
        assertEquals(2, response.getAuthLevel());
        assertEquals(STATE.toString(), response.getState().toString());
    }

    @Test
    void refusedAuthenticationIsAccessDenied() throws Exception {
        String authReqId = initiate("cibaTestTree", "carol").getAuthReqId();
        // Poll at exactly one interval so the refusal surfaces as AccessDenied rather than
        // SlowDown.
        injector.getInstance(RestAuthenticationHandler.class).refuse("carol");

        assertThrows(AccessDeniedException.class, () -> poll(authReqId, 5));
    }

    @Test
    void badRealmIdOrTreeFail() {
        // A realm path that does not exist is expected to fail with NotFoundException before any
        // session is stored.
        assertThrows(NotFoundException.class, () -> service.initiate("cibaTestTree", "alice", "/nosuchrealm",
                STATE, request(), ServletMessages.response()));
        // An id that was never issued is reported the same way as an expired one.
        assertEquals("Token for the given id expired",
                assertThrows(ServerException.class, () -> poll("unknown", 0)).getMessage());
        assertEquals("Expected callbacks not present",
                assertThrows(ServerException.class, () -> initiate("cibaTestChoice", "alice")).getMessage());
    }
}
