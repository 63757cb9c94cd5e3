// Stand-in for the platform's JWT helpers: encrypts signed JWTs with the active key of a purpose.
package org.braledex.openam.jwt;

import org.braledex.json.jose.builders.JweHeaderBuilder;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.builders.SignedThenEncryptedJwtBuilder;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;

/** Builds signed-then-encrypted JWTs; public keys put their stable id in "kid". */
public class JwtEncryptionHandler {

    private final JwtEncryptionOptions options;

    /** Creates the handler. */
    public JwtEncryptionHandler(JwtEncryptionOptions options) {
        this.options = options;
    }

    /** Returns the signed JWT encrypted with the purpose's active key. */
    public Jwt encryptJwt(SignedJwtBuilderImpl signedJwt, Purpose<DataEncryptionKey> purpose)
            throws NoSuchSecretException {
        DataEncryptionKey key = options.getSecretsProvider().getActiveSecret(purpose).getOrThrowIfInterrupted();
        JweHeaderBuilder<SignedThenEncryptedJwtBuilder> header = signedJwt
                .encrypt(key.export(KeyFormatRaw.INSTANCE))
                .headers()
                .alg(options.getEncryptionAlgorithm())
                .enc(options.getEncryptionMethod());
        if (key.getPublicKey().isPresent()) {
            header.kid(key.getStableId());
        }
        return header.done().asJwt();
    }
}
