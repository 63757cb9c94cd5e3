/*
 * Converts an OAuth2 grant token to a CTS `Token` and back. `toToken` stores the grant id as the
 * token id, the resource owner as the user id, and the expiry as a UTC calendar. It puts client
 * id, comma-joined scope, realm and refresh token id into the fixed string fields declared below.
 * `fromToken` reads the same fields in reverse, so both directions depend on those field constants
 * and on the `-1` no-expiry convention. Apart from its injected collaborators the adapter holds no
 * state.
 */
package org.braledex.openam.oauth2.token.cts;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.braledex.am.cts.adapters.TokenAdapter;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenFactory;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.utils.JSONSerialisation;
import org.braledex.am.cts.utils.blob.TokenBlobUtils;
import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.Grant;
import org.braledex.oauth2.core.GrantToken;
import org.braledex.openam.utils.Time;
import org.braledex.openam.utils.TimeUtils;

/**
 * Defines how to store Stateless Grant tokens in the CTS.
 */
public class GrantTokenCtsAdapter implements TokenAdapter<GrantToken> {

    /**
     * Each grant attribute is mapped to a generic CTS string slot. Both `toToken` and `fromToken`
     * use these constants, so changing a slot makes tokens already stored under the old slot read
     * back without that attribute.
     */
    public static final CoreTokenField CLIENT_ID_FIELD = CoreTokenField.STRING_FOUR;
    public static final CoreTokenField SCOPE_FIELD = CoreTokenField.STRING_SIX;
    public static final CoreTokenField REALM_FIELD = CoreTokenField.STRING_ELEVEN;
    public static final CoreTokenField REFRESH_TOKEN_ID_FIELD = CoreTokenField.STRING_TWELVE;

    private final JSONSerialisation serialisation;
    private final TokenBlobUtils blobUtils;
    private final TokenFactory tokenFactory;

    /**
     * Constructs a new instance of GrantTokenCtsAdapter.
     * @param serialisation A non-null JSONSerialisation.
     * @param blobUtils A non-null TokenBlobUtils.
     * @param tokenFactory A non-null TokenFactory.
     */
    @Inject
    public GrantTokenCtsAdapter(JSONSerialisation serialisation, TokenBlobUtils blobUtils, TokenFactory tokenFactory) {
        this.serialisation = serialisation;
        this.blobUtils = blobUtils;
        this.tokenFactory = tokenFactory;
    }

    @Override
    public Token toToken(GrantToken grantToken) {
        final Grant grant = grantToken.grant;
        // The grant id becomes the CTS token id, and `fromToken` recovers it through `getTokenId`.
        final Token token = tokenFactory.create(grant.id, TokenType.OAUTH2_STATELESS_GRANT);
        if (grant.resourceOwnerId != null) {
            token.setUserId(grant.resourceOwnerId);
        }
        // -1 means the grant never expires
        if (grantToken.expiryTime != -1L) {
            // The epoch milliseconds are wrapped in a UTC calendar. `fromToken` turns them back
            // into the same long through `getTime().getTime()`.
            final Calendar calendar = Time.getCalendarInstance(TimeUtils.UTC, Locale.ROOT);
            calendar.setTimeInMillis(grantToken.expiryTime);
            token.setExpiryTimestamp(calendar);
        }

        if (grant.clientId != null) {
            token.setAttribute(CLIENT_ID_FIELD, grant.clientId);
        }
        // Scope values are joined with commas and split on the same character in `getScope`, so
        // `{"read","write"}` is stored as "read,write". A value that itself contains a comma comes
        // back as two values.
        token.setAttribute(SCOPE_FIELD, StringUtils.join(grant.scope, ','));
        token.setAttribute(REALM_FIELD, grant.realm);
        if (grantToken.refreshTokenId != null) {
            token.setAttribute(REFRESH_TOKEN_ID_FIELD, grantToken.refreshTokenId);
        }

        return token;
    }

    @Override
    public GrantToken fromToken(Token token) {
        final String resourceOwnerId = token.getUserId();
        final Calendar expiryTimestamp = token.getExpiryTimestamp();
        // A missing expiry maps back to `-1`, mirroring the case where `toToken` skipped setting
        // it.
        final long expiryTime = expiryTimestamp == null
                ? -1L
                : expiryTimestamp.getTime().getTime();

        // These attributes were written as Strings, so the casts hold. An attribute that was never
        // set reads back as null for client id and refresh token id.
        final String refreshTokenId = (String) token.getAttribute(REFRESH_TOKEN_ID_FIELD);

        final String grantId = token.getTokenId();
        final String clientId = (String) token.getAttribute(CLIENT_ID_FIELD);
        final Set<String> scope = getScope(token);
        final String realm = (String) token.getAttribute(REALM_FIELD);

        final Grant grant = new Grant(grantId, clientId, resourceOwnerId, realm, scope);
        return new GrantToken(grant, expiryTime, refreshTokenId);
    }

    private JsonValue getJsonContent(Token token) {
        final String data = blobUtils.getBlobAsString(token);
        if (data == null) {
            return null;
        }
        try {
            return JsonValue.json(serialisation.deserialise(data, Map.class));
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Limit 0 drops trailing empty strings. Duplicates collapse in the set, and order is not kept.
     * An absent or empty attribute yields an empty, immutable set.
     */
    private Set<String> getScope(Token token) {
        final String attribute = (String) token.getAttribute(SCOPE_FIELD);
        // For example, "a,,b," splits to `["a","","b"]`: the trailing empty element is dropped,
        // but an inner empty scope value is kept.
        return StringUtils.isEmpty(attribute)
                ? Collections.<String>emptySet()
                : new HashSet<>(Arrays.asList(attribute.split(",", 0)));
    }
}
