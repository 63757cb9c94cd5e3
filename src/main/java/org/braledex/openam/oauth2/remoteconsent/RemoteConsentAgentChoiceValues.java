/*
 * Builds the list of selectable remote consent agent names for one realm as a map whose keys and
 * values are the same agent name. The realm and the SSO token are taken from the environment
 * parameters; the realm falls back to the root realm "/", and the token falls back to the
 * administrator token. The code resolves the realm's data store for the agent service, reads that
 * realm's organization configuration, and adds the name of each sub-configuration of type
 * RemoteConsentAgent. An "[Empty]" placeholder is added before any lookup, so it is returned even
 * when a lookup fails.
 */
package org.braledex.openam.oauth2.remoteconsent;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.security.AccessController;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.am.config.ChoiceValues;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.services.datastore.DataStoreId;
import org.braledex.openam.services.datastore.DataStoreLookup;
import org.braledex.openam.utils.CollectionUtils;
import org.braledex.openam.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides dynamic choice values for RemoteConsentAgent.
 */
public class RemoteConsentAgentChoiceValues implements ChoiceValues {
    private final DataStoreLookup dataStoreLookup;
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteConsentAgentChoiceValues.class);

    @Inject
    public RemoteConsentAgentChoiceValues(DataStoreLookup dataStoreLookup) {
        this.dataStoreLookup = dataStoreLookup;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getChoiceValues() {
        // Passing an empty map makes the realm default to "/" and the token default to the
        // administrator token.
        return getChoiceValues(Collections.emptyMap());
    }

    @Override
    public Map<String, String> getChoiceValues(Map envParams) {
        String realmName = null;
        SSOToken adminToken = null;
        // The two keys are read only from a non-empty map; a key that is missing leaves its value
        // null, and the defaults below then apply.
        if (CollectionUtils.isNotEmpty(envParams)) {
            realmName = (String) envParams.get("organization_name");
            adminToken = (SSOToken) envParams.get("SSOToken");
        }

        // A null realm name and an empty realm name are both treated as the root realm.
        if (StringUtils.isEmpty(realmName)) {
            realmName = "/";
        }
        if (adminToken == null) {
            adminToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
        }
        // This starts as DEFAULT so that the warning below has a data store to report even when an
        // exception is thrown before the lookup assigns it.
        DataStoreId dataStoreId = DataStoreId.DEFAULT;
        Map<String, String> results = new HashMap<>();

        // This entry goes in before the try block, so the map is never empty, even when every
        // lookup fails.
        results.put("[Empty]", "[Empty]");

        try {
            ServiceConfigManager scm = new ServiceConfigManager("AgentService", adminToken);
            // The data store is resolved per realm; an unknown realm name raises
            // RealmLookupException, which the catch below handles.
            dataStoreId = dataStoreLookup.lookupRealmId("AgentService", Realms.of(realmName));
            ServiceConfig organizationConfig = scm.getOrganizationConfig(realmName, null, dataStoreId);
            // When no configuration is found, only an error is logged, and the caller gets just
            // the placeholder entry.
            if (organizationConfig == null) {
                LOGGER.error("Unable to read configuration for {} using {}", realmName, dataStoreId);
            } else {
                // The "*" pattern with the type filter returns the name of every sub-configuration
                // of type RemoteConsentAgent.
                Set<String> agentNames = organizationConfig.getSubConfigNames("*", "RemoteConsentAgent");
                if (CollectionUtils.isNotEmpty(agentNames)) {
                    for(String agent : agentNames) {
                        results.put(agent, agent);
                    }
                }
            }
        } catch (SMSException | SSOException | RealmLookupException ex) {
            // Errors are logged and not rethrown, so the caller still gets the map with whatever
            // entries were added before the failure.
            LOGGER.warn("Unable to retrieve valid values for remote consent agent names for {} using {}",
                    realmName, dataStoreId, ex);
        }
        return results;
    }
}
