// Stand-in for the maker's JSON library: the unchecked error of a JSON operation.
package org.braledex.json;

/** Thrown when JSON cannot be parsed or a value has the wrong type. */
public class JsonException extends RuntimeException {

    /** Creates the exception with a message. */
    public JsonException(String message) {
        super(message);
    }

    /** Creates the exception with a message and a cause. */
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
