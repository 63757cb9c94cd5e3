// Stand-in for the platform's JWT helpers: decrypts signed-then-encrypted JWTs with the valid keys of a purpose.
package org.braledex.openam.jwt;

import java.security.Key;
import java.util.List;
import java.util.stream.Collectors;

import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.openam.jwt.exceptions.DecryptionFailedException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.DataDecryptionKey;

/** Checks the JWE's algorithms against the options, then tries each valid key. */
public class JwtDecryptionHandler {

    private final JwtEncryptionOptions options;

    /** Creates the handler. */
    public JwtDecryptionHandler(JwtEncryptionOptions options) {
        this.options = options;
    }

    /** Returns the signed JWT inside the JWE. */
    public SignedJwt decryptJwe(EncryptedJwt jwe, Purpose<DataDecryptionKey> purpose)
            throws DecryptionFailedException {
        if (!(jwe instanceof SignedThenEncryptedJwt)) {
            throw new DecryptionFailedException("The JWE does not hold a signed JWT");
        }
        if (jwe.getHeader().getAlgorithm() != options.getEncryptionAlgorithm()
                || jwe.getHeader().getEncryptionMethod() != options.getEncryptionMethod()) {
            throw new DecryptionFailedException("The JWE algorithm or encryption method is not the one expected");
        }
        List<Key> keys = options.getSecretsProvider().getValidSecrets(purpose).getOrThrowIfInterrupted()
                .map(key -> key.reveal(raw -> raw)).collect(Collectors.toList());
        for (Key key : keys) {
            try {
                jwe.decrypt(key);
                return ((SignedThenEncryptedJwt) jwe).getSignedJwt();
            } catch (JweException e) {
                // Try the next key.
            }
        }
        throw new DecryptionFailedException("No key of " + purpose.getLabel() + " decrypts the JWE");
    }
}
