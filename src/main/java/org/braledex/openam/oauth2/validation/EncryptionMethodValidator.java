package org.braledex.openam.oauth2.validation;

import com.sun.identity.sm.ServiceAttributeValidator;

import java.util.Optional;
import java.util.Set;

import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwe.EncryptionMethod;

/**
 * Accepts an empty value, "none" or a known JWE encryption method.
 */
public class EncryptionMethodValidator implements ServiceAttributeValidator {

    public boolean validate(Set<String> values) {
        // Only the first element is checked. With several values, which one comes first depends on
        // the set's iteration order.
        final Optional<String> methodName = values.stream().findFirst();

        /* If the value is not "none" and not a valid algorithm, then
           this should return false */
        if (methodName.isEmpty() || "none".equalsIgnoreCase(methodName.get())) {
            // An empty set is accepted, and so is "none" in any letter case, without parsing.
            return true;
        }
        try {
            // A name that parseMethod rejects surfaces as JweException and becomes false.
            return EncryptionMethod.parseMethod(methodName.get()) != null;
        } catch (final JweException e) {
            return false;
        }
    }

}
