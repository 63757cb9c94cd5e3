// Stand-in for the platform's JWT helpers: the expectations a JWT's claims must meet.
package org.braledex.openam.jwt;

import java.util.Collection;
import java.util.function.Function;

/** The expected issuer and audiences, and how to report a failed check. */
public class JwtClaimsValidationOptions<E extends Exception> {

    private final Function<String, E> failureFactory;
    private String issuer;
    private Collection<String> acceptedAudiences;

    /** Creates options that report failures with exceptions the factory makes from a message. */
    public JwtClaimsValidationOptions(Function<String, E> failureFactory) {
        this.failureFactory = failureFactory;
    }

    /** Sets the expected issuer. */
    public JwtClaimsValidationOptions<E> setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    /** Sets the audiences of which the JWT must name one. */
    public JwtClaimsValidationOptions<E> setAcceptedAudiences(Collection<String> acceptedAudiences) {
        this.acceptedAudiences = acceptedAudiences;
        return this;
    }

    String getIssuer() {
        return issuer;
    }

    Collection<String> getAcceptedAudiences() {
        return acceptedAudiences;
    }

    E failure(String message) {
        return failureFactory.apply(message);
    }
}
