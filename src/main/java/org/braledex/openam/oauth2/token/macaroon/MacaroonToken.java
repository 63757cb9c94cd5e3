/*
 * Wraps an introspectable OAuth2 token in a macaroon, passing identity fields through to the
 * wrapped token while narrowing scope and expiry by the macaroon's first-party caveats. The add
 * methods store caveats as deferred functions. Each time the macaroon is needed, these are
 * replayed over a fresh macaroon from the supplier, so the token id reflects every caveat added so
 * far. Caveats are read from the unsatisfied-caveat set when one was given, otherwise from the
 * built macaroon. Each is parsed as JSON or as a bare "time < instant" expiry, and any other
 * caveat is dropped. The serialized macaroon becomes the token id in the map, info and JSON views.
 */
package org.braledex.openam.oauth2.token.macaroon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.openam.utils.CollectionUtils.asSet;
import static org.braledex.openam.utils.Time.currentTimeMillis;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKey;

import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;
import org.braledex.macaroons.Macaroon;
import org.braledex.macaroons.SerializationFormat;
import org.braledex.oauth2.core.IntrospectableToken;
import org.braledex.oauth2.core.ResourceOwner;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.JsonValueBuilder;

/**
 * A macaroon token is a token that includes caveats to reduce its scope.
 */
public class MacaroonToken<T extends IntrospectableToken> implements IntrospectableToken {

    /**
     * Key under which caveats carrying any key outside the handled set are published, both in the
     * JSON view and in the custom fields.
     */
    private static final String UNHANDLED_CAVEAT_FIELD = "caveats";
    /**
     * Sentinel matching the -1 that a never-expiring wrapped token reports.
     */
    private static final long NEVER = -1;

    /**
     * Called on every getMacaroon, with the deferred caveats applied to its result afterwards.
     */
    private final Supplier<Macaroon> macaroon;
    private final SerializationFormat format;
    /**
     * When non-null, caveats are read from this set instead of the built macaroon, so deferred
     * caveats then leave scope and expiry unchanged.
     */
    private final Set<Macaroon.Caveat> unsatisfiedCaveats;
    final T wrappedToken;

    /**
     * Grows with each add call and is never cleared, so every added caveat stays in all later
     * serializations.
     */
    private final List<Function<Macaroon, Macaroon>> deferredCaveats = new ArrayList<>();
    /**
     * A caveat whose keys all fall in this set counts as understood by this class; one with any
     * other key is unhandled.
     */
    private static final Set<String> HANDLED_CAVEATS = asSet("exp", "scope", "cnf", "aud");

    MacaroonToken(Supplier<Macaroon> macaroon, Set<Macaroon.Caveat> unsatisfiedCaveats, T wrappedToken,
            SerializationFormat format) {
        this.macaroon = macaroon;
        this.unsatisfiedCaveats = unsatisfiedCaveats;
        this.wrappedToken = wrappedToken;
        this.format = format;
    }

    @Override
    public long getExpiryTime() {
        // Exp caveats hold seconds and are turned into milliseconds, so 120 becomes 120000.
        // Negative values are ignored. The result is never later than the wrapped token's own
        // expiry; a wrapped token that never expires (-1) takes the earliest caveat, if any.
        return getFirstPartyCaveats().filter(caveat -> caveat.get("exp").isNumber())
                .mapToLong(caveat -> MILLISECONDS.convert(caveat.get("exp").asNumber().longValue(), SECONDS))
                .filter(expiry -> expiry >= 0)
                .reduce(wrappedToken.getExpiryTime(), (a, b) -> a == NEVER ? b : Math.min(a, b));
    }

    @Override
    public boolean isExpired() {
        // The NEVER check keeps a token with no expiry from counting as expired.
        return getExpiryTime() != NEVER && currentTimeMillis() > getExpiryTime();
    }

    private long getSecondsUntilExpiry() {
        // Integer division truncates toward zero, so 1999 ms left gives 1 second. The result is
        // negative once expired, and -1 for a token that never expires.
        return getExpiryTime() == NEVER ? NEVER : MILLISECONDS.toSeconds(getExpiryTime() - currentTimeMillis());
    }

    @Override
    public String getRealm() {
        return wrappedToken.getRealm();
    }

    @Override
    public String getClientId() {
        return wrappedToken.getClientId();
    }

    @Override
    public String getResourceOwnerId() {
        return wrappedToken.getResourceOwnerId();
    }

    @Override
    public Set<String> getScope() {
        Set<String> tokenScope = wrappedToken.getScope();

        // Caveats intersect with the wrapped scope one after another, each split on single spaces.
        // Wrapped {read, write, admin} with caveat "read write" gives {read, write}; a further
        // caveat "write" leaves {write}.
        return getFirstPartyCaveats().filter(caveat -> caveat.get("scope").isNotNull())
                .map(caveat -> asSet(caveat.get("scope").asString().split(" ")))
                .reduce(tokenScope, CollectionUtils::intersection);
    }

    @Override
    public long getAuthTimeSeconds() {
        return wrappedToken.getAuthTimeSeconds();
    }

    @Override
    public Integer getAuthLevel() {
        return wrappedToken.getAuthLevel();
    }

    @Override
    public String getGrantType() {
        return wrappedToken.getGrantType();
    }

