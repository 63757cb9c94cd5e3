// Stand-in for the maker's JOSE library: the JOSE header common to JWS and JWE.
package org.braledex.json.jose.jwt;

import java.util.LinkedHashMap;
import java.util.Map;

/** A JOSE header held as its JSON parameters. */
public class JwtHeader {

    /** The header parameters. */
    protected final Map<String, Object> parameters;

    /** Creates a header over the parameters. */
    public JwtHeader(Map<String, Object> parameters) {
        this.parameters = new LinkedHashMap<>(parameters);
    }

    /** Returns the "kid" parameter, or null. */
    public String getKeyId() {
        return (String) parameters.get("kid");
    }

    /** Returns the "cty" parameter, or null. */
    public String getContentType() {
        return (String) parameters.get("cty");
    }

    /** Returns the parameters as a map. */
    public Map<String, Object> getParameters() {
        return parameters;
    }
}
