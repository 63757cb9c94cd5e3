package org.braledex.openam.social.idp.choiceValues;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.am.config.ChoiceValues;
import org.braledex.json.jose.jwe.JweAlgorithm;

/**
 * Lists "none" and the JWE key management algorithms a social provider's JWT may be encrypted with.
 */
public class AllowedJweAlgorithms implements ChoiceValues {

    @Override
    public Map<String, String> getChoiceValues() {
        Map<String, String> choices = new LinkedHashMap<>();
        choices.put("none", "none");
        for (JweAlgorithm algorithm : JweAlgorithm.values()) {
            choices.put(algorithm.getJwaAlgorithmName(), algorithm.getJwaAlgorithmName());
        }
        return choices;
    }
}
