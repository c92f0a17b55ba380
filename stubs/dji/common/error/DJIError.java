/*
 * Stand-in for the drone SDK's dji.common.error.DJIError (signatures of dji-sdk-provided 4.16.4):
 * the error a completion callback receives; null there means success. The stand-in aircraft
 * answers with errors of its own description, and with COMMON_DISCONNECTED once it is gone.
 */
package dji.common.error;

public class DJIError {
    public static final DJIError COMMON_DISCONNECTED = new DJIError("The product is disconnected.", -1011);

    protected String description;
    protected int errorCode;

    protected DJIError(String description, int errorCode) {
        this.description = description;
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
