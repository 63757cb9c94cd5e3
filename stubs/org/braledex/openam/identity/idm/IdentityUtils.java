// Stand-in for the platform's identity helpers: lookup in the in-memory identity store.
package org.braledex.openam.identity.idm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.CompoundIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

/** Identity helpers. */
public class IdentityUtils {

    /** The existing identity of the name (or universal id) and type in the realm; IdRepoException if none. */
    public AMIdentity getAmIdentity(SSOToken token, String name, IdType type, String realm)
            throws IdRepoException, SSOException {
        String id = name.startsWith("id=") ? CompoundIdentity.fromUniversalId(name).getIdentity() : name;
        AMIdentity identity = new AMIdentity(token, id, type, realm, null);
        identity.getAttributes();
        return identity;
    }
}
