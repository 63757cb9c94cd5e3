// Stand-in for the maker's HTTP library: a message body.
package org.braledex.http.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.braledex.util.promise.Promise;

/** The body of a message, kept as bytes. */
public final class Entity {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Headers headers;
    private byte[] bytes = new byte[0];

    Entity(Headers headers) {
        this.headers = headers;
    }

    /** Returns the body. */
    public byte[] getBytes() {
        return bytes;
    }

    /** Sets the body. */
    public void setBytes(byte[] body) {
        bytes = body;
    }

    /** Returns the body as UTF-8 text. */
    public String getString() throws IOException {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Sets the body to UTF-8 text. */
    public void setString(String text) {
        bytes = text.getBytes(StandardCharsets.UTF_8);
    }

    /** Returns the body parsed as JSON: maps, lists and plain values. */
    public Object getJson() throws IOException {
        return MAPPER.readValue(bytes, Object.class);
    }

    /** Sets the body to the JSON of maps, lists and plain values. */
    public void setJson(Object json) throws IOException {
        bytes = MAPPER.writeValueAsBytes(json);
        headers.remove("Content-Type");
        headers.add("Content-Type", "application/json");
    }

    /** Returns the body parsed as a form. */
    public Promise<Form, IOException> getFormAsync() {
        try {
            return Promise.newResultPromise(new Form().fromFormString(getString()));
        } catch (IOException e) {
            return Promise.newExceptionPromise(e);
        }
    }

    /** Sets the body to the form. */
    public void setForm(Form form) {
        setString(form.toFormString());
        headers.remove("Content-Type");
        headers.add("Content-Type", "application/x-www-form-urlencoded");
    }
}
