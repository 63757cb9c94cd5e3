// Stand-in for the platform's choice list of authentication services: the trees of the authentication stand-in.
package com.sun.identity.authentication.service;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.braledex.am.config.ChoiceValues;
import org.braledex.openam.core.rest.authn.RestAuthenticationHandler;

/** Lists the configured authentication services. */
public class ConfiguredAuthServices implements ChoiceValues {

    @Override
    public Map<String, String> getChoiceValues() {
        return RestAuthenticationHandler.getTreeNames().stream()
                .collect(Collectors.toMap(Function.identity(), Function.identity()));
    }
}
