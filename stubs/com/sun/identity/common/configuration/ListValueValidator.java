// Stand-in for the platform's validator of list config attributes ("[index]=value" entries).
package com.sun.identity.common.configuration;

import java.util.HashSet;
import java.util.Set;

import com.sun.identity.sm.ServiceAttributeValidator;

/** Accepts "[index]=value" entries with distinct numeric indexes. */
public class ListValueValidator implements ServiceAttributeValidator {

    @Override
    public boolean validate(Set<String> values) {
        Set<String> indexes = new HashSet<>();
        return values.stream().allMatch(value -> value.matches("\\[\\d+]=.*")
                && indexes.add(value.substring(1, value.indexOf("]="))));
    }
}
