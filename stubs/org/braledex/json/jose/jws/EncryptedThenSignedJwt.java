// Stand-in for the maker's JOSE library: a JWS whose payload is an encrypted JWT.
package org.braledex.json.jose.jws;

/** A JWS that wraps a JWE ("cty":"JWT"); its claims stay inside the JWE. */
public class EncryptedThenSignedJwt extends SignedJwt {

    /** Creates the JWT read from its serialization. */
    public EncryptedThenSignedJwt(JwsHeader header, String signingInput, byte[] signature) {
        super(header, null, signingInput, signature);
    }
}
