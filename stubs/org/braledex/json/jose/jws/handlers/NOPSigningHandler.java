// Stand-in for the maker's JOSE library: the handler of unsecured ("none") JWTs.
package org.braledex.json.jose.jws.handlers;

import org.braledex.json.jose.jws.JwsAlgorithm;

/** Gives an empty signature and accepts only unsecured JWTs. */
public class NOPSigningHandler implements SigningHandler {

    @Override
    public byte[] sign(JwsAlgorithm algorithm, byte[] data) {
        return new byte[0];
    }

    @Override
    public boolean verify(JwsAlgorithm algorithm, byte[] data, byte[] signature) {
        return algorithm == JwsAlgorithm.NONE && signature.length == 0;
    }
}
