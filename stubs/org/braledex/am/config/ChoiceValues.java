// Stand-in for the platform's contract of attribute choice lists.
package org.braledex.am.config;

import java.util.Map;

/** Lists the allowed values of an attribute. */
public interface ChoiceValues {

    /** Returns the allowed values, each mapped to its label. */
    Map<String, String> getChoiceValues();

    /** Returns the allowed values for the given environment. */
    default Map<String, String> getChoiceValues(Map<String, ?> envParams) {
        return getChoiceValues();
    }
}
