// Stand-in for the platform's fingerprint helper: SHA-256 over JCA.
package org.braledex.openam.shared.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.braledex.util.encode.Base64url;

/** One-way fingerprints of secret values. */
public final class Fingerprints {

    private Fingerprints() {
    }

    /** The base64url SHA-256 digest of the value. */
    public static String generate(String value) {
        try {
            return Base64url.encode(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
