package org.braledex.openam.oauth2.token;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.am.cts.exceptions.CoreTokenException;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.JwtClaimsSetBuilder;
import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.oauth2.core.DeviceCode;
import org.braledex.oauth2.core.DeviceUserVerificationCodePair;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.exceptions.ExpiredTokenException;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.core.realms.RealmLookupException;
import org.braledex.openam.core.realms.Realms;
import org.braledex.openam.oauth2.OAuth2AuditLogger;
import org.braledex.openam.oauth2.OAuth2Monitor;
import org.braledex.openam.oauth2.OAuth2UrisFactory;
import org.braledex.openam.oauth2.token.cts.OAuthTokenStore;
import org.braledex.openam.utils.Alphabet;
import org.braledex.openam.utils.RecoveryCodeGenerator;
import org.braledex.openam.utils.Time;
import org.braledex.util.generator.IdGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the storing of values generated throughout the device code grant flow, and assists in their generation.
 */
@Singleton
public class DeviceCodeStore {

    private static final int CODE_LENGTH = 8;
    private static final int NUM_RETRIES = 10;

    private final Logger logger = LoggerFactory.getLogger(DeviceCodeStore.class);
    private final OAuth2AuditLogger auditLogger;
    private final OAuthTokenStore tokenStore;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final OAuth2UrisFactory oauth2UrisFactory;
    private final RealmValidator realmValidator;
    private final JwtBuilderFactory jwtBuilder;
    private final OAuth2JwtTokenHelper jwtTokenHelper;
    private final RecoveryCodeGenerator recoveryCodeGenerator;
    private final OAuth2Monitor monitor;

    /**
     * Instantiate a new DeviceCodeStore.
     *
     * @param auditLogger Used for auditing log messages.
     * @param tokenStore The data store for storing device codes in the CTS.
     * @param providerSettingsFactory Obtains provider settings.
     * @param oauth2UrisFactory The uri factory.
     * @param realmValidator Used for validation that the device code is within the correct realm.
     * @param jwtBuilder Used for generating JWTs.
     * @param jwtTokenHelper Used for signing JWTs.
     */
    @Inject
    public DeviceCodeStore(OAuth2AuditLogger auditLogger, OAuthTokenStore tokenStore,
            OAuth2ProviderSettingsFactory providerSettingsFactory, OAuth2UrisFactory oauth2UrisFactory,
            RealmValidator realmValidator, JwtBuilderFactory jwtBuilder, OAuth2JwtTokenHelper jwtTokenHelper,
            RecoveryCodeGenerator recoveryCodeGenerator, OAuth2Monitor monitor) {
        this.auditLogger = auditLogger;
        this.tokenStore = tokenStore;
        this.providerSettingsFactory = providerSettingsFactory;
        this.oauth2UrisFactory = oauth2UrisFactory;
        this.realmValidator = realmValidator;
        this.jwtBuilder = jwtBuilder;
        this.jwtTokenHelper = jwtTokenHelper;
        this.recoveryCodeGenerator = recoveryCodeGenerator;
        this.monitor = monitor;
    }

    /**
     * Creates a device code and saves it to the CTS.
     *
     * @return a object containing the device code.
     * @throws ServerException if an error occurs.
     * @throws NotFoundException if an error occurs.
     */
    public DeviceUserVerificationCodePair createAndSaveDeviceCode(Set<String> scope, String clientId, String nonce,
            String responseType, String state, String acrValues, String prompt, String uiLocales, String loginHint,
            Integer maxAge, String claims, OAuth2Request request, String codeChallenge, String codeChallengeMethod)
            throws ServerException, NotFoundException {

        OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request);
        DeviceCode deviceCode = createDeviceCode(scope, clientId, nonce, responseType, state, acrValues, prompt,
                uiLocales, loginHint, maxAge, claims, request, codeChallenge, codeChallengeMethod, providerSettings);

        DeviceUserVerificationCodePair deviceUserVerificationCodePair = createDeviceUserVerificationCodePair(
                deviceCode, request, providerSettings);

        saveNewDeviceCode(deviceCode);

