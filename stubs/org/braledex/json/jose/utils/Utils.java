// Stand-in for the maker's JOSE library: shared encoding helpers.
package org.braledex.json.jose.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** JSON and base64url helpers for JOSE objects. */
public final class Utils {

    /** The character set of JOSE strings. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private Utils() {
    }

    /** Encodes bytes as unpadded base64url. */
    public static String base64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Decodes base64url; throws IllegalArgumentException on bad input. */
    public static byte[] decodeBase64url(String encoded) {
        return Base64.getUrlDecoder().decode(encoded);
    }

    /** Writes a value as JSON text. */
    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Value cannot be written as JSON", e);
        }
    }

    /** Reads a JSON object; throws IllegalArgumentException if the text is not one. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseJson(String json) {
        try {
            return MAPPER.readValue(json, Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a JSON object", e);
        }
    }
}
