// Stand-in for the platform's session id.
package com.iplanet.dpro.session;

import com.iplanet.sso.SSOTokenID;

/** The id of a session, which is also its SSO token id. */
public class SessionID implements SSOTokenID {

    private final String id;

    /** Wraps the id string. */
    public SessionID(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SessionID && ((SessionID) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
