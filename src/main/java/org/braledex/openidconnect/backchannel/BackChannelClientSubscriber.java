package org.braledex.openidconnect.backchannel;

import com.iplanet.dpro.session.SessionException;
import com.iplanet.dpro.session.SessionID;
import com.iplanet.dpro.session.service.SessionService;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.session.Session;
import org.braledex.openam.utils.StringUtils;
import org.braledex.openidconnect.OpenIdConnectClientRegistration;
import org.braledex.util.Pair;
import org.braledex.util.encode.Base64;

/**
 * A class that stores the details of clients that have been given SSO to the current session.
 * This is then used to notify these clients of session end via their back-channel logout url.
 *
 * The information is stored in the session properties under the key
 * {@value org.braledex.openidconnect.backchannel.BackChannelClientSubscriber#BACK_CHANNEL_LOGOUT_PROPERTY_KEY} as a
 * list of encoded entries joined by the delimiter {@value DELIMITER}. Each entry is the Base64 encoded string of (the
 * client id of the client that the token is used on and the issuer of the token), those fields being separated by
 * {@value DELIMITER}.
 */
public class BackChannelClientSubscriber {

    /**
     * Session property holding this class's entries. Each entry is one Base64 value of
     * "clientId,issuer", and entries are joined by the same delimiter.
     */
    public static final String BACK_CHANNEL_LOGOUT_PROPERTY_KEY = "backChannelLogoutClients";
    private static final String DELIMITER = ",";

    private final SessionService sessionService;

    @Inject
    public BackChannelClientSubscriber(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * Subscribes a client to a session end notification.
     * @param clientRegistration A {@link OpenIdConnectClientRegistration} the client that has been given SSO.
     * @param sessionID The sessionId of the session.
     * @param iss The issuer to associate with the token that will be sent to the client upon logout.
     */
    public void registerClientLogout(OpenIdConnectClientRegistration clientRegistration, String sessionID, String iss)
            throws SessionException, ServerException {
        final URL backChannelLogoutUrl = clientRegistration.getBackChannelLogoutUrl();
        // Clients without a back-channel logout URL, and blank session ids, are not recorded, so
        // those clients are never notified for this session.
        if (null == backChannelLogoutUrl || StringUtils.isEmpty(backChannelLogoutUrl.toString())
                || StringUtils.isBlank(sessionID)) {
            return;
        }
        final String clientId = clientRegistration.getClientId();
        // This is the plain pair before encoding. Base64 output contains no comma, so encoded
        // entries can share the delimiter with the pair inside them.
        final String backChannelDetails = createSessionString(clientId, iss);
        final Session session = sessionService.getSession(new SessionID(sessionID));
        addBackChannelDetailsToSession(backChannelDetails, session);
    }

    private String createSessionString(String clientId, String iss) {
        return clientId + DELIMITER + iss;
    }

    private void addBackChannelDetailsToSession(String newDetails, Session session) throws SessionException {
        String existing = session.getProperty(BackChannelClientSubscriber.BACK_CHANNEL_LOGOUT_PROPERTY_KEY);
        String encoded = encode(newDetails);

        // A missing or empty property starts a new list with this one entry.
        if (StringUtils.isEmpty(existing)) {
            sessionService.setProperty(session, BACK_CHANNEL_LOGOUT_PROPERTY_KEY, encoded);
        } else if (!existing.contains(encoded)) {
            sessionService.setProperty(session, BACK_CHANNEL_LOGOUT_PROPERTY_KEY,
                    String.join(DELIMITER, existing, encoded));
        }
    }

    /**
     * Gets a list of back-channel details as pairs of client id and issuer.
     * @param session The session to get the details from.
     * @return A list of pairs of client id and issuer.
     * @throws SessionException If there is a problem retrieving the session information.
     */
    public List<Pair<String, String>> retrieveBackChannelDetailsFromSession(Session session) throws SessionException {
        return decode(session.getProperty(BACK_CHANNEL_LOGOUT_PROPERTY_KEY));
    }

    private String encode(String backChannelDetails) {
        // Encoding and decoding both use the platform default charset, so the two must stay in
        // step.
        return Base64.encode(backChannelDetails.getBytes());
    }

    private List<Pair<String, String>> decode(String encodedBackChannelClientDetails) {
        // A null or empty property gives an empty list, and no clients are notified.
        if (StringUtils.isNotEmpty(encodedBackChannelClientDetails)) {
            return Arrays.stream(
                    encodedBackChannelClientDetails.split(DELIMITER))
                    .map(encodedValue -> {
                        String[] decodedValue = new String(
                                Base64.decode(encodedValue)).split(DELIMITER, 2);
                        return Pair.of(decodedValue[0], decodedValue[1]);
                    })
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
}
