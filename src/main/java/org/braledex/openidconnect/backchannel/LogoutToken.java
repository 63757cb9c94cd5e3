/*
 * Holds an immutable OpenID Connect logout token together with the JWT built from it. The public
 * constructor takes aud from the client id, sets iat to the current time in seconds, and generates
 * a random UUID jti and a new audit tracking id. It then delegates to the full constructor, which
 * stores the fields and has the client registration create the JWT from the claims in toMap.
 * toMap, getTokenInfo and toJsonValue expose the same claims, and getTokenId serializes the JWT.
 */
package org.braledex.openidconnect.backchannel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.oauth2.core.Token;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.utils.Time;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.generator.IdGenerator;

/**
 * Implementation of an OpenID Connect Logout Token.
 */
@Immutable
public class LogoutToken implements Token {
    /**
     * Every token shares this events claim, which maps the back-channel logout event URI to an
     * empty object.
     */
    private static final Map<String, Object> EVENTS_OBJ =
            JsonValue.object(
                    JsonValue.field("http://schemas.openid.net/event/backchannel-logout", JsonValue.object()));
    private static final String TOKEN_NAME = "logout_token";

    private final String iss;
    private final String sub;
    private final String aud;
    private final long iat;
    private final String jti;
    private final Map<String, Object> events;
    private final String sid;
    private final String auditTrackingId;
    private final LogoutCause cause;

    private final Jwt jwt;

    /**
     * Generates a new {@link LogoutToken}.
     * @param iss Required. The issuer.
     * @param sub Optional. The subject.
     * @param sid Optional. The session id.
     * @param clientRegistration Mandatory. The client registration details.
     * @param cause Required. The logout cause.
     * @throws ServerException If the JWT could not be signed.
     */
    public LogoutToken(@NotNull String iss, String sub, String sid,
                       @NotNull OpenIdConnectClientRegistration clientRegistration, @NotNull LogoutCause cause)
            throws ServerException {
        // iat truncates milliseconds to whole seconds, so 12,345 ms becomes 12 s.
        this(iss, sub, clientRegistration.getClientId(),
                TimeUnit.MILLISECONDS.toSeconds(Time.currentTimeMillis()), UUID.randomUUID().toString(),
                sid, IdGenerator.DEFAULT.generate(), clientRegistration, cause);
    }

    @VisibleForTesting
    protected LogoutToken(@NotNull String iss, String sub, @NotNull String aud, @NotNull long iat,
                          @NotNull String jti, String sid, @NotNull String auditTrackingId,
                          @NotNull OpenIdConnectClientRegistration clientRegistration,
                          @NotNull LogoutCause cause) throws ServerException {
        this.iss = iss;
        this.sub = sub;
        this.aud = aud;
        this.iat = iat;
        this.jti = jti;
        this.events = EVENTS_OBJ;
        this.sid = sid;
        this.auditTrackingId = auditTrackingId;
        this.cause = cause;

        JwtBuilderFactory jwtBuilderFactory = new JwtBuilderFactory();
        // toMap reads the fields assigned above, so every assignment has to come before this call.
        // Otherwise the JWT would carry null claims.
        JwtClaimsSet claimsSet = jwtBuilderFactory.claims()
                .claims(toMap())
                .build();
        // The JWT is created once by the client registration's createIDTokenJwt. A ServerException
        // thrown there propagates out of the constructor.
        this.jwt = clientRegistration.createIDTokenJwt(claimsSet);
    }

    /**
     * Gets the iss.
     *
     * @return the iss
     */
    public String getIss() {
        return iss;
    }

    /**
     * Gets the sub.
     *
     * @return the sub
     */
    public String getSub() {
        return sub;
    }

    /**
     * Gets the aud.
     *
     * @return the aud
     */
    public String getAud() {
        return aud;
    }

    /**
     * Gets the iat.
     *
     * @return the iat
     */
    public long getIat() {
        return iat;
    }

    /**
     * Gets the jti.
     *
     * @return the jti
     */
    public String getJti() {
        return jti;
    }

    /**
     * Gets the events.
     *
     * @return the events
     */
    public Map<String, Object> getEvents() {
        return events;
    }

    /**
     * Gets the sid.
     *
     * @return the sid
     */
    public String getSid() {
        return sid;
    }

    @Override
    public String getTokenId() {
        // Serializes the stored JWT again on each call. The claims come from construction time,
        // not from a later toMap call.
        return jwt.build();
    }

    @Override
    public String getTokenName() {
        return TOKEN_NAME;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> tokenMap = new HashMap<>();
        tokenMap.put("iss", iss);
        tokenMap.put("aud", aud);
        tokenMap.put("iat", iat);
        tokenMap.put("jti", jti);
        tokenMap.put("events", events);
        // auditTrackingId goes into the claims and therefore into the token that is sent to the
        // client.
        tokenMap.put("auditTrackingId", auditTrackingId);

        // sub and sid are left out when they are null or empty, so callers can pass null for
        // either one.
        if (StringUtils.isNotEmpty(sub)) {
            tokenMap.put("sub", sub);
        }

        if (StringUtils.isNotEmpty(sid)) {
            tokenMap.put("sid", sid);
        }

        // cause is left out only for UNKNOWN. For example, SESSION_IDLE_TIMEOUT is written as
        // "SESSION_IDLE_TIMEOUT".
        if (LogoutCause.UNKNOWN != cause) {
            tokenMap.put("cause", cause.toString());
        }

        // Each call builds a new map and returns it as an unmodifiable view.
        return Collections.unmodifiableMap(tokenMap);
    }

    @Override
    public Map<String, Object> getTokenInfo() {
        return toMap();
    }

    @Override
    public JsonValue toJsonValue() {
        return JsonValue.json(toMap());
    }

    @Override
    public String getAuditTrackingId() {
        return auditTrackingId;
    }

    public String getCause() {
        // Unlike toMap, this also returns "UNKNOWN" for the UNKNOWN cause.
        return cause.toString();
    }
}
