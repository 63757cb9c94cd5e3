/*
 * Converts a grant set to a CTS token and back. toToken stores the client, resource owner and
 * realm as single attributes, and turns each authorization into a JSON string added to one
 * multi-valued attribute. fromToken deserialises those strings and rebuilds each grant with its
 * authorization code, refresh token and access tokens. Within one authorization, the code and
 * refresh-token fields sit flat in a single JSON object, while access tokens are nested as a list.
 * Keys are an enum prefix plus a suffix, and shared fields are written by several tokens into one
 * key, so the put helpers throw IllegalStateException when values clash.
 */
package org.braledex.openam.oauth2.token.grantset;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.am.cts.adapters.TokenAdapter;
import org.braledex.am.cts.api.ETag;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenFactory;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.utils.JSONSerialisation;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.AuthorizationCode;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.StatefulAccessToken;
import org.braledex.oauth2.core.StatefulRefreshToken;
import org.braledex.openam.oauth2.token.macaroon.MacaroonTokenStore;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.Time;
import org.braledex.openam.utils.TimeUtils;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Adapts between {@link GrantSet} and {@link Token} for CTS backend.<br>
 * Each {@link Authorization} is stored as a serialized JSON value of a multi-valued attribute.
 * Some attributes are shared, and those are compared for equality when writing to fail fast when a common attribute
 * does not have the same value in all {@link Authorization}s.
 */
public class GrantSetTokenAdapter implements TokenAdapter<GrantSet> {
    /**
     * Serialiser that turns each authorization map into a JSON string and parses it back when
     * reading.
     */
    private final JSONSerialisation serialisation;
    private final TokenFactory tokenFactory;
    private static final String ID_SUFFIX = "";
    /**
     * Suffixes are reused across the field enums below, and the enum prefix keeps the keys apart:
     * SCOPE_SUFFIX gives the shared key "_s" and the access-token key "ts".
     */
    private static final String SCOPE_SUFFIX = "s";
    private static final String GRANT_TYPE_SUFFIX = "gt";
    private static final String CLAIMS_SUFFIX = "c";
    private static final String EXPIRY_TIME_SUFFIX = "x";
    private static final String TOKEN_TYPE_SUFFIX = "tt";
    private static final String TOKEN_NAME_SUFFIX = "tn";
    private static final String AUDIT_TRACKING_ID_SUFFIX = "ati";
    private static final String NONCE_SUFFIX = "n";
    private static final String CUSTOM_FIELDS_SUFFIX = "cf";

    @Inject
    GrantSetTokenAdapter(JSONSerialisation serialisation, TokenFactory tokenFactory) {
        this.serialisation = serialisation;
        this.tokenFactory = tokenFactory;
    }

    @Override
    public Token toToken(GrantSet grantSet) {
        Token token = tokenFactory.create(grantSet.getGrantSetId(), TokenType.OAUTH2_GRANT_SET);
        long expiryTime = grantSet.getExpiryTime();
        // -1 means no expiry time is set
        if (expiryTime != -1L) {
            // The millisecond expiry is wrapped in a UTC calendar because the token takes its
            // expiry as a Calendar; Locale.ROOT keeps it independent of the default locale.
            Calendar calendar = Time.getCalendarInstance(TimeUtils.UTC, Locale.ROOT);
            calendar.setTimeInMillis(expiryTime);
            token.setExpiryTimestamp(calendar);
        }

        // These three values are stored once per grant set rather than per authorization, and
        // fromToken hands them back into every rebuilt Grant.
        token.setAttribute(GrantSetTokenField.CLIENT_ID.getField(), grantSet.getClientId());
        token.setAttribute(GrantSetTokenField.RESOURCE_OWNER.getField(), grantSet.getResourceOwnerId());
        token.setAttribute(GrantSetTokenField.REALM.getField(), grantSet.getRealm());
        writeAuthorizationsToMultiValueAttribute(grantSet, token);

        // When the grant set carries an etag, the result is the token the factory builds from this
        // token and that etag; otherwise the token built above is returned as is.
        return grantSet.getETag()
                .map(etag -> tokenFactory.create(token, ETag.assertEtag(etag)))
                .orElse(token);
    }

