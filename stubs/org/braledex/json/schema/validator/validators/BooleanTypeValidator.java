// Stand-in for the maker's JSON schema library: validator of boolean config attribute values.
package org.braledex.json.schema.validator.validators;

import java.util.Set;

import com.sun.identity.sm.ServiceAttributeValidator;

/** Accepts only "true" or "false" values. */
public class BooleanTypeValidator implements ServiceAttributeValidator {

    @Override
    public boolean validate(Set<String> values) {
        return values.stream().allMatch(value -> "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value));
    }
}
