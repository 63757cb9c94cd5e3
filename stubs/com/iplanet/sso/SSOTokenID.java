// Stand-in for the platform's SSO token id: its string form is the id.
package com.iplanet.sso;

/** The id of an SSO token; {@code toString()} gives the id. */
public interface SSOTokenID {
}
