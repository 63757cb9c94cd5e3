// Stand-in for the platform's identity helpers: lookup in the in-memory identity store.
package org.braledex.openam.identity.idm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

/** Identity helpers. */
public class IdentityUtils {

    /** The existing identity of the name and type in the realm; IdRepoException if there is none. */
    public AMIdentity getAmIdentity(SSOToken token, String name, IdType type, String realm)
            throws IdRepoException, SSOException {
        AMIdentity identity = new AMIdentity(token, name, type, realm, null);
        identity.getAttributes();
        return identity;
    }
}
