// Stand-in for the platform's script contexts.
package org.braledex.openam.scripting;

/**
 * The places where scripts run.
 */
public enum ScriptContext {
    OAUTH2_ACCESS_TOKEN_MODIFICATION,
    OAUTH2_MAY_ACT,
    OIDC_CLAIMS,
    SOCIAL_IDP_PROFILE_TRANSFORMATION
}
