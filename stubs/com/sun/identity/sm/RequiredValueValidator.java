// Stand-in for the platform's validator of attributes that need a value.
package com.sun.identity.sm;

import java.util.Set;

/** Accepts values with at least one non-blank entry. */
public class RequiredValueValidator implements ServiceAttributeValidator {

    @Override
    public boolean validate(Set<String> values) {
        return values != null && values.stream().anyMatch(value -> value != null && !value.isBlank());
    }
}
