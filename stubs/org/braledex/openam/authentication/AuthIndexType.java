// Stand-in for the platform's authentication index types.
package org.braledex.openam.authentication;

import com.sun.identity.authentication.AuthContext;

/** The index types an authentication can use. */
public enum AuthIndexType {
    /** A module instance. */
    MODULE(AuthContext.IndexType.MODULE_INSTANCE),
    /** A service (an authentication tree). */
    SERVICE(AuthContext.IndexType.SERVICE);

    private final AuthContext.IndexType indexType;

    AuthIndexType(AuthContext.IndexType indexType) {
        this.indexType = indexType;
    }

    /** The context's index type. */
    public AuthContext.IndexType getIndexType() {
        return indexType;
    }
}
