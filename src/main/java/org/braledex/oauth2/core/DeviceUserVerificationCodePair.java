package org.braledex.oauth2.core;

/**
 * What a device gets when it asks for a device code: the device code, as a signed JWT, and the user code.
 */
public class DeviceUserVerificationCodePair {

    /** The device code JWT. */
    public final String deviceCode;
    /** The code the user enters to verify the device. */
    public final String userCode;

    /** Creates the pair. */
    public DeviceUserVerificationCodePair(String deviceCode, String userCode) {
        this.deviceCode = deviceCode;
        this.userCode = userCode;
    }
}
