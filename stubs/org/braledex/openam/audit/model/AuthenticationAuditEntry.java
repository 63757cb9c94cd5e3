// Stand-in for the platform's authentication audit entry.
package org.braledex.openam.audit.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.openam.audit.AuditConstants.EntriesInfoFieldKey;

/** One entry of an authentication audit event: named pieces of info. */
public class AuthenticationAuditEntry {

    private final Map<String, String> info = new LinkedHashMap<>();

    /** Adds a piece of info. */
    public void addInfo(EntriesInfoFieldKey key, String value) {
        info.put(key.name(), value);
    }

    /** The info added so far. */
    public Map<String, String> getInfo() {
        return info;
    }
}
