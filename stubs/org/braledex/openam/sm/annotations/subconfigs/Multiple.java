// Stand-in for the platform's config-service list of named sub-configs.
package org.braledex.openam.sm.annotations.subconfigs;

import com.iplanet.sso.SSOException;
import com.sun.identity.sm.SMSException;

import java.util.Set;

/** The named sub-configs of one type. */
public interface Multiple<T> {

    /** Returns the names of the sub-configs. */
    Set<String> idSet() throws SMSException, SSOException;

    /** Returns the sub-config of that name. */
    T get(String id) throws SMSException, SSOException;
}
