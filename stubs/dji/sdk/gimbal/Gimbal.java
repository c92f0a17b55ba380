/*
 * Stand-in for the drone SDK's dji.sdk.gimbal.Gimbal (signatures of dji-sdk-provided 4.16.4): the
 * simulated aircraft's one-axis gimbal (standin.SimulatedAircraft turns it): rotate moves its
 * pitch, setMode switches between follow and FPV, the state callback gets its attitude and mode
 * every 100 ms.
 */
package dji.sdk.gimbal;

import dji.common.gimbal.GimbalMode;
import dji.common.gimbal.GimbalState;
import dji.common.gimbal.Rotation;
import dji.common.util.CommonCallbacks;
import standin.SimulatedAircraft;

public class Gimbal {
    private final SimulatedAircraft aircraft;

    public Gimbal(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
    }

    public void setStateCallback(GimbalState.Callback callback) {
        aircraft.gimbalStateCallback = callback;
    }

    public void setMode(GimbalMode mode, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.gimbalMode = mode;
            return null;
        });
    }

    public void rotate(Rotation rotation, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.rotateGimbal(rotation));
    }
}
