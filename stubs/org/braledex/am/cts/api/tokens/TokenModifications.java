// Stand-in for the platform's core token store partial update.
package org.braledex.am.cts.api.tokens;

import java.util.EnumMap;
import java.util.Map;

/**
 * Changes to apply to a stored token.
 */
public class TokenModifications {

    private final Map<CoreTokenField, Object> replacements = new EnumMap<>(CoreTokenField.class);

    /**
     * Adds changes of a type.
     */
    public void addModifications(TokenModificationType type, Map<CoreTokenField, ?> values) {
        replacements.putAll(values);
    }

    /**
     * Applies the changes to a token.
     */
    public void applyTo(Token token) {
        replacements.forEach(token::setAttribute);
    }

    /**
     * The kinds of change.
     */
    public enum TokenModificationType {
        REPLACE
    }
}
