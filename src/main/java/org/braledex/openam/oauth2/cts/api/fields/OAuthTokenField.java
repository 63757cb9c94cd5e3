package org.braledex.openam.oauth2.cts.api.fields;

import org.braledex.am.cts.api.tokens.CoreTokenField;

/**
 * The fields of an OAuth2 token: its JSON name and the core token store field that indexes it.
 */
public enum OAuthTokenField {
    /** The token's id. */
    ID("id", CoreTokenField.TOKEN_ID),
    /** The resource owner's name. */
    USER_NAME("userName", CoreTokenField.USER_ID),
    /** The token's expiry, in milliseconds since the epoch. */
    EXPIRY_TIME("expireTime", CoreTokenField.EXPIRY_DATE),
    /** The client's id. */
    CLIENT_ID("clientID", CoreTokenField.STRING_NINE),
    /** The realm's path. */
    REALM("realm", CoreTokenField.STRING_EIGHT),
    /** The kind of token, such as "access_token". */
    TOKEN_NAME("tokenName", CoreTokenField.STRING_TEN),
    /** The id of the grant the token belongs to. */
    AUTH_GRANT_ID("authGrantId", CoreTokenField.STRING_FIFTEEN),
    /** The granted scope. */
    SCOPE("scope", CoreTokenField.STRING_SEVEN);

    private final String oAuthField;
    private final CoreTokenField field;

    OAuthTokenField(String oAuthField, CoreTokenField field) {
        this.oAuthField = oAuthField;
        this.field = field;
    }

    /**
     * Returns the field's name in the token's JSON.
     *
     * @return The JSON name.
     */
    public String getOAuthField() {
        return oAuthField;
    }

    /**
     * Returns the core token store field that indexes this field.
     *
     * @return The core token field.
     */
    public CoreTokenField getField() {
        return field;
    }
}
