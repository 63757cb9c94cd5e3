package org.braledex.openam.oauth2;

/**
 * The encoding of a client certificate passed in a trusted HTTP header.
 */
public enum ClientCertificateHeaderFormat {
    /** A URL-encoded PEM certificate. */
    URLENCODED_PEM
}
