package org.braledex.openam.social.idp;

/**
 * Describes what we expect to receive from the userInfo endpoint so we can control whether to parse it or verify it.
 */
public enum UserInfoResponseType {
    /**
     * The response will be normal JSON and we can parse it as required.
     */
    JSON,
    /**
     * The client is expected to sign the response so we should instantiate a {@link org.braledex.json.jose.jws.SignedJwt} verifying
     * the signature and still using Jackson to extract the information we're interested in.
     */
    SIGNED_JWT,
    /**
     * The client is expected to encrypt and sign the response and we should detect whether it's a {@link org.braledex.json.jose.jwe.EncryptedJwt}
     * or an encrypted {@link org.braledex.json.jose.jws.SignedJwt} and decrypt and verify then extract the information
     * as required.
     */
    SIGNED_THEN_ENCRYPTED_JWT
}
