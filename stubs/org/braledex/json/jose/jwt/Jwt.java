// Stand-in for the maker's JOSE library: a JWT of any kind.
package org.braledex.json.jose.jwt;

/** A signed, encrypted or nested JWT. */
public interface Jwt {

    /** Returns the JOSE header. */
    JwtHeader getHeader();

    /** Returns the claims, or null while they are encrypted. */
    JwtClaimsSet getClaimsSet();

    /** Returns the compact serialization. */
    String build();
}
