/*
 * Stand-in for the drone SDK's dji.sdk.flightcontroller.Simulator (signatures of dji-sdk-provided
 * 4.16.4): start places the simulated aircraft (standin.SimulatedAircraft) on the ground at the
 * given location with the given satellites, which gives it its GPS fix; stop takes the fix away.
 * Both need the motors off.
 */
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.simulator.InitializationData;
import dji.common.util.CommonCallbacks;
import standin.SimulatedAircraft;

public class Simulator {
    private final SimulatedAircraft aircraft;

    Simulator(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
    }

    public void start(InitializationData data, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.startSimulator(data));
    }

    public void stop(CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, aircraft::stopSimulator);
    }
}