    @Override
    public GrantSet fromToken(Token token) {
        // All four scalar attributes are read by casting to String; client, owner and realm are
        // then passed down so every rebuilt Grant carries them.
        String grantSetId = (String) token.getAttribute(GrantSetTokenField.ID.getField());
        String clientId = (String) token.getAttribute(GrantSetTokenField.CLIENT_ID.getField());
        String resourceOwnerId = (String) token.getAttribute(GrantSetTokenField.RESOURCE_OWNER.getField());
        String realm = (String) token.getAttribute(GrantSetTokenField.REALM.getField());
        List<Authorization> authorizations = readAuthorizationsFromMultiValueAttribute(token, clientId,
                resourceOwnerId, realm);
        // A missing etag becomes null in the rebuilt grant set, and the source token is kept
        // alongside it.
        String etag = token.getETag().map(ETag::getValue).orElse(null);
        return new GrantSet(grantSetId, clientId, resourceOwnerId, realm, authorizations, etag, token);
    }

    /**
     * Each authorization becomes one JSON string added to the AUTHORIZATIONS multi-valued
     * attribute; a grant set with no authorizations adds no value.
     */
    private void writeAuthorizationsToMultiValueAttribute(GrantSet grantSet, Token token) {
        for (Authorization authorization : grantSet.getAuthorizations()) {
            JsonValue jsonValue = writeAuthorizationToJson(authorization);
            String json = serialisation.serialise(jsonValue.getObject());
            token.setMultiAttribute(GrantSetTokenField.AUTHORIZATIONS.getField(), json);
        }
    }

    /**
     * Builds one flat JSON object per authorization. Order matters: grant scope is written first,
     * then code and refresh-token fields, then access tokens. Each later write of a shared field
     * is checked against what is already there, so an access token whose auth time differs from
     * the refresh token's makes this method throw.
     */
    private JsonValue writeAuthorizationToJson(Authorization authorization) {
        JsonValue jsonValue = JsonValue.json(JsonValue.object());
        putIfNotNull(jsonValue, GrantField.ID.key, authorization.getGrant().id);
        putIfNotNull(jsonValue, GrantField.EXPIRY_TIME.key, authorization.getExplicitExpiryTime());
        putScopeIfNotNull(jsonValue, SharedField.SCOPE.key, authorization.getGrant().scope);
        authorization.getAuthorizationCode().ifPresent(code -> writeAuthorizationCodeToJson(jsonValue, code));
        authorization.getRefreshToken().ifPresent(refreshToken -> writeRefreshTokenToJson(jsonValue, refreshToken));
        // The refresh token id can be stored alone under the refresh-token ID key without the rest
        // of the refresh token; if a full refresh token was written above, this overwrites the
        // same key.
        authorization.getRefreshTokenId()
                .ifPresent(refreshTokenId -> putIfNotNull(jsonValue, RefreshTokenField.ID.key, refreshTokenId));
        // The map step writes each access token's auth time and level into the outer object as a
        // side effect, then returns its other fields as a nested map; collect runs before put, so
        // every shared value is checked before the list is stored.
        jsonValue.put(GrantField.ACCESS_TOKENS.key, authorization.getAccessTokens().stream()
                .map(accessToken -> {
                    writeAccessTokenSharedAttributesToJson(jsonValue, accessToken);
                    return writeAccessTokenUniqueAttributesToJson(accessToken).getObject();
                })
                .collect(Collectors.toList()));
        return jsonValue;
    }

