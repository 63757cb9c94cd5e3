// Stand-in for the platform's choice list of authentication module instances; the stand-in has trees only.
package com.sun.identity.authentication.service;

import java.util.Map;

import org.braledex.am.config.ChoiceValues;

/** Lists the configured authentication module instances. */
public class AllConfiguredModuleInstances implements ChoiceValues {

    @Override
    public Map<String, String> getChoiceValues() {
        return Map.of();
    }
}
