// Stand-in for the maker's JOSE library: builds an encrypted JWT.
package org.braledex.json.jose.builders;

import java.security.Key;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.JweHeader;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/** Builds a JWT whose claims are encrypted with a key. */
public class EncryptedJwtBuilder {

    private final Key encryptionKey;
    private final Map<String, Object> header = new LinkedHashMap<>(Map.of("typ", "JWT"));
    private JwtClaimsSet claimsSet;

    EncryptedJwtBuilder(Key encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /** Returns the header builder. */
    public JweHeaderBuilder<EncryptedJwtBuilder> headers() {
        return new JweHeaderBuilder<>(this, header);
    }

    /** Sets the claims. */
    public EncryptedJwtBuilder claims(JwtClaimsSet claims) {
        this.claimsSet = claims;
        return this;
    }

    /** Returns the encrypted JWT. */
    public EncryptedJwt asJwt() {
        return new EncryptedJwt(new JweHeader(header), claimsSet, encryptionKey);
    }
}
