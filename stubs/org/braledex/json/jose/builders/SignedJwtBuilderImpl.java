// Stand-in for the maker's JOSE library: builds a signed JWT.
package org.braledex.json.jose.builders;

import java.security.Key;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/** Builds a JWT signed by a handler, optionally then encrypted. */
public class SignedJwtBuilderImpl {

    private final SigningHandler signingHandler;
    private final Map<String, Object> header = new LinkedHashMap<>(Map.of("typ", "JWT"));
    private JwtClaimsSet claimsSet;

    /** Creates a builder that signs with the handler. */
    public SignedJwtBuilderImpl(SigningHandler signingHandler) {
        this.signingHandler = signingHandler;
    }

    /** Returns the header builder. */
    public JwsHeaderBuilder headers() {
        return new JwsHeaderBuilder(this, header);
    }

    /** Sets the claims. */
    public SignedJwtBuilderImpl claims(JwtClaimsSet claims) {
        this.claimsSet = claims;
        return this;
    }

    /** Returns the signed JWT. */
    public SignedJwt asJwt() {
        return new SignedJwt(new JwsHeader(header), claimsSet, signingHandler);
    }

    /** Returns the signed JWT's compact serialization. */
    public String build() {
        return asJwt().build();
    }

    /** Returns a builder that encrypts this signed JWT with the key. */
    public SignedThenEncryptedJwtBuilder encrypt(Key encryptionKey) {
        return new SignedThenEncryptedJwtBuilder(this, encryptionKey);
    }
}
