package org.braledex.openam.oauth2.token;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.shared.debug.Debug;
import com.sun.identity.sm.SMSException;

import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.script.Bindings;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.oauth2.core.exceptions.UnauthorizedClientException;
import org.braledex.oauth2.core.tokenexchange.ExchangeableToken;
import org.braledex.openam.scripting.ScriptContext;
import org.braledex.openam.scripting.ScriptEvaluator;
import org.braledex.openam.scripting.ScriptObject;
import org.braledex.openam.scripting.service.ScriptConfiguration;
import org.braledex.openam.scripting.service.ScriptingServiceFactory;
import org.braledex.openam.utils.OpenAMSettingsImpl;
import org.braledex.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for handling may act scripts on the OAuth2 request during the token exchange flow.
 */
public class MayActScriptHandler {
    private final ScriptingServiceFactory scriptingServiceFactory;
    private final ScriptEvaluator accessTokenMayActEvaluator;
    private final OAuth2ScriptHelper oAuth2ScriptHelper;
    private final Logger logger = LoggerFactory.getLogger(MayActScriptHandler.class);

    /**
     * Constructs a new MayActScriptHandler.
     *
     * @param scriptingServiceFactory An instance of the ScriptingServiceFactory.
     * @param accessTokenMayActEvaluator An instance of the ScriptEvaluator used to evaluate the may act scripts.
     * @param oAuth2ScriptHelper An instance of the OAuth2ScriptHelper
     */
    @Inject
    public MayActScriptHandler(
            ScriptingServiceFactory scriptingServiceFactory,
            @Named("OAUTH2_MAY_ACT") ScriptEvaluator accessTokenMayActEvaluator,
            OAuth2ScriptHelper oAuth2ScriptHelper) {
        this.scriptingServiceFactory = scriptingServiceFactory;
        this.accessTokenMayActEvaluator = accessTokenMayActEvaluator;
        this.oAuth2ScriptHelper = oAuth2ScriptHelper;
    }

    /**
     * Executes the may act script if one is saved in the OAuth2Provider.
     *
     * @param token The ExchangeableToken.
     * @param settingName The client-provided settings name for selecting a may act script to execute.
     * @param request The OAuth2Request.
     * @param grantType The grant type.
     * @param realm The realm.
     * @param resourceOwnerId The resource owner id.
     * @param scopes The scopes.
     * @throws ServerException If an error occurs.
     */
    public void executeMayActScript(
            ExchangeableToken token,
            String settingName,
            OAuth2Request request,
            String grantType,
            String realm,
            String resourceOwnerId,
            Set<String> scopes
    ) throws ServerException {
        Pair<String, ScriptObject> script = getScript(realm, settingName);
        if (script == null) {
            return;
        }
        logger.debug("Executing may act script for script Id: {}", script.getFirst());
        try {
            SSOToken ssoToken = oAuth2ScriptHelper.getUsersSession(request);
            AMIdentity identity = oAuth2ScriptHelper.getUsersIdentity(resourceOwnerId, realm, grantType);

            final Bindings scriptVariables = new SimpleBindings();
            scriptVariables.put("token", token);
            scriptVariables.put("logger", Debug.getInstance("scripts." + ScriptContext.OAUTH2_MAY_ACT.name()
                    + "." + script.getFirst()));
            scriptVariables.put("scriptName", script.getSecond().getName());
            scriptVariables.put("clientProperties",
                    oAuth2ScriptHelper.getScriptOAuth2ClientProperties(request.getClientRegistration()));
            scriptVariables.put("identity", identity);
            scriptVariables.put("scopes", oAuth2ScriptHelper.getScriptFriendlyScopes(scopes));
            scriptVariables.put("requestProperties", oAuth2ScriptHelper.getScriptOAuth2RequestProperties(request));
            scriptVariables.put("session", ssoToken);

            accessTokenMayActEvaluator.evaluateScript(script.getSecond(), scriptVariables);
        } catch (ScriptException | UnauthorizedClientException e) {
            logger.error("Could not execute may act script for script Id: {}", script.getFirst());
            throw new ServerException("Error running may_act script", e);
        }
    }

    private Pair<String, ScriptObject> getScript(String realm, String settingName) throws ServerException {
        OpenAMSettingsImpl settings = new OpenAMSettingsImpl("OAuth2Provider", "1.0");
        try {
            String scriptId = settings.getStringSetting(realm, settingName);
            if (scriptId == null || "[Empty]".equals(scriptId)) {
                return null;
            }
            ScriptConfiguration config = scriptingServiceFactory.create(realm).get(scriptId);
            return Pair.of(scriptId, new ScriptObject(config.getName(), config.getScript(), config.getLanguage()));
        } catch (org.braledex.openam.scripting.ScriptException | SSOException | SMSException e) {
            throw new ServerException("Error obtaining script configuration", e);
        }
    }
}