    /**
     * Code fields share the authorization's flat object, so each key carries the "a" prefix to
     * stay apart from refresh-token and grant keys. Scope goes through the subset check against
     * the grant scope, and auth modules and ACR are stored as shared values, so a refresh token
     * written later with different ones throws.
     */
    private void writeAuthorizationCodeToJson(JsonValue jsonValue, AuthorizationCode code) {
        putIfNotNull(jsonValue, AuthorizationCodeField.ID.key, code.getTokenId());
        putIfNotNull(jsonValue, AuthorizationCodeField.EXPIRY_TIME.key, code.getExpiryTime());
        putIfNotNull(jsonValue, AuthorizationCodeField.CLAIMS.key, code.getClaims());
        putIfNotNull(jsonValue, AuthorizationCodeField.AUDIT_TRACKING_ID.key, code.getAuditTrackingId());
        putIfNotNull(jsonValue, AuthorizationCodeField.CODE_CHALLENGE.key, code.getCodeChallenge());
        putIfNotNull(jsonValue, AuthorizationCodeField.CODE_CHALLENGE_METHOD.key, code.getCodeChallengeMethod());
        putIfNotNull(jsonValue, AuthorizationCodeField.ISSUED.key, code.isIssued());
        putIfNotNull(jsonValue, AuthorizationCodeField.NONCE.key, code.getNonce());
        putIfNotNull(jsonValue, AuthorizationCodeField.REDIRECT_URI.key, code.getRedirectUri());
        putIfNotNull(jsonValue, AuthorizationCodeField.SESSION_ID.key, code.getSessionId());
        putIfNotNull(jsonValue, AuthorizationCodeField.STATE.key, code.getState());

        putScopeIfNotNull(jsonValue, SharedField.SCOPE.key, code.getScope());
        putSharedScalarIfNotNull(jsonValue, SharedField.AUTH_MODULES.key, code.getAuthModules());
        putSharedScalarIfNotNull(jsonValue, SharedField.AUTH_CONTEXT_CLASS_REFERENCE.key,
                code.getAuthenticationContextClassReference());
    }

    /**
     * Refresh-token fields use the "r" prefix, except the session id under the literal "sid" key
     * and act and may_act, which reuse the access-token keys at authorization level;
     * readRefreshTokenFromJson reads them back from the same keys. The macaroon flag is whatever
     * MacaroonTokenStore.isMacaroon reports for this token.
     */
    private void writeRefreshTokenToJson(JsonValue jsonValue, RefreshToken refreshToken) {
        putIfNotNull(jsonValue, RefreshTokenField.ID.key, refreshToken.getTokenId());
        putIfNotNull(jsonValue, RefreshTokenField.EXPIRY_TIME.key, refreshToken.getExpiryTime());
        putIfNotNull(jsonValue, RefreshTokenField.GRANT_TYPE.key, refreshToken.getGrantType());
        putIfNotNull(jsonValue, RefreshTokenField.CLAIMS.key, refreshToken.getClaims());
        putIfNotNull(jsonValue, RefreshTokenField.TOKEN_TYPE.key, refreshToken.getTokenType());
        putIfNotNull(jsonValue, RefreshTokenField.TOKEN_NAME.key, refreshToken.getTokenName());
        putIfNotNull(jsonValue, RefreshTokenField.AUDIT_TRACKING_ID.key, refreshToken.getAuditTrackingId());
        putIfNotNull(jsonValue, RefreshTokenField.OPS_CODE_ID.key, refreshToken.getOps());
        putIfNotNull(jsonValue, "sid", refreshToken.getSid());
        putIfNotNull(jsonValue, RefreshTokenField.MACAROON.key, MacaroonTokenStore.isMacaroon(refreshToken));

        putScopeIfNotNull(jsonValue, SharedField.SCOPE.key, refreshToken.getScope());
        putSharedScalarIfNotNull(jsonValue, SharedField.AUTH_MODULES.key, refreshToken.getAuthModules());
        putSharedScalarIfNotNull(jsonValue, SharedField.AUTH_CONTEXT_CLASS_REFERENCE.key,
                refreshToken.getAuthenticationContextClassReference());
        // Auth time and level are shared with every access token of the authorization, so each
        // access token written afterwards must match these values or the write throws.
        putSharedScalarIfNotNull(jsonValue, SharedField.AUTH_TIME.key, refreshToken.getAuthTimeSeconds());
        putSharedScalarIfNotNull(jsonValue, SharedField.AUTH_LEVEL.key, refreshToken.getAuthLevel());
        putIfNotNull(jsonValue, AccessTokenField.ACT.key, refreshToken.getAct());
        putIfNotNull(jsonValue, AccessTokenField.MAY_ACT.key, refreshToken.getMayAct());
    }

