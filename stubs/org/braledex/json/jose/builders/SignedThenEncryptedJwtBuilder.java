// Stand-in for the maker's JOSE library: builds a signed-then-encrypted JWT.
package org.braledex.json.jose.builders;

import java.security.Key;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.jose.jwe.JweHeader;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;

/** Encrypts a signed JWT; the header carries "cty":"JWT". */
public class SignedThenEncryptedJwtBuilder {

    private final SignedJwtBuilderImpl signedJwtBuilder;
    private final Key encryptionKey;
    private final Map<String, Object> header = new LinkedHashMap<>(Map.of("cty", "JWT"));

    SignedThenEncryptedJwtBuilder(SignedJwtBuilderImpl signedJwtBuilder, Key encryptionKey) {
        this.signedJwtBuilder = signedJwtBuilder;
        this.encryptionKey = encryptionKey;
    }

    /** Returns the header builder. */
    public JweHeaderBuilder<SignedThenEncryptedJwtBuilder> headers() {
        return new JweHeaderBuilder<>(this, header);
    }

    /** Returns the JWT. */
    public SignedThenEncryptedJwt asJwt() {
        return new SignedThenEncryptedJwt(new JweHeader(header), signedJwtBuilder.asJwt(), encryptionKey);
    }

    /** Returns the JWT's compact serialization. */
    public String build() {
        return asJwt().build();
    }
}