    @Override
    public String getTokenId() {
        // Rebuilds the macaroon and reapplies all deferred caveats on every call.
        return getMacaroon().serialize(format);
    }

    @Override
    public String getTokenName() {
        return wrappedToken.getTokenName();
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = wrappedToken.toMap();
        // Seconds left under the caveat-limited expiry replace whatever the wrapped token
        // reported.
        map.put("expireTime", getSecondsUntilExpiry());
        // The serialized macaroon is substituted only where the wrapped map already carries an
        // access token.
        if (map.containsKey("access_token")) {
            map.put("access_token", getTokenId());
        }
        return map;
    }

    @Override
    public Map<String, Object> getTokenInfo() {
        Map<String, Object> info = wrappedToken.getTokenInfo();
        info.put("id", getTokenId());
        info.put("scope", getScope());
        info.put("expireTime", getSecondsUntilExpiry());
        return info;
    }

    @Override
    public JsonValue toJsonValue() {
        JsonValue json = wrappedToken.toJsonValue();
        json.put("id", getTokenId());
        json.put("scope", getScope());
        // Unlike toMap and getTokenInfo, this holds the absolute expiry in milliseconds rather
        // than seconds remaining.
        json.put("expireTime", getExpiryTime());
        json.put(UNHANDLED_CAVEAT_FIELD, getUnhandledCaveats());
        return json;
    }

    private List<JsonValue> getUnhandledCaveats() {
        // {"scope":"read"} counts as handled, while {"exp":60,"foo":1} is unhandled because foo is
        // outside the set. An empty JSON object counts as handled.
        return getFirstPartyCaveats()
                .filter(json -> !HANDLED_CAVEATS.containsAll(json.keys()))
                .collect(Collectors.toList());
    }

    @Override
    public String getAuditTrackingId() {
        return wrappedToken.getAuditTrackingId();
    }

    @Override
    public ResourceOwner getResourceOwner() {
        return wrappedToken.getResourceOwner();
    }

    @Override
    public Map<String, Object> getCustomFields() {
        Map<String, Object> customFields = wrappedToken.getCustomFields();
        List<JsonValue> caveats = getUnhandledCaveats();
        if (!caveats.isEmpty()) {
            customFields.put(UNHANDLED_CAVEAT_FIELD, caveats);
        }
        return customFields;
    }

    Stream<JsonValue> getFirstPartyCaveats() {
        if (unsatisfiedCaveats != null) {
            return unsatisfiedCaveats.stream()
                    .flatMap(caveat -> parseJsonCaveat(caveat.getIdentifier()));
        }
        return getMacaroon().getFirstPartyCaveats().flatMap(caveat -> parseJsonCaveat(caveat.getIdentifier()));
    }

    public T addFirstPartyCaveat(String caveat) {
        deferredCaveats.add(mac -> mac.addFirstPartyCaveat(caveat));
        // The cast is unchecked and T is erased, so a mismatch surfaces only where the caller uses
        // the result as T.
        return (T) this;
    }

    public T addFirstPartyCaveat(byte[] caveat) {
        deferredCaveats.add(mac -> mac.addFirstPartyCaveat(caveat));
        return (T) this;
    }

    public T addFirstPartyCaveat(JsonValue caveat) {
        deferredCaveats.add(mac -> mac.addFirstPartyCaveat(caveat));
        return (T) this;
    }

    public T addThirdPartyCaveat(String location, SecretKey caveatKey, byte[] caveat) {
        // Key bytes are captured when the caveat is added, not when the macaroon is later built.
        byte[] keyBytes = caveatKey.getEncoded();
        deferredCaveats.add(mac -> mac.addThirdPartyCaveat(location, keyBytes, caveat));
        return (T) this;
    }

    public T addThirdPartyCaveat(String location, SecretKey caveatKey, String caveat) {
        return addThirdPartyCaveat(location, caveatKey, caveat.getBytes(StandardCharsets.UTF_8));
    }


    private Macaroon getMacaroon() {
        Macaroon mac = macaroon.get();
        // Deferred caveats are applied in the order they were added, each to the macaroon the
        // previous one returned.
        for (Function<Macaroon, Macaroon> caveat : deferredCaveats) {
            mac = caveat.apply(mac);
        }
        return mac;
    }

    private Stream<JsonValue> parseJsonCaveat(byte[] caveat) {
        try {
            return Stream.of(JsonValueBuilder.toJsonValue(caveat));
        } catch (JsonException e) {
            // Not JSON: handle bare "time < ..." expiry caveats
            String caveatStr = new String(caveat, UTF_8);
            // The text after the prefix must be an instant that Instant.parse accepts. Its epoch
            // seconds become an exp caveat and then limit getExpiryTime exactly as a JSON exp
            // would. Text that fails to parse is dropped.
            if (caveatStr.matches("time < .*")) {
                try {
                    Instant expiryTime = Instant.parse(caveatStr.substring("time < ".length()));
                    return Stream.of(json(object(field("exp", expiryTime.getEpochSecond()))));
                } catch (DateTimeParseException ignored) {
                    return Stream.empty();
                }
            }
        }
        // Successfully parsed JSON returns earlier, so only non-JSON caveats without the time
        // prefix reach this point.
        return Stream.empty();
    }

    @Override
    public String toString() {
        return getTokenId();
    }
}
