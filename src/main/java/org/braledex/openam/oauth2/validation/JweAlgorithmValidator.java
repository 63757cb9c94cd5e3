package org.braledex.openam.oauth2.validation;

import com.sun.identity.shared.configuration.SystemPropertiesManager;
import com.sun.identity.sm.ServiceAttributeValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.braledex.json.jose.exceptions.JweException;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.openam.utils.StringUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts an empty value, "none" or a known JWE algorithm that is in the configured allow list.
 */
public class JweAlgorithmValidator implements ServiceAttributeValidator {

    private final Logger logger;

    /**
     * Constructs a new instance of the JWE algorithm validator.
     *
     * @param logger The logger to report rejected algorithms to.
     */
    @VisibleForTesting
    public JweAlgorithmValidator(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Constructs a new instance of the JWE algorithm validator.
     */
    public JweAlgorithmValidator() {
        this(LoggerFactory.getLogger(JweAlgorithmValidator.class));
    }

    public boolean validate(Set<String> values) {
        // The allow list is read on every call rather than at construction.
        final String property = SystemPropertiesManager.get("openam.oauth2.client.jwt.encryption.algorithm.allow.list");
        List<String> allowedAlgorithms = new ArrayList<>();

        // If the property is unset or empty, the list stays empty, so every value other than empty
        // or "none" is rejected.
        if (StringUtils.isNotEmpty(property)) {
            // Entries are split on commas only and are not trimmed, so "A, B" yields " B", which
            // never matches "B". The contains check below is also case-sensitive.
            allowedAlgorithms = Arrays.asList(property.split(","));
        }

        final Optional<String> algorithmName = values.stream().findFirst();

        /* If the value is not "none" and not a valid algorithm, then
           this should return false */
        if (algorithmName.isEmpty() || "none".equalsIgnoreCase(algorithmName.get())) {
            // Empty and "none" pass before the allow list is consulted, so they never need to be
            // listed.
            return true;
        }

        if (!allowedAlgorithms.contains(algorithmName.get())) {
            logger.error(algorithmName.get() + " is not part of the allowed list: "
                    + "openam.oauth2.client.jwt.encryption.algorithm.allow.list");
            return false;
        }

        // Being on the list is not enough: the name must also parse as a JweAlgorithm, so a
        // misspelled list entry still fails here.
        try {
            return JweAlgorithm.parseAlgorithm(algorithmName.get()) != null;
        } catch (final JweException e) {
            return false;
        }
    }

}
