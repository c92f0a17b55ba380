/*
 * Stand-in for the drone SDK's dji.sdk.products.Aircraft (signatures of dji-sdk-provided 4.16.4):
 * the simulated aircraft (standin.SimulatedAircraft) as the app sees it.
 */
package dji.sdk.products;

import dji.sdk.base.BaseProduct;
import dji.sdk.flightcontroller.FlightController;
import dji.sdk.remotecontroller.RemoteController;
import standin.SimulatedAircraft;

public class Aircraft extends BaseProduct {

    public Aircraft(SimulatedAircraft simulation) {
        super(simulation);
    }

    public FlightController getFlightController() {
        return simulation.flightController;
    }

    public RemoteController getRemoteController() {
        return simulation.remoteController;
    }
}
