// Stand-in for the platform's compound identity service.
package com.sun.identity.idm;

/** Gives the subject string of a user. */
public class CompoundIdentityService {

    /** The compound identity of a user id (a name or universal id) in the realm. */
    public String getCompoundIdentity(String userId, String realm) {
        return CompoundIdentity.getCompoundIdentity(userId, realm).asCompoundIdentity();
    }
}
