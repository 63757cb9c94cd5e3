/*
 * Converts legacy stateless token metadata to and from CTS token rows. toToken creates an
 * OAUTH_STATELESS token keyed by the JWT id, then copies the owner, the expiry and the string
 * fields into fixed columns. fromToken reads the same columns back. A missing expiry becomes -1,
 * and the comma-joined scope is split back into a set. The two methods share the column mapping
 * through the static fields, so a column changed for one direction must be changed for the other.
 */
package org.braledex.openam.oauth2.token.stateless;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.braledex.am.cts.adapters.TokenAdapter;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenFactory;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.openam.oauth2.cts.api.fields.OAuthTokenField;
import org.braledex.openam.utils.Time;
import org.braledex.openam.utils.TimeUtils;

/**
 * Stores legacy stateless token metadata in the CTS, in the columns of stateful OAuth2 tokens.
 */
public class LegacyStatelessMetadataTokenAdapter implements TokenAdapter<LegacyStatelessMetadataToken> {

    /** The column of the grant id. */
    public static final CoreTokenField GRANT_ID_FIELD = OAuthTokenField.AUTH_GRANT_ID.getField();
    /** The column of the realm path. */
    public static final CoreTokenField REALM_FIELD = OAuthTokenField.REALM.getField();
    private static final CoreTokenField CLIENT_ID_FIELD = OAuthTokenField.CLIENT_ID.getField();
    private static final CoreTokenField SCOPE_FIELD = OAuthTokenField.SCOPE.getField();
    private static final CoreTokenField NAME_FIELD = OAuthTokenField.TOKEN_NAME.getField();
    /**
     * The grant type has no OAuth column of its own, so it is stored in the generic first string
     * column, and fromToken reads it back from there.
     */
    private static final CoreTokenField GRANT_TYPE_FIELD = CoreTokenField.STRING_ONE;

    private final TokenFactory tokenFactory;

    /**
     * Constructs the adapter.
     *
     * @param tokenFactory A non-null TokenFactory.
     */
    @Inject
    public LegacyStatelessMetadataTokenAdapter(TokenFactory tokenFactory) {
        this.tokenFactory = tokenFactory;
    }

    @Override
    public Token toToken(LegacyStatelessMetadataToken metadata) {
        // The CTS token id is the JWT id (jti), not the serialised JWT, so a row can be found from
        // a token's jti alone.
        final Token token = tokenFactory.create(metadata.getId(), TokenType.OAUTH_STATELESS);
        token.setUserId(metadata.getResourceOwnerId());
        // An expiry of -1 leaves the expiry timestamp unset, and fromToken turns an unset
        // timestamp back into -1, so "no expiry" survives the round trip.
        if (metadata.getExpiryTime() != -1L) {
            // A UTC calendar with the root locale holds the instant without depending on the
            // server's default zone or locale.
            final Calendar calendar = Time.getCalendarInstance(TimeUtils.UTC, Locale.ROOT);
            calendar.setTimeInMillis(metadata.getExpiryTime());
            token.setExpiryTimestamp(calendar);
        }
        token.setAttribute(GRANT_ID_FIELD, metadata.getGrantId());
        token.setAttribute(CLIENT_ID_FIELD, metadata.getClientId());
        // The scope set is stored as one comma-joined string. For example, {openid, profile}
        // becomes "openid,profile", in the set's iteration order.
        token.setAttribute(SCOPE_FIELD, StringUtils.join(metadata.getScope(), ','));
        token.setAttribute(REALM_FIELD, metadata.getRealm());
        token.setAttribute(NAME_FIELD, metadata.getName());
        token.setAttribute(GRANT_TYPE_FIELD, metadata.getGrantType());
        return token;
    }

    @Override
    public LegacyStatelessMetadataToken fromToken(Token token) {
        final Calendar expiry = token.getExpiryTimestamp();
        // An absent or empty scope column gives an empty set; splitting "" would give {""}
        // instead. Otherwise "openid,profile" splits back into {openid, profile}.
        final String scope = token.getAttribute(SCOPE_FIELD);
        return new LegacyStatelessMetadataToken(token.getTokenId(), token.getUserId(),
                expiry == null ? -1L : expiry.getTimeInMillis(), token.getAttribute(GRANT_ID_FIELD),
                token.getAttribute(CLIENT_ID_FIELD),
                scope == null || scope.isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(scope.split(","))),
                token.getAttribute(REALM_FIELD), token.getAttribute(NAME_FIELD), token.getAttribute(GRANT_TYPE_FIELD));
    }
}
