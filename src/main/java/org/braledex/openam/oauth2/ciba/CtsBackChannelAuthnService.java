/*
 * Runs a back channel authentication through a service-indexed authentication tree and keeps its
 * progress in a CTS token keyed by a newly generated auth request id. initiate drives the tree
 * until it either yields a principal uid or pauses on a polling wait callback, stores that uid or
 * the tree's authId on the token, then creates the token and returns a session with the realm's
 * lifetime and polling interval. statusCheck reads the token back and, if no uid is stored yet,
 * enforces the polling interval and resumes the tree with the stored authId and service name. It
 * then either returns the uid with the caller's original state, which travels as the token blob,
 * or rewrites the token and throws a pending exception. statusCheck depends on a token that
 * initiate has already created under the same id.
 */
package org.braledex.openam.oauth2.ciba;

import com.sun.identity.authentication.AuthContext;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.am.cts.utils.JSONSerialisation;
import org.braledex.am.cts.utils.blob.TokenBlobUtils;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.exceptions.AccessDeniedException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.rest.authn.RestAuthenticationHandler;
import org.braledex.openam.core.rest.authn.exceptions.RestAuthException;
import org.braledex.openam.oauth2.ciba.exceptions.AuthorizationPendingException;
import org.braledex.openam.oauth2.ciba.exceptions.SlowDownException;
import org.braledex.openam.oauth2.token.SecureTokenIdGenerator;
import org.braledex.openam.utils.JsonValueBuilder;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openam.utils.Time;
import org.braledex.openam.utils.TimeUtils;

/**
 * Handles back channel authentication sessions and stores the back channel session state in cts.
 */
public final class CtsBackChannelAuthnService implements BackChannelAuthnService {

    private final RestAuthenticationHandler authenticationHandler;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final JSONSerialisation jsonSerialisation;
    private final TokenBlobUtils tokenBlobUtils;
    /**
     * Holds the back channel state tokens written by initiate and read or replaced by statusCheck.
     */
    private final CTSPersistentStore ctsPersistentStore;

