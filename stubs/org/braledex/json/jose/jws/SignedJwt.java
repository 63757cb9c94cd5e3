// Stand-in for the maker's JOSE library: a signed JWT (JWS compact serialization).
package org.braledex.json.jose.jws;

import java.io.IOException;

import com.nimbusds.jose.util.DeflateUtils;
import org.braledex.json.jose.exceptions.JwsSigningException;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Utils;

/** A JWS whose payload is a claims set; a "zip":"DEF" header deflates the payload. */
public class SignedJwt implements Jwt {

    private final JwsHeader header;
    private final JwtClaimsSet claimsSet;
    private final SigningHandler signingHandler;
    private String signingInput;
    private byte[] signature;

    /** Creates a JWT to be signed by the handler when built. */
    public SignedJwt(JwsHeader header, JwtClaimsSet claimsSet, SigningHandler signingHandler) {
        this.header = header;
        this.claimsSet = claimsSet;
        this.signingHandler = signingHandler;
    }

    /** Creates a JWT read from its serialization. */
    public SignedJwt(JwsHeader header, JwtClaimsSet claimsSet, String signingInput, byte[] signature) {
        this(header, claimsSet, (SigningHandler) null);
        this.signingInput = signingInput;
        this.signature = signature;
    }

    @Override
    public JwsHeader getHeader() {
        return header;
    }

    @Override
    public JwtClaimsSet getClaimsSet() {
        return claimsSet;
    }

    @Override
    public String build() {
        if (signingHandler != null) {
            signingInput = Utils.base64url(Utils.toJson(header.getParameters()).getBytes(Utils.CHARSET)) + "."
                    + Utils.base64url(payload());
            signature = signingHandler.sign(header.getAlgorithm(), signingInput.getBytes(Utils.CHARSET));
        }
        return signingInput + "." + Utils.base64url(signature);
    }

    /** Returns whether the handler accepts the signature. */
    public boolean verify(SigningHandler handler) {
        if (signingInput == null) {
            build();
        }
        return handler.verify(header.getAlgorithm(), signingInput.getBytes(Utils.CHARSET), signature);
    }

    /** Returns the payload bytes: the claims, or the nested JWT. */
    protected byte[] payload() {
        byte[] payload = claimsSet.build().getBytes(Utils.CHARSET);
        try {
            return "DEF".equals(header.getParameters().get("zip")) ? DeflateUtils.compress(payload) : payload;
        } catch (IOException e) {
            throw new JwsSigningException("Cannot compress the payload", e);
        }
    }
}