        return deviceUserVerificationCodePair;
    }

    /**
     * Creates a device code object.
     *
     * @return the device code object.
     * @throws ServerException if an error occurs.
     * @throws NotFoundException if an error occurs.
     */
    private DeviceCode createDeviceCode(Set<String> scope, String clientId, String nonce, String responseType,
            String state, String acrValues, String prompt, String uiLocales, String loginHint, Integer maxAge,
            String claims, OAuth2Request request, String codeChallenge, String codeChallengeMethod,
            OAuth2ProviderSettings providerSettings) throws ServerException, NotFoundException {

        logMessage("Creating DeviceCode");

        String auditId = IdGenerator.DEFAULT.generate();
        String userCode = generateUserCode();
        Realm realm = request.getRealm();
        long expiryTime =
                Time.currentTimeMillis() + TimeUnit.SECONDS.toMillis(providerSettings.getDeviceCodeLifetime());

        DeviceCode deviceCode = new DeviceCode(userCode, clientId, nonce, responseType, state, acrValues, prompt,
                uiLocales, loginHint, maxAge, claims, expiryTime, scope, realm.asPath(), codeChallenge,
                codeChallengeMethod, auditId);
        request.setToken(DeviceCode.class, deviceCode);

        return deviceCode;
    }

    /**
     * Creates the DeviceUserVerificationCodePair object that contains the device code JWT and user code.
     *
     * @param deviceCode The DeviceCode the device code is generated from.
     * @param request The OAuth2 request object.
     * @param providerSettings The provider settings.
     * @return The DeviceUserVerificationCodePair.
     * @throws ServerException if an error occurs.
     * @throws NotFoundException if an error occurs.
     */
    private DeviceUserVerificationCodePair createDeviceUserVerificationCodePair(DeviceCode deviceCode,
            OAuth2Request request, OAuth2ProviderSettings providerSettings) throws ServerException, NotFoundException {
        logMessage("Creating DeviceUserVerificationCodePair");

        String jwtId = UUID.randomUUID().toString();

        JwtClaimsSetBuilder claimsSetBuilder = jwtBuilder.claims()
                .jti(jwtId)
                .exp(Time.newDate(deviceCode.getExpiryTime()))
                .aud(Collections.singletonList(oauth2UrisFactory.get(request).getIssuer()))
                .iat(Time.newDate(Time.currentTimeMillis()))
                .nbf(Time.newDate(Time.currentTimeMillis()))
                .iss(oauth2UrisFactory.get(request).getIssuer())
                .claim("user_code", deviceCode.getUserCode());

        Jwt jwt = createJwt(providerSettings, claimsSetBuilder);

        return new DeviceUserVerificationCodePair(jwt.build(), deviceCode.getUserCode());
    }

    private Jwt createJwt(OAuth2ProviderSettings providerSettings, JwtClaimsSetBuilder claimsSetBuilder)
            throws ServerException {
        return jwtTokenHelper.createToken(providerSettings, claimsSetBuilder.build());
    }

    /**
     * Saves the generated device code.
     *
     * @param deviceCode The generated device code.
     * @throws ServerException if an error occurs.
     */
    private void saveNewDeviceCode(DeviceCode deviceCode) throws ServerException {
        logMessage("Saving new DeviceCode");
        try {
            tokenStore.create(deviceCode);
            if (auditLogger.isAuditLogEnabled()) {
                String[] auditData = new String[] { "CREATED_DEVICE_CODE", deviceCode.toString() };
                auditLogger.logAccessMessage("CREATED_DEVICE_CODE", auditData, null);
            }
        } catch (CoreTokenException e) {
            if (auditLogger.isAuditLogEnabled()) {
                String[] auditData = new String[] { "FAILED_CREATE_DEVICE_CODE", deviceCode.toString() };
                auditLogger.logErrorMessage("FAILED_CREATE_DEVICE_CODE", auditData, null);
            }
            logger.error("Unable to create device code " + deviceCode, e);
            throw new ServerException("Could not create token", e);
        }

        monitor.deviceCodeIssued();
    }

    /**
     * Loads the device code corresponding to the given id.
     *
     * @param clientId The client id.
     * @param code The device code.
     * @param request The OAuth2 request.
     * @return device code
     * @throws ServerException If an error occurs.
     * @throws NotFoundException If an error occurs.
     * @throws InvalidGrantException If an error occurs.
     * @throws ExpiredTokenException If the device code has expired.
     */
    public DeviceCode readDeviceCode(String clientId, String code, OAuth2Request request)
            throws ServerException, NotFoundException, InvalidGrantException, ExpiredTokenException {
        logMessage("Reading DeviceCode");

        DeviceCode deviceCode = request.getToken(DeviceCode.class);
        if (deviceCode == null) {
            try {
                Jwt jwt = jwtTokenHelper.readToken(request, code);
                String realmClaim = jwt.getClaimsSet().getClaim("realm", String.class);
                Realm realm = realmClaim == null ? null : Realms.of(realmClaim);
                OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(request, realm);
                validateJwt(providerSettings, jwt);

                if (jwt.getClaimsSet().getExpirationTime().getTime() < Time.currentTimeMillis()) {
                    throw  new ExpiredTokenException();
                }

                String userCode = jwt.getClaimsSet().getClaim("user_code", String.class);

                JsonValue token = tokenStore.read(userCode);
                if (token == null) {
                    return null;
                }
                deviceCode = new DeviceCode(token);
            } catch (CoreTokenException e) {
                logger.error("Unable to read device code", e);
                throw new ServerException("Could not read token in CTS: " + e.getMessage(), e);
            } catch (InvalidJwtException e) {
                throw new InvalidGrantException();
            } catch (RealmLookupException e) {
                logger.warn("Device code request for an unknown realm", e);
                throw new InvalidGrantException();
            }
        }

        if (!clientId.equals(deviceCode.getClientId())) {
            throw new InvalidGrantException();
        }

        realmValidator.validateTokenRealm(deviceCode.getRealm(), request);

        request.setToken(DeviceCode.class, deviceCode);
        return deviceCode;
    }

    private void validateJwt(OAuth2ProviderSettings providerSettings, Jwt jwt)
            throws ServerException, InvalidGrantException {
        if (jwt == null) {
            throw new InvalidGrantException();
        }
        if (jwt instanceof SignedJwt && !jwtTokenHelper.hasValidSignature(providerSettings, (SignedJwt) jwt)) {
            throw new InvalidGrantException();
        }
    }

    /**
     * Loads the device code corresponding to the given id.
     *
     * @param userCode The user code.
     * @param request The OAuth2 request.
     * @return The device code for the given userCode.
     * @throws ServerException If an error occurs.
     * @throws NotFoundException If an error occurs.
     * @throws InvalidGrantException If an error occurs.
     */
    public DeviceCode readDeviceCode(String userCode, OAuth2Request request)
            throws ServerException, NotFoundException, InvalidGrantException {
        logMessage("Reading DeviceCode");
        DeviceCode loaded = request.getToken(DeviceCode.class);
        if (loaded != null) {
            return loaded;
        }

        try {
            JsonValue token = tokenStore.read(userCode);
            if (token == null) {
                throw new InvalidGrantException();
            }
            DeviceCode deviceCode = new DeviceCode(token);
            request.setToken(DeviceCode.class, deviceCode);
            return deviceCode;
        } catch (CoreTokenException e) {
            logger.error("Unable to read device code corresponding to id: " + userCode, e);
            throw new ServerException("Could not read token in CTS: " + e.getMessage(), e);
        }
    }

    /**
     * Updates an existing DeviceCode.
     *
     * @param deviceCode the existing DeviceCode instance
     * @param request the incoming OAuth2 request.
     * @throws ServerException if an error occurs.
     * @throws NotFoundException If an error occurs.
     * @throws InvalidGrantException If an error occurs.
     */
    public void updateDeviceCode(DeviceCode deviceCode, OAuth2Request request)
            throws ServerException, NotFoundException, InvalidGrantException {
        logMessage("Updating DeviceCode");
        try {
            tokenStore.update(deviceCode);
        } catch (CoreTokenException e) {
            throw new ServerException("Could not update user code state", e);
        }
    }

    /**
     * Deletes a DeviceCode.
     *
     * @param deviceCode the DeviceCode instance which is not required anymore
     * @param request the incoming OAuth2 request.
     * @throws ServerException if an error occurs.
     * @throws NotFoundException If an error occurs.
     * @throws InvalidGrantException If an error occurs.
     */
    public void deleteDeviceCode(DeviceCode deviceCode, OAuth2Request request)
            throws ServerException, NotFoundException, InvalidGrantException {
        logMessage("Deleting DeviceCode");
        try {
            tokenStore.delete(deviceCode.getTokenId());
        } catch (CoreTokenException e) {
            throw new ServerException("Could not delete user code state", e);
        }
    }

    private String generateUserCode() throws ServerException {
        for (int i = 0; i < NUM_RETRIES; i++) {
            String candidateUserCode = recoveryCodeGenerator.generateCode(Alphabet.DEVICE_CODE, CODE_LENGTH);
            JsonValue token;
            try {
                token = tokenStore.read(candidateUserCode);
            } catch (CoreTokenException e) {
                logger.error("Unable to read device code corresponding to id: " + candidateUserCode, e);
                throw new ServerException("Could not read token in CTS: " + e.getMessage(), e);
            }
            if (token == null) {
                return candidateUserCode;
            }
        }

        throw new ServerException("Could not generate a unique user code");
    }

    private void logMessage(String message) {
        logger.debug("{}::{}", getClass().getSimpleName(), message);
    }
}
