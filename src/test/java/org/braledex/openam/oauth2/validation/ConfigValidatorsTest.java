/*
 * Checks three configuration validators. One accepts known encryption methods, "NONE" and an empty
 * set. One accepts a key-encryption algorithm only when the algorithm is known and named in a
 * system-property allow list. The third accepts only sets of absolute URIs.
 */
package org.braledex.openam.oauth2.validation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigValidatorsTest {

    /**
     * System property that JweAlgorithmValidator consults, as the allow-list test shows.
     */
    private static final String ALLOW_LIST = "openam.oauth2.client.jwt.encryption.algorithm.allow.list";

    @AfterEach
    void clearAllowList() {
        // Cleared after each test so an allow list set in one test cannot carry over into another.
        System.clearProperty(ALLOW_LIST);
    }

    @Test
    void encryptionMethodValidatorAcceptsKnownMethodsAndNone() {
        EncryptionMethodValidator validator = new EncryptionMethodValidator();
        assertTrue(validator.validate(Set.of("A128CBC-HS256")));
        assertTrue(validator.validate(Set.of("A256GCM")));
        assertTrue(validator.validate(Set.of("NONE")));
        // An empty set passes here, unlike the URI validator, which refuses an empty set.
        assertTrue(validator.validate(Set.of()));
        assertFalse(validator.validate(Set.of("bogus")));
    }

    @Test
    void jweAlgorithmValidatorNeedsTheAllowList() {
        JweAlgorithmValidator validator = new JweAlgorithmValidator();
        // With no allow list set, a real algorithm is refused while "none" still passes.
        assertFalse(validator.validate(Set.of("RSA-OAEP-256")));
        assertTrue(validator.validate(Set.of("none")));

        // Listing "bogus" does not make it valid; only known algorithms on the list pass, and
        // RSA1_5 fails because it is not listed.
        System.setProperty(ALLOW_LIST, "RSA-OAEP-256,dir,bogus");
        assertTrue(validator.validate(Set.of("RSA-OAEP-256")));
        assertTrue(validator.validate(Set.of("dir")));
        assertFalse(validator.validate(Set.of("RSA1_5")));
        assertFalse(validator.validate(Set.of("bogus")));
    }

    @Test
    void uriSchemaValidatorAcceptsOnlyAbsoluteUris() {
        URISchemaValidator validator = new URISchemaValidator();
        // An empty string alongside an absolute URI does not fail the set.
        assertTrue(validator.validate(Set.of("https://client.example/cb", "")));
        assertFalse(validator.validate(Set.of("/relative/cb")));
        // The space makes the value unparsable as a URI, so it fails.
        assertFalse(validator.validate(Set.of("http://bad uri")));
        assertFalse(validator.validate(Set.of()));
    }
}
