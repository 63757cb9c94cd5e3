package org.braledex.oauth2.core;

/**
 * The URIs of a realm's OAuth2 provider.
 */
public interface OAuth2Uris {

    /** Gets the issuer, the base URI of the realm's provider. */
    String getIssuer();
}
