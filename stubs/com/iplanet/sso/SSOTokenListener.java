// Stand-in for the platform's SSO token listener.
package com.iplanet.sso;

/** Told of changes to an SSO token. */
public interface SSOTokenListener {
}
