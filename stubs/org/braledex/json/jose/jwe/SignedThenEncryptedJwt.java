// Stand-in for the maker's JOSE library: a JWE whose payload is a signed JWT.
package org.braledex.json.jose.jwe;

import java.security.Key;

import com.nimbusds.jose.JWEObject;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/** A nested JWT ("cty":"JWT"): signed first, then encrypted. */
public class SignedThenEncryptedJwt extends EncryptedJwt {

    private SignedJwt signedJwt;

    /** Creates a JWT that encrypts the signed JWT with the key when built. */
    public SignedThenEncryptedJwt(JweHeader header, SignedJwt signedJwt, Key encryptionKey) {
        super(header, null, encryptionKey);
        this.signedJwt = signedJwt;
    }

    /** Creates a JWT read from its serialization. */
    public SignedThenEncryptedJwt(JWEObject jweObject) {
        super(jweObject);
    }

    /** Returns the signed JWT, or null while it is encrypted. */
    public SignedJwt getSignedJwt() {
        return signedJwt;
    }

    @Override
    public JwtClaimsSet getClaimsSet() {
        return signedJwt == null ? null : signedJwt.getClaimsSet();
    }

    @Override
    protected String payload() {
        return signedJwt.build();
    }

    @Override
    protected void readPayload(String payload) {
        signedJwt = new JwtReconstruction().reconstructJwt(payload, SignedJwt.class);
    }
}
