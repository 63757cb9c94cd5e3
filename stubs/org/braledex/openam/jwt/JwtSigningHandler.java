// Stand-in for the platform's JWT helpers: signs claims with the active key of a purpose.
package org.braledex.openam.jwt;

import org.braledex.json.jose.builders.JwsHeaderBuilder;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.exceptions.JwsSigningException;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithmType;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.NOPSigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;

/** Builds signed JWTs; asymmetric keys put their stable id in "kid". */
public class JwtSigningHandler {

    private final JwtSigningOptions options;

    /** Creates the handler. */
    public JwtSigningHandler(JwtSigningOptions options) {
        this.options = options;
    }

    /** Returns a builder of the claims signed with the purpose's active key; JwsSigningException if there is none. */
    public SignedJwtBuilderImpl signJwt(JwtClaimsSet claims, Purpose<SigningKey> purpose) {
        JwsAlgorithm algorithm = options.getAlgorithm();
        if (algorithm == JwsAlgorithm.NONE) {
            return new JwtBuilderFactory().jws(new NOPSigningHandler()).headers().alg(algorithm).done().claims(claims);
        }
        try {
            SigningKey key = options.getSecretsProvider().getActiveSecret(purpose).getOrThrowIfInterrupted();
            JwsHeaderBuilder header = new JwtBuilderFactory()
                    .jws(new SigningManager().newSigningHandler(key.export(KeyFormatRaw.INSTANCE)))
                    .headers().alg(algorithm);
            if (algorithm.getAlgorithmType() != JwsAlgorithmType.HMAC) {
                header.kid(key.getStableId());
            }
            return header.done().claims(claims);
        } catch (NoSuchSecretException e) {
            throw new JwsSigningException("No signing key for " + purpose.getLabel(), e);
        }
    }
}
