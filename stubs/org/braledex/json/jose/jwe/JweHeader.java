// Stand-in for the maker's JOSE library: a JWE header.
package org.braledex.json.jose.jwe;

import java.util.Map;

import org.braledex.json.jose.jwt.JwtHeader;

/** The header of a JWE. */
public class JweHeader extends JwtHeader {

    /** Creates a header over the parameters. */
    public JweHeader(Map<String, Object> parameters) {
        super(parameters);
    }

    /** Returns the "alg" parameter. */
    public JweAlgorithm getAlgorithm() {
        return JweAlgorithm.parseAlgorithm((String) parameters.get("alg"));
    }

    /** Returns the "enc" parameter. */
    public EncryptionMethod getEncryptionMethod() {
        return EncryptionMethod.parseMethod((String) parameters.get("enc"));
    }
}
