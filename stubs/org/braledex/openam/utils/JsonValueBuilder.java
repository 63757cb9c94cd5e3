// Stand-in for the platform's JSON parsing helpers, over Jackson.
package org.braledex.openam.utils;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.braledex.json.JsonException;
import org.braledex.json.JsonValue;

/** Parses JSON text into JsonValues. */
public final class JsonValueBuilder {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonValueBuilder() {
    }

    /** The shared object mapper. */
    public static ObjectMapper getObjectMapper() {
        return MAPPER;
    }

    /** Parses JSON text. */
    public static JsonValue toJsonValue(String json) {
        return toJsonValue(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Parses JSON bytes (UTF-8). */
    public static JsonValue toJsonValue(byte[] json) {
        try {
            return JsonValue.json(MAPPER.readValue(json, Object.class));
        } catch (IOException e) {
            throw new JsonException("Invalid JSON", e);
        }
    }
}
