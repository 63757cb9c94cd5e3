package org.braledex.openam.oauth2;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.openam.utils.JsonValueBuilder;

/**
 * Helpers for OAuth2 requests.
 */
public class OAuth2Utils {

    /**
     * Returns the proof-of-possession confirmation key that the client sent as the base64url-encoded JWK
     * of the {@code cnf_key} parameter.
     *
     * @param request The OAuth2 request.
     * @return The confirmation claim value {@code {"jwk": ...}}, or null when the request has none.
     */
    public JsonValue getConfirmationKey(OAuth2Request request) {
        String cnfKey = request.getParameter("cnf_key");
        if (cnfKey == null) {
            return null;
        }
        String jwk = new String(Base64.getUrlDecoder().decode(cnfKey), StandardCharsets.UTF_8);
        return json(object(field("jwk", JsonValueBuilder.toJsonValue(jwk).getObject())));
    }
}
