// Stand-in for the maker's JOSE library: reads a JWT from its compact serialization.
package org.braledex.json.jose.common;

import java.util.Map;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.util.DeflateUtils;
import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.exceptions.JwtReconstructionException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Utils;

/** Rebuilds JWT objects from strings: three parts make a JWS, five a JWE; "cty":"JWT" marks nesting. */
public class JwtReconstruction {

    /** Reads the JWT; throws JwtReconstructionException if it is malformed, InvalidJwtException if of another type. */
    public <T extends Jwt> T reconstructJwt(String jwtString, Class<T> jwtClass) {
        Jwt jwt;
        try {
            String[] parts = jwtString.split("\\.", -1);
            if (parts.length == 5) {
                JWEObject jwe = JWEObject.parse(jwtString);
                jwt = "JWT".equalsIgnoreCase(jwe.getHeader().getContentType()) ? new SignedThenEncryptedJwt(jwe) : new EncryptedJwt(jwe);
            } else if (parts.length == 3) {
                Map<String, Object> header = Utils.parseJson(new String(Utils.decodeBase64url(parts[0]),
                        Utils.CHARSET));
                JwsHeader jwsHeader = new JwsHeader(header);
                // Reading the algorithm rejects a missing or unknown "alg" here.
                jwsHeader.getAlgorithm();
                String signingInput = parts[0] + "." + parts[1];
                byte[] signature = Utils.decodeBase64url(parts[2]);
                if ("JWT".equalsIgnoreCase(jwsHeader.getContentType())) {
                    jwt = new EncryptedThenSignedJwt(jwsHeader, signingInput, signature);
                } else {
                    byte[] payload = Utils.decodeBase64url(parts[1]);
                    if ("DEF".equals(header.get("zip"))) {
                        payload = DeflateUtils.decompress(payload);
                    }
                    jwt = new SignedJwt(jwsHeader, new JwtClaimsSet(Utils.parseJson(new String(payload,
                            Utils.CHARSET))), signingInput, signature);
                }
            } else {
                throw new IllegalArgumentException("A JWT has three or five parts");
            }
        } catch (Exception e) {
            throw new JwtReconstructionException("Cannot read the JWT", e);
        }
        if (!jwtClass.isInstance(jwt)) {
            throw new InvalidJwtException("The JWT is not a " + jwtClass.getSimpleName());
        }
        return jwtClass.cast(jwt);
    }
}
