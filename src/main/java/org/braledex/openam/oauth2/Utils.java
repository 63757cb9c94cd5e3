package org.braledex.openam.oauth2;

import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.shared.debug.Debug;

import java.util.Set;

/**
 * Helpers for reading the OAuth2 provider's identities.
 */
public final class Utils {

    private static final Debug DEBUG = Debug.getInstance("OAuth2Provider");

    private Utils() {
    }

    /**
     * Returns the first value of an identity's attribute.
     *
     * @param identity The identity.
     * @param attributeName The attribute's name.
     * @return The value, or null when the attribute is empty or cannot be read.
     */
    public static String getAttributeValueFromSet(AMIdentity identity, String attributeName) {
        return getAttributeValueFromSet(identity, attributeName, DEBUG);
    }

    /**
     * Returns the first value of an identity's attribute, logging a failure to the given debug log.
     *
     * @param identity The identity.
     * @param attributeName The attribute's name.
     * @param debug The debug log.
     * @return The value, or null when the attribute is empty or cannot be read.
     */
    public static String getAttributeValueFromSet(AMIdentity identity, String attributeName, Debug debug) {
        try {
            Set<String> values = identity.getAttribute(attributeName);
            return values == null || values.isEmpty() ? null : values.iterator().next();
        } catch (IdRepoException | SSOException e) {
            debug.error("Unable to read attribute {}", attributeName, e);
            return null;
        }
    }
}
