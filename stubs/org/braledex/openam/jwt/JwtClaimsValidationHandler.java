// Stand-in for the platform's JWT helpers: checks a JWT's claims.
package org.braledex.openam.jwt;

import java.util.Date;
import java.util.List;

import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openam.utils.Time;

/** Checks the issuer, the audience, the expiry (required) and the not-before time. */
public class JwtClaimsValidationHandler {

    private final JwtClaimsValidationOptions<?> options;
    private final JwtClaimsSet claims;

    /** Creates the handler. */
    public JwtClaimsValidationHandler(JwtClaimsValidationOptions<?> options, JwtClaimsSet claims) {
        this.options = options;
        this.claims = claims;
    }

    /** Throws the exception the options make when a check fails; E is the options' exception type. */
    public <E extends Exception> void validateClaims() throws E {
        Date now = Time.newDate();
        List<String> audience = claims.getAudience();
        if (options.getIssuer() != null && !options.getIssuer().equals(claims.getIssuer())) {
            throw this.<E>failure("Invalid issuer");
        } else if (options.getAcceptedAudiences() != null
                && (audience == null || audience.stream().noneMatch(options.getAcceptedAudiences()::contains))) {
            throw this.<E>failure("Invalid audience");
        } else if (claims.getExpirationTime() == null || claims.getExpirationTime().before(now)) {
            throw this.<E>failure("The JWT has expired or has no expiry");
        } else if (claims.getNotBeforeTime() != null && claims.getNotBeforeTime().after(now)) {
            throw this.<E>failure("The JWT is not valid yet");
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends Exception> E failure(String message) {
        return (E) options.failure(message);
    }
}
