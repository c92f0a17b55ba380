/*
 * Stand-in for the drone SDK's dji.sdk.remotecontroller.RemoteController (signatures of
 * dji-sdk-provided 4.16.4): the simulated aircraft's remote controller (standin.SimulatedAircraft).
 * It keeps the mode switch's flight mode, the stick mapping and the button bindings, reports its
 * sticks and buttons every 100 ms and its battery once a second.
 */
package dji.sdk.remotecontroller;

import dji.common.remotecontroller.AircraftMapping;
import dji.common.remotecontroller.AircraftMappingStyle;
import dji.common.remotecontroller.BatteryState;
import dji.common.remotecontroller.HardwareState;
import dji.common.remotecontroller.SoftSwitchJoyStickMode;
import dji.common.util.CommonCallbacks;
import standin.SimulatedAircraft;

public class RemoteController {
    private final SimulatedAircraft aircraft;

    public RemoteController(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
    }

    public void setHardwareStateCallback(HardwareState.HardwareStateCallback callback) {
        aircraft.hardwareStateCallback = callback;
    }

    public void setChargeRemainingCallback(BatteryState.Callback callback) {
        aircraft.remoteControllerChargeCallback = callback;
    }

    public void setSoftSwitchJoyStickMode(SoftSwitchJoyStickMode mode, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.setSoftSwitchJoyStickMode(mode));
    }

    public void getSoftSwitchJoyStickMode(CommonCallbacks.CompletionCallbackWith<SoftSwitchJoyStickMode> callback) {
        aircraft.answer(callback, () -> aircraft.softSwitchJoyStickMode);
    }

    public void getAircraftMappingStyle(CommonCallbacks.CompletionCallbackWith<AircraftMappingStyle> callback) {
        aircraft.answer(callback, () -> aircraft.aircraftMappingStyle);
    }

    public void getCustomAircraftMapping(CommonCallbacks.CompletionCallbackWith<AircraftMapping> callback) {
        aircraft.answer(callback, () -> aircraft.customAircraftMapping);
    }

    public void setRecordButtonBindingEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.recordButtonBindingEnabled = enabled;
            return null;
        });
    }

    public void setShutterButtonBindingEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.shutterButtonBindingEnabled = enabled;
            return null;
        });
    }

    public void setPhotoAndVideoToggleButtonBindingEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.photoAndVideoToggleButtonBindingEnabled = enabled;
            return null;
        });
    }

    public void setShootPhotoAndRecordButtonBindingEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.shootPhotoAndRecordButtonBindingEnabled = enabled;
            return null;
        });
    }
}