    /**
     * Creates an instance of the back channel authorisation service.
     *
     * @param authenticationHandler Handles OpenAm authentication
     * @param providerSettingsFactory Gets oauth2 settings for back channel authorisation
     * @param ctsPersistentStore Persists and retrieves back channel session state from cts
     * @param jsonSerialisation Used to de/serialise the backchannel state
     * @param tokenBlobUtils Used to read and write the backchannel state blob
     */
    @Inject
    public CtsBackChannelAuthnService(
            RestAuthenticationHandler authenticationHandler,
            OAuth2ProviderSettingsFactory providerSettingsFactory,
            CTSPersistentStore ctsPersistentStore,
            JSONSerialisation jsonSerialisation,
            TokenBlobUtils tokenBlobUtils) {
        this.authenticationHandler = authenticationHandler;
        this.providerSettingsFactory = providerSettingsFactory;
        this.jsonSerialisation = jsonSerialisation;
        this.tokenBlobUtils = tokenBlobUtils;
        this.ctsPersistentStore = ctsPersistentStore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BackChannelSession initiate(
            String serviceName, String userName, String realm, JsonValue state,
            HttpServletRequest request, HttpServletResponse response) throws OAuth2Exception {
        // The same id serves as the CTS token id and as the session's auth request id, so a later
        // statusCheck can read the token with the id the client was given.
        String authReqId = SecureTokenIdGenerator.generateTokenId();
        OAuth2ProviderSettings providerSettings = getProviderSettings(realm);
        // Both settings are treated as seconds: lifetime 600 gives an expiry 600000 ms from now
        // and a 600 second session Duration.
        int authReqIdLifetime = providerSettings.getBackChannelAuthReqIdLifetime();
        int authReqIdPollingInterval = providerSettings.getBackChannelAuthReqIdPollingInterval();
        Token token = newToken(state, authReqId, serviceName, authReqIdLifetime);
        // An empty payload, with no authId, starts a fresh run of the tree.
        JsonValue payload = JsonValue.json(JsonValue.object());
        // Authentication runs before createToken, so the token is only written once a uid or
        // authId is on it; if the tree fails, the exception propagates and nothing is stored.
        initiateAuthentication(serviceName, userName, payload, token, request, response);
        createToken(token);
        return newBackChannelSession(authReqId, authReqIdLifetime, authReqIdPollingInterval);
    }

    /**
     * Each round submits the previous response back to the tree. A principal uid ends the run, a
     * PollingWaitCallback parks it by storing the authId, and a NameCallback is answered with
     * userName and resubmitted recursively. Any other response is an error.
     */
    private void initiateAuthentication(String serviceName, String userName, JsonValue payload,
            Token token, HttpServletRequest request, HttpServletResponse response) throws OAuth2Exception {
        JsonValue authResponse = retrieveAuthenticationResponse(serviceName, payload, request, response);
        // The outcome of the tree is taken from a request attribute rather than from the JSON
        // body.
        String principalUid = (String) request.getAttribute("org.braledex.openam.auth.principalUid");

        if (StringUtils.isNotEmpty(principalUid)) {
            token.setAttribute(BackChannelTokenField.UID.getField(), principalUid);
        } else if (findCallback("PollingWaitCallback", authResponse).isPresent()) {
            String authId = authResponse.get("authId").asString();
            token.setAttribute(BackChannelTokenField.AUTH_ID.getField(), authId);
        } else if (findCallback("NameCallback", authResponse)
                .map(callback -> callback.get("input").get(0).put("value", userName)).isPresent()) {
            initiateAuthentication(serviceName, userName, authResponse, token, request, response);
        } else {
            throw new ServerException("Expected callbacks not present");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BackChannelResponse statusCheck(String authReqId, HttpServletRequest request,
            HttpServletResponse response, String realm) throws OAuth2Exception {
        // A missing token is reported as expired, since the token carries the lifetime as its
        // expiry timestamp.
        Token token = readToken(authReqId);
        if (token == null) {
            throw new ServerException("Token for the given id expired");
        }

        // A uid stored by initiate means the tree finished in one pass, so no polling check or
        // tree call happens here.
        String principalUid = (String) token.getAttribute(BackChannelTokenField.UID.getField());
        if (StringUtils.isEmpty(principalUid)) {
            // The rate check comes before resuming the tree, so a client that polls too often
            // never drives the tree forward.
            checkPollingInterval(realm, token);
            String authId = (String) token.getAttribute(BackChannelTokenField.AUTH_ID.getField());
            // ACR_VALUES holds the service name given to initiate, so the same tree is resumed.
            String serviceName = (String) token.getAttribute(BackChannelTokenField.ACR_VALUES.getField());
            JsonValue payload = JsonValue.json(JsonValue.object(JsonValue.field("authId", authId)));
            principalUid = progressAuthentication(serviceName, payload, token, request, response);
        }

        // On the path where the uid was already stored, this method runs no authentication in the
        // current request before reading this attribute.
        Integer authLevel = (Integer) request.getAttribute("org.braledex.openam.auth.authLevel");
        // The blob holds the state serialised in newToken and is returned as JSON without changes.
        JsonValue state = JsonValueBuilder.toJsonValue(tokenBlobUtils.getBlobAsString(token));
        return BackChannelResponse.of(principalUid, authLevel, state);
    }

    private void checkPollingInterval(String realm, Token token) throws OAuth2Exception {
        // LAST_POLL is written at creation and on every pending rewrite.
        long lastPoll = ((Calendar) token.getAttribute(BackChannelTokenField.LAST_POLL.getField()))
                .getTimeInMillis();
        long pollingInterval = getProviderSettings(realm).getBackChannelAuthReqIdPollingInterval()*1000;
        // With a 5 second interval and last poll at t=10000 ms, a check at t=13000 sees 15000 >
        // 13000 and gets SlowDownException; at t=15000 the values are equal and the check passes.
        if (lastPoll + pollingInterval > Time.currentTimeMillis()) {
            throw new SlowDownException();
        }
    }

    /**
     * Unlike initiateAuthentication, a NameCallback is not answered here; only a finished tree or
     * another polling wait is accepted.
     */
    private String progressAuthentication(String serviceName, JsonValue payload, Token token,
            HttpServletRequest request, HttpServletResponse response) throws OAuth2Exception {
        JsonValue authResponse = retrieveAuthenticationResponse(serviceName, payload, request, response);
        String principalUid = (String) request.getAttribute("org.braledex.openam.auth.principalUid");
        if (StringUtils.isNotEmpty(principalUid)) {
            return principalUid;
        } else if (findCallback("PollingWaitCallback", authResponse).isPresent()) {
            String authId = authResponse.get("authId").asString();
            // The token is rewritten on every pending poll, so its last poll time is reset even
            // when the tree returns the same authId.
            updateTokenWithAuthId(token, authId);
            throw new AuthorizationPendingException();
        } else {
            throw new ServerException("Expected callbacks not present");
        }
    }

    private JsonValue retrieveAuthenticationResponse(String serviceName, JsonValue payload,
            HttpServletRequest request, HttpServletResponse response) throws OAuth2Exception {
        try {
            // The tree is selected by SERVICE index type with serviceName as its value.
            Response authResponse = authenticationHandler.authenticate(request, response, payload,
                    AuthContext.IndexType.SERVICE.toString(), serviceName, null);
            JsonValue jsonResponse = JsonValue.json(authResponse.getEntity().getJson());
            // A "code" field marks an error body and is checked before the HTTP status; an empty
            // message falls back to a generic text.
            if (jsonResponse.isDefined("code")) {
                String errorMsg = jsonResponse.get("message").asString();
                throw new ServerException(StringUtils.isEmpty(errorMsg)
                        ? "An error occurred during authentication"
                        : errorMsg);
            } else if (!authResponse.getStatus().isSuccessful()) {
                throw new ServerException("Non successful response received");
            } else {
                return jsonResponse;
            }
        } catch (RestAuthException ex) {
            // Authentication failures reported by the handler reach the client as access denied,
            // while I/O failures become server errors.
            throw new AccessDeniedException(ex);
        } catch (IOException e) {
            throw new ServerException("Error occurred during authentication", e);
        }
    }

    /**
     * Throws when the response has no callbacks key at all; otherwise returns the first callback
     * of the given type, or empty if none matches.
     */
    private Optional<JsonValue> findCallback(String expectedCallback, JsonValue authResponse)
            throws ServerException {
        if (!authResponse.isDefined("callbacks")) {
            throw new ServerException("Expected authentication callbacks");
        }
        return authResponse.get("callbacks").stream()
                .filter((callback) -> expectedCallback.equals(callback.get("type").asString()))
                .findFirst();
    }

    /**
     * Converts the integer seconds from the provider settings into Durations for the session.
     */
    private BackChannelSession newBackChannelSession(
            String authReqId,
            int authReqIdLifetime,
            int authReqIdPollingInterval) {
        return BackChannelSession.of(
                authReqId, Duration.ofSeconds(authReqIdLifetime), Duration.ofSeconds(authReqIdPollingInterval));
    }

    /**
     * Sets expiry, an initial last poll time of now, the service name and the serialised state;
     * the uid or authId is added afterwards by initiateAuthentication.
     */
    private Token newToken(JsonValue state, String authReqId, String serviceName, int lifetime) {
        Token token = new Token(authReqId, TokenType.BACK_CHANNEL_AUTHENTICATION_STATE);
        token.setExpiryTimestamp(getExpiryTimeStamp(lifetime));
        token.setAttribute(BackChannelTokenField.LAST_POLL.getField(), Time.getCalendarInstance());
        token.setAttribute(BackChannelTokenField.ACR_VALUES.getField(), serviceName);
        tokenBlobUtils.setBlobFromString(token, jsonSerialisation.serialise(state.getObject()));
        return token;
    }

    private void createToken(Token token) throws ServerException {
        try {
            ctsPersistentStore.create(token);
        } catch (CoreTokenException e) {
            throw new ServerException("Failed to write the back channel authentication state to cts", e);
        }
    }

    private Token readToken(String authReqId) throws ServerException {
        try {
            return ctsPersistentStore.read(authReqId);
        } catch (CoreTokenException e) {
            throw new ServerException("Failed to read the back channel authentication state from cts", e);
        }
    }

    /**
     * Builds a replacement token rather than editing the read one, copying id, expiry, service
     * name and blob. UID is not copied, which matches the only caller, reached when no uid is
     * stored.
     */
    private void updateTokenWithAuthId(Token readState, String authId) throws ServerException {
        Token updateState = new Token(readState.getTokenId(), TokenType.BACK_CHANNEL_AUTHENTICATION_STATE);
        updateState.setExpiryTimestamp(readState.getExpiryTimestamp());
        updateState.setAttribute(BackChannelTokenField.ACR_VALUES.getField(),
                readState.getAttribute(BackChannelTokenField.ACR_VALUES.getField()));
        updateState.setAttribute(BackChannelTokenField.AUTH_ID.getField(), authId);
        // Resetting the last poll time here restarts the polling interval counted by
        // checkPollingInterval.
        updateState.setAttribute(BackChannelTokenField.LAST_POLL.getField(), Time.getCalendarInstance());
        updateState.setBlob(readState.getBlob());
        try {
            ctsPersistentStore.update(readState, updateState);
        } catch (CoreTokenException e) {
            throw new ServerException("Failed to update the back channel authentication state to cts", e);
        }
    }

    /**
     * With lifetime 300 and now at 1000000 ms, expiry is 1300000 ms, converted to a Calendar.
     */
    private Calendar getExpiryTimeStamp(int lifetime) {
        long expiryTime = Time.currentTimeMillis() + TimeUnit.SECONDS.toMillis(lifetime);
        return TimeUtils.fromUnixTime(expiryTime, TimeUnit.MILLISECONDS);
    }

    /**
     * Resolves the realm's settings on each call, so lifetime and interval come from the realm
     * passed in.
     */
    private OAuth2ProviderSettings getProviderSettings(String realm) throws NotFoundException, ServerException {
        return providerSettingsFactory.getRealmProviderSettings(realm);
    }

    /**
     * Back Channel specific token fields.
     */
    enum BackChannelTokenField {

        /**
         * Maps each back channel value onto a generic CTS column; ACR_VALUES stores the service
         * name, not acr values from a request.
         */
        ACR_VALUES(CoreTokenField.STRING_FOUR),
        UID(CoreTokenField.STRING_FIVE),
        AUTH_ID(CoreTokenField.STRING_SIX),
        LAST_POLL(CoreTokenField.DATE_ONE);

        private final CoreTokenField field;

        BackChannelTokenField(CoreTokenField field) {
            this.field = field;
        }

        CoreTokenField getField() {
            return field;
        }

    }

}