    /**
     * Access-token fields go into a fresh object, so these keys cannot clash with
     * authorization-level keys even where they reuse them, as act and may_act do; scope here is
     * stored per token and is not checked against the grant scope.
     */
    private JsonValue writeAccessTokenUniqueAttributesToJson(AccessToken accessToken) {
        JsonValue jsonValue = JsonValue.json(JsonValue.object());
        putIfNotNull(jsonValue, AccessTokenField.ID.key, accessToken.getTokenId());
        putIfNotNull(jsonValue, AccessTokenField.EXPIRY_TIME.key, accessToken.getExpiryTime());
        putIfNotNull(jsonValue, AccessTokenField.GRANT_TYPE.key, accessToken.getGrantType());
        putScopeIfNotNull(jsonValue, AccessTokenField.SCOPE.key, accessToken.getScope());
        putIfNotNull(jsonValue, AccessTokenField.CLAIMS.key, accessToken.getClaims());
        putIfNotNull(jsonValue, AccessTokenField.TOKEN_NAME.key, accessToken.getTokenName());
        putIfNotNull(jsonValue, AccessTokenField.AUDIT_TRACKING_ID.key, accessToken.getAuditTrackingId());
        putIfNotNull(jsonValue, AccessTokenField.NONCE.key, accessToken.getNonce());
        putIfNotNull(jsonValue, AccessTokenField.CONFIRMATION_KEY.key, accessToken.getConfirmationKey());
        putIfNotNull(jsonValue, AccessTokenField.ACT.key, accessToken.getAct());
        putIfNotNull(jsonValue, AccessTokenField.MAY_ACT.key, accessToken.getMayAct());
        putCustomFieldsIfPresent(jsonValue, AccessTokenField.CUSTOM_FIELDS.key, accessToken);
        return jsonValue;
    }

    /**
     * Auth time and level are kept once per authorization: with two access tokens whose auth times
     * are 100 and 200, the second call throws because 200 does not equal the stored 100.
     */
    private void writeAccessTokenSharedAttributesToJson(JsonValue jsonValue, AccessToken accessToken) {
        putSharedScalarIfNotNull(jsonValue, SharedField.AUTH_TIME.key, accessToken.getAuthTimeSeconds());
        putSharedScalarIfNotNull(jsonValue, SharedField.AUTH_LEVEL.key, accessToken.getAuthLevel());
    }

    /**
     * Authorizations come back in the iteration order of the attribute's set, which need not match
     * the order they were written in.
     */
    private List<Authorization> readAuthorizationsFromMultiValueAttribute(Token token, String clientId,
            String resourceOwnerId, String realm) {
        Set<String> jsonAuthorizations = token.getMultiAttribute(GrantSetTokenField.AUTHORIZATIONS.getField());
        return jsonAuthorizations.stream()
                .map(serialisedAuthorization ->
                        JsonValue.json(serialisation.deserialise(serialisedAuthorization, Map.class)))
                .map(jsonValue -> readAuthorizationFromJson(jsonValue, clientId, resourceOwnerId, realm))
                .collect(Collectors.toList());
    }

