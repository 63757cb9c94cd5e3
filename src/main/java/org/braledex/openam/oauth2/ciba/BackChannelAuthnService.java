package org.braledex.openam.oauth2.ciba;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;

/**
 * Handles back channel authentication.
 */
public interface BackChannelAuthnService {

    /**
     * Initiate back channel authentication.
     *
     * @param serviceName The authentication tree
     * @param userName The id of the user
     * @param realm The realm to which the user is authenticating
     * @param state The initial request state
     * @param request The http request
     * @param response The http response
     * @return The session that has been created
     * @throws OAuth2Exception Thrown if authentication fails due to an invalid state
     */
    BackChannelSession initiate(String serviceName, String userName, String realm, JsonValue state,
            HttpServletRequest request, HttpServletResponse response)
            throws OAuth2Exception;

    /**
     * Progress the authentication tree if required and check if the authentication process has finished.
     *
     * @param authReqId The authentication request id
     * @param request The http request
     * @param response The http response
     * @param realm The realm to which the user is authenticating
     * @return The state associated to the session if authentication has finished
     * @throws OAuth2Exception Thrown if authentication fails due invalid state
     * @throws AuthorizationPendingException Thrown if the authentication process has not finished
     * @throws SlowDownException Thrown if the client is still not authenticated
     *                           and has not waited for the specified polling interval
     */
    BackChannelResponse statusCheck(
            String authReqId, HttpServletRequest request, HttpServletResponse response, String realm)
            throws OAuth2Exception;

}
