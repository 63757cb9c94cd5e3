// Stand-in for the platform's secrets utilities.
package org.braledex.openam.secrets;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;

/** Helpers for secrets. */
public final class SecretsUtils {

    private SecretsUtils() {
    }

    /** Returns a key id that stays the same for the same use, label and public key: a SHA-256 digest. */
    public static String getStaticId(String use, String label, PublicKey publicKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((use + "|" + label + "|").getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest(publicKey.getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
