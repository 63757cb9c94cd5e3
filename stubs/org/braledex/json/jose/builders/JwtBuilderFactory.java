// Stand-in for the maker's JOSE library: the entry point for building and reading JWTs.
package org.braledex.json.jose.builders;

import java.security.Key;

import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;

/** Creates JWT builders and reads JWTs. */
public class JwtBuilderFactory {

    /** Returns a claims builder. */
    public JwtClaimsSetBuilder claims() {
        return new JwtClaimsSetBuilder();
    }

    /** Returns a builder of JWTs signed by the handler. */
    public SignedJwtBuilderImpl jws(SigningHandler signingHandler) {
        return new SignedJwtBuilderImpl(signingHandler);
    }

    /** Returns a builder of JWTs encrypted with the key. */
    public EncryptedJwtBuilder jwe(Key encryptionKey) {
        return new EncryptedJwtBuilder(encryptionKey);
    }

    /** Reads a JWT of the type from its compact serialization. */
    public <T extends Jwt> T reconstruct(String jwtString, Class<T> jwtClass) {
        return new JwtReconstruction().reconstructJwt(jwtString, jwtClass);
    }
}
