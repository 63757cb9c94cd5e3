/*
 * Tests device-code storage: issuing a user code together with a signed device code, reading the
 * stored entry by user code or by client id plus device code, recording the approving user,
 * deleting the entry, and refusing device codes that are forged, belong to another client or
 * realm, or are past their lifetime. The realm "/devices" is set up once with a 120-second
 * device-code lifetime, and each test issues its own codes. The last test moves the shared Time
 * clock forward and restores it in a finally block, so later tests see real time again.
 */
package org.braledex.openam.oauth2.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.identity.sm.ServiceConfigManager;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.oauth2.core.DeviceCode;
import org.braledex.oauth2.core.DeviceUserVerificationCodePair;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.ExpiredTokenException;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.utils.Time;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeviceCodeStoreTest {

    private static final Set<String> SCOPE = Set.of("openid", "profile");
    private static TokenTestSupport support;
    private static DeviceCodeStore store;

    @BeforeAll
    static void setUp() throws Exception {
        // A lifetime of 120 seconds, which the first test checks as expiry minus now falling in
        // the range 115,000 to 120,000 ms.
        support = new TokenTestSupport("/devices", Map.of("deviceCodeLifetime", Set.of("120")));
        store = support.injector.getInstance(DeviceCodeStore.class);
    }

    private DeviceUserVerificationCodePair issue() throws Exception {
        // Gives only the scope, the client id, nonce "n1", response type "token" and the request;
        // every other argument is null.
        return store.createAndSaveDeviceCode(SCOPE, TokenTestSupport.CLIENT_ID, "n1", "token", null, null, null,
                null, null, null, null, support.request(), null, null);
    }

    @Test
    void issuedCodeIsStoredUnderANewUserCodeForTheRealmsLifetime() throws Exception {
        DeviceUserVerificationCodePair pair = issue();
        // The user code is eight characters drawn from consonants and the digits 2 to 9, and a
        // second issue gives a different code.
        assertTrue(pair.userCode.matches("[BCDFGHJKLMNPQRSTVWXZ2-9]{8}"));
        assertNotEquals(pair.userCode, issue().userCode);

        DeviceCode read = store.readDeviceCode(pair.userCode, support.request());
        assertEquals(List.of(SCOPE, TokenTestSupport.CLIENT_ID, "n1", support.realm.asPath()),
                List.of(read.getScope(), read.getClientId(), read.getNonce(), read.getRealm()));
        // The expiry is the issue time plus 120,000 ms; the lower bound of 115,000 allows up to 5
        // seconds to pass between issuing the code and this line.
        long lifetime = read.getExpiryTime() - Time.currentTimeMillis();
        assertTrue(lifetime > 115_000 && lifetime <= 120_000);
        // "BCDFGHJK" fits the user-code format but was never issued, so it is refused as an
        // invalid grant.
        assertThrows(InvalidGrantException.class, () -> store.readDeviceCode("BCDFGHJK", support.request()));
    }

    @Test
    void approvedCodeIsReadByDeviceCodeUntilDeleted() throws Exception {
        DeviceUserVerificationCodePair pair = issue();
        DeviceCode code = store.readDeviceCode(pair.userCode, support.request());
        // Setting userName stands for the user approving the code; once the code is updated, a
        // read by device code returns that user as the resource owner.
        code.setField("userName", support.userId);
        store.updateDeviceCode(code, support.request());

        // The three-argument read looks the code up by client id and device code rather than by
        // user code.
        DeviceCode read = store.readDeviceCode(TokenTestSupport.CLIENT_ID, pair.deviceCode, support.request());
        assertEquals(List.of(pair.userCode, support.userId), List.of(read.getUserCode(), read.getResourceOwnerId()));

        store.deleteDeviceCode(read, support.request());
        // After deletion, even the lookup by user code fails.
        assertThrows(InvalidGrantException.class, () -> store.readDeviceCode(pair.userCode, support.request()));
    }

    @Test
    void deviceCodeOfAnotherClientRealmOrSignatureOrPastItsLifetimeIsRefused() throws Exception {
        // The device code is a JWT, which is why the tests below split it at its last dot.
        String jwt = issue().deviceCode;
        assertThrows(InvalidGrantException.class, () -> store.readDeviceCode("other", jwt, support.request()));
        String other = issue().deviceCode;
        // Joins the first code's header and payload with the second code's signature, so a code
        // that is well formed but signed over other content must still be refused.
        String forged = jwt.substring(0, jwt.lastIndexOf('.')) + other.substring(other.lastIndexOf('.'));
        assertThrows(InvalidGrantException.class,
                () -> store.readDeviceCode(TokenTestSupport.CLIENT_ID, forged, support.request()));
        assertThrows(InvalidGrantException.class,
                () -> store.readDeviceCode(TokenTestSupport.CLIENT_ID, "garbage", support.request()));
        Realm realm = Realms.create("/devices-other");
        // The other realm also gets provider settings, so the request there differs from the
        // issuing realm only by the realm itself.
        new ServiceConfigManager("OAuth2Provider", null).createOrganizationConfig(realm.asPath(), Map.of());
        OAuth2Request otherRequest = new OAuth2Request(realm, Map.of("realm", realm.asPath()));
        assertThrows(InvalidGrantException.class,
                () -> store.readDeviceCode(TokenTestSupport.CLIENT_ID, jwt, otherRequest));

        // Moves the global clock 121 seconds ahead, one second past the 120-second lifetime; this
        // case throws ExpiredTokenException instead of InvalidGrantException.
        Time.setClock(Clock.offset(Clock.systemUTC(), Duration.ofSeconds(121)));
        try {
            assertThrows(ExpiredTokenException.class,
                    () -> store.readDeviceCode(TokenTestSupport.CLIENT_ID, jwt, support.request()));
        } finally {
            // Resets the process-wide clock even when the assertion fails, so no other test runs
            // on shifted time.
            Time.setClock(Clock.systemUTC());
        }
    }
}
