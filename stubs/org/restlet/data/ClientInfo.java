// Stand-in for the Restlet framework's client information (not served by Maven Central).
package org.restlet.data;

/** What is known of the client that sent a request. */
public class ClientInfo {

    private String address;

    /** Returns the client's IP address. */
    public String getAddress() {
        return address;
    }

    /** Sets the client's IP address, as the host does. */
    public void setAddress(String address) {
        this.address = address;
    }
}
