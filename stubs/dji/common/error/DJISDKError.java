/*
 * Stand-in for the drone SDK's dji.common.error.DJISDKError (signatures of dji-sdk-provided
 * 4.16.4): the result DJISDKManager.registerApp hands to onRegister.
 */
package dji.common.error;

public class DJISDKError extends DJIError {
    public static final DJISDKError REGISTRATION_SUCCESS = new DJISDKError("Registration success", 0);

    private DJISDKError(String description, int errorCode) {
        super(description, errorCode);
    }
}
