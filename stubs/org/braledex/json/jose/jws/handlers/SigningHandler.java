// Stand-in for the maker's JOSE library: signs and verifies JWS signing input.
package org.braledex.json.jose.jws.handlers;

import org.braledex.json.jose.jws.JwsAlgorithm;

/** Signs data, or verifies a signature, with one key. */
public interface SigningHandler {

    /** Signs the data with the algorithm. */
    byte[] sign(JwsAlgorithm algorithm, byte[] data);

    /** Returns whether the signature over the data is valid for the algorithm. */
    boolean verify(JwsAlgorithm algorithm, byte[] data, byte[] signature);
}
