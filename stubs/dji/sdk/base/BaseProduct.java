/*
 * Stand-in for the drone SDK's dji.sdk.base.BaseProduct (signatures of dji-sdk-provided 4.16.4):
 * the connected product; here always the simulated aircraft of standin.SimulatedAircraft.
 */
package dji.sdk.base;

import dji.common.product.Model;
import dji.sdk.airlink.AirLink;
import dji.sdk.battery.Battery;
import dji.sdk.camera.Camera;
import dji.sdk.gimbal.Gimbal;
import standin.SimulatedAircraft;

public abstract class BaseProduct {
    protected final SimulatedAircraft simulation;

    protected BaseProduct(SimulatedAircraft simulation) {
        this.simulation = simulation;
    }

    public Model getModel() {
        return simulation.model;
    }

    public boolean isConnected() {
        return simulation.connected;
    }

    public Camera getCamera() {
        return simulation.camera;
    }

    public Battery getBattery() {
        return simulation.battery;
    }

    public Gimbal getGimbal() {
        return simulation.gimbal;
    }

    public AirLink getAirLink() {
        return simulation.airLink;
    }
}
