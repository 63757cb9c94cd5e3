// Stand-in for the maker's HTTP library: a response status.
package org.braledex.http.protocol;

/** An HTTP status code. */
public final class Status {

    /** 200 OK. */
    public static final Status OK = new Status(200);
    /** 500 Internal Server Error. */
    public static final Status INTERNAL_SERVER_ERROR = new Status(500);
    /** 502 Bad Gateway. */
    public static final Status BAD_GATEWAY = new Status(502);

    private final int code;

    private Status(int code) {
        this.code = code;
    }

    /** Returns the status of the code. */
    public static Status valueOf(int code) {
        return new Status(code);
    }

    /** Returns the code. */
    public int getCode() {
        return code;
    }

    /** Whether the code is 2xx. */
    public boolean isSuccessful() {
        return code / 100 == 2;
    }

    /** Whether the code is 3xx. */
    public boolean isRedirection() {
        return code / 100 == 3;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }
}
