/*
 * Stand-in for the drone SDK's dji.sdk.flightcontroller.FlightAssistant (signatures of
 * dji-sdk-provided 4.16.4): keeps the simulated aircraft's advanced pilot assistance and collision
 * avoidance switches (the simulated world has no obstacles).
 */
package dji.sdk.flightcontroller;

import dji.common.util.CommonCallbacks;
import standin.SimulatedAircraft;

public class FlightAssistant {
    private final SimulatedAircraft aircraft;

    FlightAssistant(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
    }

    public void setAdvancedPilotAssistanceSystemEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.advancedPilotAssistanceSystemEnabled = enabled;
            return null;
        });
    }

    public void getAdvancedPilotAssistanceSystemEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        aircraft.answer(callback, () -> aircraft.advancedPilotAssistanceSystemEnabled);
    }

    public void setCollisionAvoidanceEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.collisionAvoidanceEnabled = enabled;
            return null;
        });
    }

    public void getCollisionAvoidanceEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        aircraft.answer(callback, () -> aircraft.collisionAvoidanceEnabled);
    }
}
