/*
 * Stand-in for the drone SDK's dji.sdk.battery.Battery (signatures of dji-sdk-provided 4.16.4):
 * the simulated aircraft's battery (standin.SimulatedAircraft drains it while the motors run),
 * reported once a second.
 */
package dji.sdk.battery;

import dji.common.battery.BatteryState;
import standin.SimulatedAircraft;

public class Battery {
    private final SimulatedAircraft aircraft;

    public Battery(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
    }

    public void setStateCallback(BatteryState.Callback callback) {
        aircraft.batteryStateCallback = callback;
    }
}
