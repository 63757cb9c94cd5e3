package org.braledex.openam.oauth2.token.grantset;

import org.braledex.am.cts.api.tokens.CoreTokenField;
import org.braledex.openam.oauth2.cts.api.fields.OAuthTokenField;

/**
 * Contains the field names for the grant set token type.
 */
enum GrantSetTokenField {
    /**
     * The ID of the grant set token.
     */
    ID(OAuthTokenField.ID),
    /**
     * The ID of the OAuth2 Client the grant set was created for.
     */
    CLIENT_ID(OAuthTokenField.CLIENT_ID),
    /**
     * The username of the resource owner who approved the grant set.
     */
    RESOURCE_OWNER(OAuthTokenField.USER_NAME),
    /**
     * The name of the realm the grant set was created in.
     */
    REALM(OAuthTokenField.REALM),
    /**
     * A JSON array containing all authorizations within the grant set.
     */
    AUTHORIZATIONS(CoreTokenField.MULTI_STRING_THREE);

    private final CoreTokenField coreTokenField;

    /**
     * Resolves the shared OAuth field to its core store field once, so getField never consults
     * OAuthTokenField again.
     */
    GrantSetTokenField(OAuthTokenField oAuthTokenField) {
        this.coreTokenField = oAuthTokenField.getField();
    }

    /**
     * For fields with no OAuth counterpart, such as AUTHORIZATIONS, which maps straight onto a
     * core store field.
     */
    GrantSetTokenField(CoreTokenField coreTokenField) {
        this.coreTokenField = coreTokenField;
    }

    /**
     * Gets the OpenAM field for the OAuth2 field.
     *
     * @return the OpenAM field.
     */
    public CoreTokenField getField() {
        return coreTokenField;
    }

    @Override
    public String toString() {
        // Printing a constant gives the store field's name, not the enum constant's name.
        return getField().toString();
    }

}
