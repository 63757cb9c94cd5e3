package org.braledex.openidconnect;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.braledex.openam.core.realms.Realm;

/**
 * Derives the session id ({@code sid}) a client sees for a session, so that clients cannot link their sids.
 */
public class OidcSidHandler {

    /**
     * Returns the client's sid for a session.
     *
     * @param realm The client's realm.
     * @param clientId The client's id.
     * @param sessionOidcSid The session's own OIDC sid.
     * @return The base64url SHA-256 digest of the realm, client and session sid, or null when the session has no sid.
     */
    public String getOidcSid(Realm realm, String clientId, String sessionOidcSid) {
        if (sessionOidcSid == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (realm.asPath() + "|" + clientId + "|" + sessionOidcSid).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
