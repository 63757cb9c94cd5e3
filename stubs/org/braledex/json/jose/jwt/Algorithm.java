// Stand-in for the maker's JOSE library: a JWA algorithm.
package org.braledex.json.jose.jwt;

/** A JOSE algorithm with its JWA wire name. */
public interface Algorithm {

    /** Returns the name used in the "alg" or "enc" header. */
    String getJwaAlgorithmName();
}
