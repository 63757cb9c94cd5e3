package org.braledex.openam.oauth2;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.SigningKey;

/**
 * Constants shared by the OAuth2 and OpenID Connect code.
 */
public final class OAuth2Constants {

    private OAuth2Constants() {
    }

    /**
     * Where the parameters of an error response are placed.
     */
    public enum UrlLocation {
        /** In the query string. */
        QUERY
    }

    /**
     * The secret purposes the provider uses when it acts as a client (relying party) of another provider.
     */
    public static final class ClientPurpose {

        private ClientPurpose() {
        }

        /** Signs the JWTs the provider sends as a relying party (request objects, client assertions). */
        public static final Purpose<SigningKey> AM_AS_RELYING_PARTY_JWT_AUTHENTICITY_SIGNING =
                Purpose.purpose("am.services.oauth2.rp.jwt.authenticity.signing", SigningKey.class);
        /** The client key for mutual TLS client authentication. */
        public static final Purpose<SigningKey> MTLS_CLIENT_AUTHN =
                Purpose.purpose("am.services.oauth2.rp.mtls.client.authn", SigningKey.class);
        /** Decrypts the ID tokens a provider encrypts for the relying party. */
        public static final Purpose<DataDecryptionKey> RP_ID_TOKEN_ENCRYPTION =
                Purpose.purpose("am.services.oauth2.rp.id.token.encryption", DataDecryptionKey.class);
        /** Encrypts the JWTs the relying party sends to a provider. */
        public static final Purpose<DataEncryptionKey> AM_RELYING_PARTY_JWT_ENCRYPTION =
                Purpose.purpose("am.services.oauth2.rp.jwt.encryption", DataEncryptionKey.class);
    }

    /**
     * The secret purposes of the remote consent agent.
     */
    public static final class RemoteConsentAgentPurpose {

        private RemoteConsentAgentPurpose() {
        }

        /**
         * The provider's purpose for signing remote consent requests with the given algorithm's key type.
         *
         * @param algorithm The signing algorithm.
         * @return The signing purpose.
         */
        public static Purpose<SigningKey> forSigning(JwsAlgorithm algorithm) {
            return Purpose.purpose("am.services.oauth2.remote.consent.request.signing."
                    + algorithm.getAlgorithmType(), SigningKey.class);
        }
    }
}
