// Stand-in for the platform's config-service attribute validator contract.
package com.sun.identity.sm;

import java.util.Set;

/** Checks the values of one config-service attribute. */
public interface ServiceAttributeValidator {

    /** Returns whether the values are valid. */
    boolean validate(Set<String> values);
}
