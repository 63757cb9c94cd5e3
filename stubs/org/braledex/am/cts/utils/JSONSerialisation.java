// Stand-in for the platform's core token store JSON serialiser, over Jackson.
package org.braledex.am.cts.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Serialises objects to JSON text and back.
 */
public class JSONSerialisation {

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Serialises an object to JSON text.
     */
    public String serialise(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to serialise", e);
        }
    }

    /**
     * Reads JSON text as the given type.
     */
    public <T> T deserialise(String text, Class<T> type) {
        try {
            return mapper.readValue(text, type);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to deserialise", e);
        }
    }
}
