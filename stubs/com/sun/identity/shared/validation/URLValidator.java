// Stand-in for the platform's URL validator of config attribute values.
package com.sun.identity.shared.validation;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Set;

import com.sun.identity.sm.ServiceAttributeValidator;

/** Accepts values that are well-formed absolute URLs. */
public class URLValidator implements ServiceAttributeValidator {

    @Override
    public boolean validate(Set<String> values) {
        for (String value : values) {
            try {
                new URL(value).toURI();
            } catch (MalformedURLException | URISyntaxException e) {
                return false;
            }
        }
        return true;
    }
}