    /**
     * Scope, auth time, auth level and the code's redirect URI are read at authorization level,
     * and the grant gets the shared scope plus the grant set's client, owner and realm. Auth time
     * and level are passed to every access token because they are stored once per authorization.
     * An explicit expiry that is absent or JSON null becomes 0.
     */
    private Authorization readAuthorizationFromJson(JsonValue jsonValue, String clientId, String resourceOwnerId,
            String realm) {
        Set<String> scope = new HashSet<>(jsonValue.get(SharedField.SCOPE.key).asList(String.class));
        Long authTime = jsonValue.get(SharedField.AUTH_TIME.key).asLong();
        Integer authLevel = jsonValue.get(SharedField.AUTH_LEVEL.key).asInteger();
        String authGrantId = jsonValue.get(GrantField.ID.key).asString();
        String redirectUri = jsonValue.get(AuthorizationCodeField.REDIRECT_URI.key).asString();
        Grant grant = new Grant(authGrantId, clientId, resourceOwnerId, realm, scope);

        AuthorizationCode authorizationCode = readAuthorizationCodeFromJson(jsonValue, grant, redirectUri);
        RefreshToken refreshToken = readRefreshTokenFromJson(jsonValue, grant);
        String refreshTokenId = readRefreshTokenIdFromJson(jsonValue);
        List<AccessToken> accessTokens = new ArrayList<>();
        for (JsonValue jsonAccessToken : jsonValue.get(GrantField.ACCESS_TOKENS.key)) {
            accessTokens.add(readAccessTokenFromJson(jsonAccessToken, grant, authTime, authLevel));
        }
        long explicitExpiryTime = 0L;
        if (jsonValue.get(GrantField.EXPIRY_TIME.key).isNotNull()) {
            explicitExpiryTime = jsonValue.get(GrantField.EXPIRY_TIME.key).asLong();
        }
        return new Authorization(grant, authorizationCode, accessTokens, refreshToken, explicitExpiryTime,
                refreshTokenId);
    }

    /**
     * Returns the refresh token id whenever its key is defined, whether it was written alone or as
     * part of a full refresh token; otherwise null.
     */
    private String readRefreshTokenIdFromJson(JsonValue jsonValue) {
        String refreshTokenId = null;
        if (jsonValue.isDefined(RefreshTokenField.ID.key)) {
            refreshTokenId = jsonValue.get(RefreshTokenField.ID.key).asString();
        }
        return refreshTokenId;
    }

    /**
     * A code is rebuilt only when its ID key is defined, otherwise null is returned. The grant
     * supplies owner, client, scope, realm and grant id, and the redirect URI is passed in because
     * it was already read at authorization level.
     */
    private AuthorizationCode readAuthorizationCodeFromJson(JsonValue jsonValue, Grant grant,
            String redirectUri) {
        AuthorizationCode authorizationCode = null;
        if (jsonValue.isDefined(AuthorizationCodeField.ID.key)) {
            String code = jsonValue.get(AuthorizationCodeField.ID.key).asString();
            long expiryTime = jsonValue.get(AuthorizationCodeField.EXPIRY_TIME.key).asLong();
            String claims = jsonValue.get(AuthorizationCodeField.CLAIMS.key).asString();
            String auditTrackingId = jsonValue.get(AuthorizationCodeField.AUDIT_TRACKING_ID.key).asString();
            String codeChallenge = jsonValue.get(AuthorizationCodeField.CODE_CHALLENGE.key).asString();
            String codeChallengeMethod = jsonValue.get(AuthorizationCodeField.CODE_CHALLENGE_METHOD.key).asString();
            String nonce = jsonValue.get(AuthorizationCodeField.NONCE.key).asString();
            String sessionId = jsonValue.get(AuthorizationCodeField.SESSION_ID.key).asString();
            String state = jsonValue.get(AuthorizationCodeField.STATE.key).asString();
            String authModules = jsonValue.get(SharedField.AUTH_MODULES.key).asString();
            String acr = jsonValue.get(SharedField.AUTH_CONTEXT_CLASS_REFERENCE.key).asString();

            authorizationCode = new AuthorizationCode(code, grant.resourceOwnerId, grant.clientId, redirectUri,
                    grant.scope, claims, expiryTime, state, nonce, grant.realm, authModules, acr, sessionId,
                    codeChallenge, codeChallengeMethod, grant.id, auditTrackingId);

            // The issued flag is not a constructor argument, so it is applied afterwards through
            // setIssued.
            boolean issued = jsonValue.get(AuthorizationCodeField.ISSUED.key).asBoolean();
            if (issued) {
                authorizationCode.setIssued();
            }
        }
        return authorizationCode;
    }

