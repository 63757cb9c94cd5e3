// Stand-in for the maker's HTTP library: form fields, URL-encoded.
package org.braledex.http.protocol;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/** Form fields, each name with its values. */
public final class Form extends LinkedHashMap<String, List<String>> {

    /** Adds a value to the field. */
    public Form add(String name, String value) {
        computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    /** Adds the fields of URL-encoded text such as {@code a=1&b=2}. */
    public Form fromFormString(String text) {
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int equals = pair.indexOf('=');
                add(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return this;
    }

    /** Returns the fields as URL-encoded text. */
    public String toFormString() {
        return entrySet().stream()
                .flatMap(field -> field.getValue().stream().map(value -> encode(field.getKey()) + "=" + encode(value)))
                .collect(Collectors.joining("&"));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
