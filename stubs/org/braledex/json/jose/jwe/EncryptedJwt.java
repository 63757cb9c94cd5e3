// Stand-in for the maker's JOSE library: an encrypted JWT (JWE compact serialization) over nimbus-jose-jwt.
package org.braledex.json.jose.jwe;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

import javax.crypto.SecretKey;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.JWEEncrypter;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.nimbusds.jose.crypto.ECDHDecrypter;
import com.nimbusds.jose.crypto.ECDHEncrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;
import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Utils;

/** A JWE whose payload is a claims set; the claims are readable once decrypted. */
public class EncryptedJwt implements Jwt {

    private final JweHeader header;
    private final Key encryptionKey;
    private JWEObject jweObject;
    private JwtClaimsSet claimsSet;

    /** Creates a JWT to be encrypted with the key when built. */
    public EncryptedJwt(JweHeader header, JwtClaimsSet claimsSet, Key encryptionKey) {
        this.header = header;
        this.claimsSet = claimsSet;
        this.encryptionKey = encryptionKey;
    }

    /** Creates a JWT read from its serialization. */
    public EncryptedJwt(JWEObject jweObject) {
        this(new JweHeader(jweObject.getHeader().toJSONObject()), null, null);
        this.jweObject = jweObject;
    }

    @Override
    public JweHeader getHeader() {
        return header;
    }

    @Override
    public JwtClaimsSet getClaimsSet() {
        return claimsSet;
    }

    @Override
    public String build() {
        if (encryptionKey == null) {
            return jweObject.serialize();
        }
        try {
            JWEObject jwe = new JWEObject(com.nimbusds.jose.JWEHeader.parse(header.getParameters()),
                    new Payload(payload()));
            jwe.encrypt(encrypter());
            return jwe.serialize();
        } catch (JOSEException | ParseException | ClassCastException e) {
            throw new JweException("Cannot encrypt the JWT", e);
        }
    }

    /** Decrypts the JWT with a secret or private key; throws JweException if that fails. */
    public void decrypt(Key key) {
        try {
            jweObject.decrypt(decrypter(key));
        } catch (JOSEException | IllegalStateException | ClassCastException e) {
            throw new JweException("Cannot decrypt the JWT", e);
        }
        readPayload(jweObject.getPayload().toString());
    }

    /** Returns the payload text to encrypt. */
    protected String payload() {
        return claimsSet.build();
    }

    /** Reads the decrypted payload text. */
    protected void readPayload(String payload) {
        try {
            claimsSet = new JwtClaimsSet(Utils.parseJson(payload));
        } catch (IllegalArgumentException e) {
            throw new JweException("The decrypted payload is not a claims set", e);
        }
    }

    private JWEEncrypter encrypter() throws JOSEException {
        switch (header.getAlgorithm().getAlgorithmType()) {
        case DIRECT:
            return new DirectEncrypter((SecretKey) encryptionKey);
        case AES_KEYWRAP:
            return new AESEncrypter((SecretKey) encryptionKey);
        case ECDH_ES:
            return new ECDHEncrypter((ECPublicKey) encryptionKey);
        default:
            return new RSAEncrypter((RSAPublicKey) encryptionKey);
        }
    }

    private JWEDecrypter decrypter(Key key) throws JOSEException {
        switch (header.getAlgorithm().getAlgorithmType()) {
        case DIRECT:
            return new DirectDecrypter((SecretKey) key);
        case AES_KEYWRAP:
            return new AESDecrypter((SecretKey) key);
        case ECDH_ES:
            return new ECDHDecrypter((ECPrivateKey) key);
        default:
            return new RSADecrypter((PrivateKey) key);
        }
    }
}
