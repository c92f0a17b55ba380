/*
 * Stand-in for the drone SDK's dji.sdk.flightcontroller.Compass (signatures of dji-sdk-provided
 * 4.16.4): the simulated aircraft's compass, in error while standin.SimulatedAircraft.compassError
 * is set.
 */
package dji.sdk.flightcontroller;

import standin.SimulatedAircraft;

public class Compass {
    private final SimulatedAircraft aircraft;

    Compass(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
    }

    public boolean hasError() {
        return aircraft.compassError;
    }
}
