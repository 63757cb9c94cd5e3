package org.braledex.openam.oauth2.token.cts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.CTSPersistentStore;
import org.braledex.am.cts.api.filter.TokenFilterBuilder;
import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.am.cts.api.tokens.Token;
import org.braledex.am.cts.api.tokens.TokenType;
import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.json.JsonValue;
import org.braledex.openam.oauth2.cts.api.fields.OAuthTokenField;
import org.braledex.openam.utils.JsonValueBuilder;
import org.braledex.util.query.QueryFilter;

/**
 * Keeps OAuth2 tokens, given as JSON, in the core token store: the JSON is the token's blob and the
 * {@link OAuthTokenField}s are indexed for queries.
 */
@Singleton
public class OAuthTokenStore {

    private final CTSPersistentStore cts;

    @Inject
    public OAuthTokenStore(CTSPersistentStore cts) {
        this.cts = cts;
    }

    /**
     * Stores a new token.
     *
     * @param token The token's JSON, with its id in the "id" field.
     * @throws CoreTokenException If the store fails.
     */
    public void create(JsonValue token) throws CoreTokenException {
        cts.create(toToken(token));
    }

    /**
     * Reads a token.
     *
     * @param id The token's id.
     * @return The token's JSON, or null when there is no OAuth2 token with this id.
     * @throws CoreTokenException If the store fails.
     */
    public JsonValue read(String id) throws CoreTokenException {
        Token token = cts.read(id);
        return token == null || token.getType() != TokenType.OAUTH ? null : toJson(token);
    }

    /**
     * Replaces a stored token; a token that is no longer stored is not written again.
     *
     * @param token The token's new JSON.
     * @throws CoreTokenException If the token is not stored or the store fails.
     */
    public void update(JsonValue token) throws CoreTokenException {
        Token updated = toToken(token);
        cts.update(cts.read(updated.getTokenId()), updated);
    }

    /**
     * Deletes a token.
     *
     * @param id The token's id.
     * @throws CoreTokenException If the store fails.
     */
    public void delete(String id) throws CoreTokenException {
        cts.delete(id);
    }

    /**
     * Finds the OAuth2 tokens that match a filter on their indexed fields.
     *
     * @param filter The filter.
     * @return A JSON list of the tokens.
     * @throws CoreTokenException If the store fails.
     */
    public JsonValue query(QueryFilter<CoreTokenField> filter) throws CoreTokenException {
        List<Object> tokens = new ArrayList<>();
        for (Token token : cts.query(new TokenFilterBuilder().withQuery(QueryFilter.and(filter,
                QueryFilter.equalTo(CoreTokenField.TOKEN_TYPE, TokenType.OAUTH))).build())) {
            tokens.add(toJson(token).getObject());
        }
        return JsonValue.json(tokens);
    }

    private Token toToken(JsonValue json) {
        Token token = new Token(value(json, OAuthTokenField.ID), TokenType.OAUTH);
        for (OAuthTokenField field : OAuthTokenField.values()) {
            String value = value(json, field);
            if (field == OAuthTokenField.EXPIRY_TIME && value != null && Long.parseLong(value) > 0) {
                Calendar expiry = Calendar.getInstance();
                expiry.setTimeInMillis(Long.parseLong(value));
                token.setExpiryTimestamp(expiry);
            } else if (field != OAuthTokenField.ID && field != OAuthTokenField.EXPIRY_TIME && value != null) {
                token.setAttribute(field.getField(), value);
            }
        }
        token.setBlob(json.toString().getBytes(StandardCharsets.UTF_8));
        return token;
    }

    private JsonValue toJson(Token token) {
        return JsonValueBuilder.toJsonValue(new String(token.getBlob(), StandardCharsets.UTF_8));
    }

    /**
     * A field holds one string, or a list whose only item is that string; anything else indexes nothing.
     */
    private String value(JsonValue json, OAuthTokenField field) {
        JsonValue value = json.get(field.getOAuthField());
        if (value.isCollection() && value.size() == 1) {
            value = JsonValue.json(value.asCollection(Object.class).iterator().next());
        }
        return value.isString() ? value.asString() : null;
    }
}
