// Stand-in for the platform's identity types.
package com.sun.identity.idm;

import java.util.Locale;

/** The kind of an identity. */
public enum IdType {
    /** A user. */
    USER,
    /** An agent, such as an OAuth2 client. */
    AGENT;

    /** The type's name as universal ids carry it. */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
