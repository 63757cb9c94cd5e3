// Stand-in for the maker's HTTP library: common responses.
package org.braledex.http.protocol;

/** Builds common responses. */
public final class Responses {

    private Responses() {
    }

    /** Returns a 500 response whose body is the exception's message. */
    public static Response newInternalServerError(Exception cause) {
        Response response = new Response(Status.INTERNAL_SERVER_ERROR);
        response.getEntity().setString(String.valueOf(cause.getMessage()));
        return response;
    }
}
