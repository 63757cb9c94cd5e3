// Stand-in for the platform's validator of map config attributes ("[key]=value" entries).
package com.sun.identity.common.configuration;

import java.util.HashSet;
import java.util.Set;

import com.sun.identity.sm.ServiceAttributeValidator;

/** Accepts "[key]=value" entries with non-empty, distinct keys. */
public class MapValueValidator implements ServiceAttributeValidator {

    @Override
    public boolean validate(Set<String> values) {
        Set<String> keys = new HashSet<>();
        return values.stream().allMatch(value -> value.matches("\\[.+?]=.*")
                && keys.add(value.substring(1, value.indexOf("]="))));
    }
}