    /**
     * The expiry key, not the ID key, decides whether a full refresh token exists, because the ID
     * key may hold a bare refresh token id written without the other fields; without an expiry
     * key, null is returned.
     */
    private RefreshToken readRefreshTokenFromJson(JsonValue jsonValue, Grant grant) {
        StatefulRefreshToken refreshToken = null;
        if (jsonValue.isDefined(RefreshTokenField.EXPIRY_TIME.key)) {
            String tokenId = jsonValue.get(RefreshTokenField.ID.key).asString();
            long expiryTime = jsonValue.get(RefreshTokenField.EXPIRY_TIME.key).asLong();
            String claims = jsonValue.get(RefreshTokenField.CLAIMS.key).asString();
            String grantType = jsonValue.get(RefreshTokenField.GRANT_TYPE.key).asString();
            String tokenType = jsonValue.get(RefreshTokenField.TOKEN_TYPE.key).asString();
            String tokenName = jsonValue.get(RefreshTokenField.TOKEN_NAME.key).asString();
            String auditTrackingId = jsonValue.get(RefreshTokenField.AUDIT_TRACKING_ID.key).asString();
            String opsCodeId = jsonValue.get(RefreshTokenField.OPS_CODE_ID.key).asString();
            final JsonValue sid = jsonValue.get("sid");

            Set<String> scope = new HashSet<>(jsonValue.get(SharedField.SCOPE.key).asList(String.class));
            String authModules = jsonValue.get(SharedField.AUTH_MODULES.key).asString();
            String acr = jsonValue.get(SharedField.AUTH_CONTEXT_CLASS_REFERENCE.key).asString();
            long authTime = jsonValue.get(SharedField.AUTH_TIME.key).asLong();
            Integer authLevel = jsonValue.get(SharedField.AUTH_LEVEL.key).asInteger();
            // A missing macaroon flag reads as false, and the value is stored on the token under
            // the "macaroon" field.
            boolean macaroon = jsonValue.get(RefreshTokenField.MACAROON.key).defaultTo(false).asBoolean();
            JsonValue act = jsonValue.get(AccessTokenField.ACT.key);
            JsonValue mayAct = jsonValue.get(AccessTokenField.MAY_ACT.key);

            refreshToken = new StatefulRefreshToken(tokenId, scope, expiryTime, tokenType, tokenName,
                    grant, grantType, grant.realm, authModules, acr, auditTrackingId, authTime, authLevel);
            refreshToken.setClaims(claims);
            refreshToken.setOps(opsCodeId);
            // Session id, act and may_act are optional, so each is set only when present and not
            // JSON null.
            if (sid != null && sid.isNotNull()) {
                refreshToken.setSid(sid.asString());
            }
            refreshToken.setField("macaroon", macaroon);
            if (act != null && act.isNotNull()) {
                refreshToken.setAct(act);
            }
            if (mayAct != null && mayAct.isNotNull()) {
                refreshToken.setMayAct(mayAct);
            }
        }
        return refreshToken;
    }

