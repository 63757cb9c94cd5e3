package org.braledex.openam.social.idp.choiceValues;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.am.config.ChoiceValues;
import org.braledex.json.jose.jwe.EncryptionMethod;

/**
 * Lists "none" and the JWE content encryption methods a social provider's JWT may be encrypted with.
 */
public class AllowedEncryptionMethods implements ChoiceValues {

    @Override
    public Map<String, String> getChoiceValues() {
        Map<String, String> choices = new LinkedHashMap<>();
        choices.put("none", "none");
        for (EncryptionMethod method : EncryptionMethod.values()) {
            choices.put(method.getName(), method.getName());
        }
        return choices;
    }
}
