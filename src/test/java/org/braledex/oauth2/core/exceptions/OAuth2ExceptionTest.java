package org.braledex.oauth2.core.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.tokenexchange.exceptions.UnsupportedTokenExchangerException;
import org.braledex.oauth2.restlet.OAuth2ChfException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.OAuth2Constants;
import org.junit.jupiter.api.Test;

class OAuth2ExceptionTest {

    @Test
    void errorResponseCarriesRedirectUriAndEncodedState() {
        OAuth2Request request = new OAuth2Request(Realm.root(),
                Map.of("redirect_uri", "https://client.example/cb", "state", "x\"<y>&"));

        OAuth2ChfException chf = new InvalidGrantException().toChfException(request);

        assertEquals(400, chf.getStatusCode());
        assertEquals("invalid_grant", chf.getError());
        assertEquals("The provided access grant is invalid, expired, or revoked.", chf.getMessage());
        assertEquals("https://client.example/cb", chf.getRedirectUri());
        assertEquals("x&#x22;&#x3c;y&#x3e;&#x26;", chf.getState());
        assertEquals(OAuth2Constants.UrlLocation.QUERY, chf.getParameterLocation());
    }

    @Test
    void eachExceptionHasItsStatusAndCode() {
        OAuth2Request request = new OAuth2Request(Realm.root(), Map.of());
        Object[][] cases = {
            {new ServerException("x"), 500, "server_error"},
            {new NotFoundException("x"), 404, "not_found"},
            {new InvalidClientException("x"), 401, "invalid_client"},
            {new InvalidRequestException("x"), 400, "invalid_request"},
            {new AccessDeniedException("x"), 400, "access_denied"},
            {new ExpiredTokenException(), 400, "expired_token"},
            {new UnsupportedTokenExchangerException("x"), 400, "unsupported_token_exchanger"},
        };
        for (Object[] c : cases) {
            OAuth2ChfException chf = ((OAuth2Exception) c[0]).toChfException(request);
            assertEquals(c[1], chf.getStatusCode());
            assertEquals(c[2], chf.getError());
            assertNull(chf.getRedirectUri());
            assertNull(chf.getState());
        }
    }

    @Test
    void nonStringStateFails() {
        OAuth2Request request = new OAuth2Request(Realm.root(), Map.of("state", 42));
        assertThrows(ClassCastException.class, () -> new ServerException("x").toChfException(request));
    }
}
