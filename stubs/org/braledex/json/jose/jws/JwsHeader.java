// Stand-in for the maker's JOSE library: a JWS header.
package org.braledex.json.jose.jws;

import java.util.Map;

import org.braledex.json.jose.jwt.JwtHeader;

/** The header of a JWS. */
public class JwsHeader extends JwtHeader {

    /** Creates a header over the parameters. */
    public JwsHeader(Map<String, Object> parameters) {
        super(parameters);
    }

    /** Returns the "alg" parameter. */
    public JwsAlgorithm getAlgorithm() {
        return JwsAlgorithm.parseAlgorithm((String) parameters.get("alg"));
    }
}