    /**
     * Reads one nested access-token object; auth time and level come from the enclosing
     * authorization because writeAuthorizationToJson hoisted them out of each token.
     */
    private AccessToken readAccessTokenFromJson(JsonValue jsonValue, Grant grant, Long authTime, Integer authLevel) {
        String tokenId = jsonValue.get(AccessTokenField.ID.key).asString();
        long accessTokenExpiryTime = jsonValue.get(AccessTokenField.EXPIRY_TIME.key).asLong();
        String grantType = jsonValue.get(AccessTokenField.GRANT_TYPE.key).asString();
        Set<String> scope = new HashSet<>(jsonValue.get(AccessTokenField.SCOPE.key).asList(String.class));
        String claims = jsonValue.get(AccessTokenField.CLAIMS.key).asString();
        String tokenName = jsonValue.get(AccessTokenField.TOKEN_NAME.key).asString();
        String auditTrackingId = jsonValue.get(AccessTokenField.AUDIT_TRACKING_ID.key).asString();
        String nonce = jsonValue.get(AccessTokenField.NONCE.key).asString();
        JsonValue confirmationKey = jsonValue.get(AccessTokenField.CONFIRMATION_KEY.key);
        JsonValue act = jsonValue.get(AccessTokenField.ACT.key);
        JsonValue mayAct = jsonValue.get(AccessTokenField.MAY_ACT.key);
        JsonValue customFields = jsonValue.get(AccessTokenField.CUSTOM_FIELDS.key);


        StatefulAccessToken accessToken = new StatefulAccessToken(tokenId, scope, accessTokenExpiryTime,
                tokenName, grant, grantType, nonce, grant.realm, claims, auditTrackingId, authTime, authLevel,
                confirmationKey);
        if (act != null && act.isNotNull()) {
            accessToken.setAct(act);
        }
        if (mayAct != null && mayAct.isNotNull()) {
            accessToken.setMayAct(mayAct);
        }
        // Each custom field written by putCustomFieldsIfPresent is copied back onto the token with
        // setField.
        if (customFields != null && customFields.isNotNull()) {
            customFields.asMap().forEach(accessToken::setField);
        }
        return accessToken;
    }

    /**
     * Skips null values, so an absent value leaves its key undefined instead of storing JSON null.
     */
    private static void putIfNotNull(JsonValue jsonValue, String name, Object value) {
        if (value != null) {
            jsonValue.put(name, value);
        }
    }

    /**
     * Writes a value that several tokens of one authorization share. A value equal to the stored
     * one is accepted and rewritten, a different one throws IllegalStateException, and null leaves
     * the key untouched.
     */
    private static void putSharedScalarIfNotNull(JsonValue jsonValue, String name, Object value) {
        if (value != null) {
            JsonValue existingValue = jsonValue.get(name);
            if (existingValue.isNotNull() && !existingValue.getObject().equals(value)) {
                throw new IllegalStateException("Cannot store two different values to " + name + " JSON field.");
            }
            jsonValue.put(name, value);
        }
    }

    /**
     * Custom fields are written only when the map is non-empty, so an empty map and no map read
     * back the same way.
     */
    private void putCustomFieldsIfPresent(JsonValue jsonValue, String name, AccessToken accessToken) {
        Map<String, Object> customFields = accessToken.getCustomFields();
        if (CollectionUtils.isNotEmpty(customFields)) {
            jsonValue.put(name, customFields);
        }
    }

    /**
     * The check is subset-based rather than equality: with a stored [read, write], a new {read}
     * passes and replaces the stored list with [read], while {read, admin} throws. The set is
     * copied into a list for storage.
     */
    private static void putScopeIfNotNull(JsonValue jsonValue, String name, Set<String> scope) {
        if (scope != null) {
            JsonValue existingValue = jsonValue.get(name);
            if (existingValue.isNotNull() && !existingValue.asList(String.class).containsAll(scope)) {
                throw new IllegalStateException("Cannot store two different values to " + name + " JSON field.");
            }
            jsonValue.put(name, new ArrayList(scope));
        }
    }

