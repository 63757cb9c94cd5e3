// Stand-in for the platform's validator of URL attributes.
package org.braledex.openam.sm.validation;

import com.sun.identity.sm.ServiceAttributeValidator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/** Accepts values that are all absolute URLs. */
public class URLValidator implements ServiceAttributeValidator {

    @Override
    public boolean validate(Set<String> values) {
        try {
            for (String value : values) {
                new URL(value);
            }
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
