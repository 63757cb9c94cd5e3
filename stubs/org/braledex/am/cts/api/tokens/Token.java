// Stand-in for the platform's core token store token: an id, a type and values per CoreTokenField.
package org.braledex.am.cts.api.tokens;

import java.util.Calendar;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.braledex.am.cts.api.ETag;

/**
 * A token held in the core token store.
 */
public class Token {

    private final Map<CoreTokenField, Object> attributes = new EnumMap<>(CoreTokenField.class);
    private final ETag etag;

    /**
     * Creates a token with an id and a type.
     */
    public Token(String tokenId, TokenType type) {
        attributes.put(CoreTokenField.TOKEN_ID, tokenId);
        attributes.put(CoreTokenField.TOKEN_TYPE, type);
        this.etag = null;
    }

    /**
     * Copies a token and gives the copy the ETag.
     */
    public Token(Token token, ETag etag) {
        token.attributes.forEach((field, value) -> attributes.put(field, value instanceof Set
                ? new LinkedHashSet<>((Set<?>) value)
                : value instanceof Calendar ? ((Calendar) value).clone() : value));
        this.etag = etag;
    }

    /**
     * The token id.
     */
    public String getTokenId() {
        return getAttribute(CoreTokenField.TOKEN_ID);
    }

    /**
     * The token type.
     */
    public TokenType getType() {
        return getAttribute(CoreTokenField.TOKEN_TYPE);
    }

    /**
     * The user the token belongs to.
     */
    public String getUserId() {
        return getAttribute(CoreTokenField.USER_ID);
    }

    /**
     * Sets the user the token belongs to.
     */
    public void setUserId(String userId) {
        setAttribute(CoreTokenField.USER_ID, userId);
    }

    /**
     * When the token expires, or null if it does not.
     */
    public Calendar getExpiryTimestamp() {
        return getAttribute(CoreTokenField.EXPIRY_DATE);
    }

    /**
     * Sets when the token expires.
     */
    public void setExpiryTimestamp(Calendar expiry) {
        setAttribute(CoreTokenField.EXPIRY_DATE, expiry);
    }

    /**
     * The binary content.
     */
    public byte[] getBlob() {
        return getAttribute(CoreTokenField.BLOB);
    }

    /**
     * Sets the binary content.
     */
    public void setBlob(byte[] blob) {
        setAttribute(CoreTokenField.BLOB, blob);
    }

    /**
     * Sets a field; null clears it.
     */
    public void setAttribute(CoreTokenField field, Object value) {
        if (value == null) {
            attributes.remove(field);
        } else {
            attributes.put(field, value);
        }
    }

    /**
     * The value of a field, or null.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(CoreTokenField field) {
        return (T) attributes.get(field);
    }

    /**
     * Adds a value to a multi-valued field.
     */
    @SuppressWarnings("unchecked")
    public void setMultiAttribute(CoreTokenField field, String value) {
        ((Set<String>) attributes.computeIfAbsent(field, f -> new LinkedHashSet<String>())).add(value);
    }

    /**
     * The values of a multi-valued field.
     */
    public Set<String> getMultiAttribute(CoreTokenField field) {
        Set<String> values = getAttribute(field);
        return values == null ? Collections.emptySet() : values;
    }

    /**
     * The ETag of the stored version this token was read as, if any.
     */
    public Optional<ETag> getETag() {
        return Optional.ofNullable(etag);
    }
}
