/*
 * Checks that InvalidGrantException, turned into a CHF exception for a request, carries status
 * 400, the "invalid_grant" code, its default message, the request's redirect_uri and an
 * HTML-encoded state, and reports QUERY as the parameter location.
 */
package org.braledex.oauth2.core.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.restlet.OAuth2ChfException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.junit.jupiter.api.Test;

class OAuth2ExceptionTest {

    @Test
    void errorResponseCarriesRedirectUriAndEncodedState() {
        // The state mixes a quote, angle brackets and an ampersand with plain letters so that the
        // encoding of each can be checked.
        OAuth2Request request = new OAuth2Request(Realm.root(),
                Map.of("redirect_uri", "https://client.example/cb", "state", "x\"<y>&"));

        OAuth2ChfException chf = new InvalidGrantException().toChfException(request);

        assertEquals(400, chf.getStatusCode());
        assertEquals("invalid_grant", chf.getError());
        assertEquals("The provided access grant is invalid, expired, or revoked.", chf.getMessage());
        assertEquals("https://client.example/cb", chf.getRedirectUri());
        // Each special character becomes a hex character reference, such as '"' to "&#x22;", while
        // the letters x and y stay as they are.
        assertEquals("x&#x22;&#x3c;y&#x3e;&#x26;", chf.getState());
        assertEquals(OAuth2Constants.UrlLocation.QUERY, chf.getParameterLocation());
    }
}
