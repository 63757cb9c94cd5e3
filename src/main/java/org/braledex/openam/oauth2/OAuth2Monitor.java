package org.braledex.openam.oauth2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the tokens the OAuth2 provider issues and revokes.
 */
@Singleton
public class OAuth2Monitor {

    private final Logger logger = LoggerFactory.getLogger(OAuth2Monitor.class);
    private final Map<String, LongAdder> counts = new ConcurrentHashMap<>();

    /** Records an issued authorization code. */
    public void authorizationCodeIssued() {
        count("authorization-code.issued");
    }

    /** Records an issued access token. */
    public void accessTokenIssued() {
        count("access-token.issued");
    }

    /** Records an issued refresh token. */
    public void refreshTokenIssued() {
        count("refresh-token.issued");
    }

    /** Records an issued ID token. */
    public void idTokenIssued() {
        count("id-token.issued");
    }

    /** Records an issued ops token. */
    public void opsIssued() {
        count("ops.issued");
    }

    /** Records an issued device code. */
    public void deviceCodeIssued() {
        count("device-code.issued");
    }

    /** Records a revoked grant. */
    public void grantRevoked() {
        count("grant.revoked");
    }

    /** Records a revoked access token. */
    public void accessTokenRevoked() {
        count("access-token.revoked");
    }

    private void count(String event) {
        LongAdder adder = counts.computeIfAbsent(event, key -> new LongAdder());
        adder.increment();
        logger.debug("oauth2.{}: {}", event, adder.sum());
    }
}
