package org.braledex.openam.oauth2.validation;

import com.sun.identity.sm.ServiceAttributeValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import org.braledex.openam.utils.StringUtils;

/**
 * Accepts a non-empty set whose non-empty entries are all absolute URIs, that is, URIs that carry
 * a scheme.
 */
public class URISchemaValidator implements ServiceAttributeValidator {

    /**
     * Validates the given Set of URIs.
     *
     * @param values The URIs.
     * @return {@code true} if the URIs are valid, {@code false} otherwise.
     */
    public boolean validate(final Set<String> values) {
        // An empty set is rejected, yet a set holding only empty strings passes because those
        // entries are skipped.
        if (values.isEmpty()) {
            return false;
        }
        try {
            for (final String value : values) {
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                // A syntax error in any entry ends validation with false.
                final URI uri = new URI(value);
                if (!uri.isAbsolute()) {
                    return false;
                }
            }
            return true;
        } catch (final URISyntaxException e) {
            return false;
        }
    }

}