    /**
     * Keys for values shared across an authorization's tokens, each prefixed with an underscore,
     * such as "_at" for auth time.
     */
    @VisibleForTesting
    enum SharedField {

        SCOPE(SCOPE_SUFFIX),
        AUTH_MODULES("am"),
        AUTH_CONTEXT_CLASS_REFERENCE("acr"),
        AUTH_TIME("at"),
        AUTH_LEVEL("al");

        private static final String PREFIX = "_";
        final String key;

        SharedField(String key) {
            this.key = PREFIX + key;
        }
    }

    /**
     * Keys for the grant itself; the access-token list sits under "gt" and the explicit expiry
     * under "gx".
     */
    @VisibleForTesting
    enum GrantField {

        ID(ID_SUFFIX),
        ACCESS_TOKENS("t"),
        EXPIRY_TIME(EXPIRY_TIME_SUFFIX);

        private static final String PREFIX = "g";
        final String key;

        GrantField(String key) {
            this.key = PREFIX + key;
        }
    }

    /**
     * Authorization-code keys, prefixed with "a", for example "acc" for the code challenge and
     * "ai" for the issued flag.
     */
    @VisibleForTesting
    enum AuthorizationCodeField {

        ID(ID_SUFFIX),
        EXPIRY_TIME(EXPIRY_TIME_SUFFIX),
        CLAIMS(CLAIMS_SUFFIX),
        AUDIT_TRACKING_ID(AUDIT_TRACKING_ID_SUFFIX),
        CODE_CHALLENGE("cc"),
        CODE_CHALLENGE_METHOD("ccm"),
        ISSUED("i"),
        NONCE(NONCE_SUFFIX),
        REDIRECT_URI("u"),
        SESSION_ID("si"),
        STATE("st");

        private static final String PREFIX = "a";
        final String key;

        AuthorizationCodeField(String key) {
            this.key = PREFIX + key;
        }
    }

    /**
     * Refresh-token keys, prefixed with "r"; the macaroon flag is stored as "rmn" and the expiry
     * as "rx".
     */
    @VisibleForTesting
    enum RefreshTokenField {

        ID(ID_SUFFIX),
        EXPIRY_TIME(EXPIRY_TIME_SUFFIX),
        GRANT_TYPE(GRANT_TYPE_SUFFIX),
        CLAIMS(CLAIMS_SUFFIX),
        TOKEN_TYPE(TOKEN_TYPE_SUFFIX),
        TOKEN_NAME(TOKEN_NAME_SUFFIX),
        AUDIT_TRACKING_ID(AUDIT_TRACKING_ID_SUFFIX),
        OPS_CODE_ID("o"),
        MACAROON("mn");

        private static final String PREFIX = "r";
        final String key;

        RefreshTokenField(String key) {
            this.key = PREFIX + key;
        }
    }

    /**
     * Access-token keys, prefixed with "t". They are used inside each nested access-token object,
     * and ACT and MAY_ACT ("tact" and "tmay_act") are also used at authorization level for the
     * refresh token.
     */
    @VisibleForTesting
    enum AccessTokenField {

        ID(ID_SUFFIX),
        EXPIRY_TIME(EXPIRY_TIME_SUFFIX),
        GRANT_TYPE(GRANT_TYPE_SUFFIX),
        SCOPE(SCOPE_SUFFIX),
        CLAIMS(CLAIMS_SUFFIX),
        TOKEN_NAME(TOKEN_NAME_SUFFIX),
        AUDIT_TRACKING_ID(AUDIT_TRACKING_ID_SUFFIX),
        NONCE(NONCE_SUFFIX),
        CONFIRMATION_KEY("ck"),
        ACT("act"),
        MAY_ACT("may_act"),
        CUSTOM_FIELDS(CUSTOM_FIELDS_SUFFIX);

        private static final String PREFIX = "t";
        final String key;

        AccessTokenField(String key) {
            this.key = PREFIX + key;
        }
    }
}
