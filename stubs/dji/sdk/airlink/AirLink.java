/*
 * Stand-in for the drone SDK's dji.sdk.airlink.AirLink (signatures of dji-sdk-provided 4.16.4):
 * the video and control link of the simulated aircraft (standin.SimulatedAircraft). The models
 * that fly on a WiFi link say so; the country code switch is kept for the app's run.
 */
package dji.sdk.airlink;

import dji.common.product.Model;
import standin.SimulatedAircraft;

public class AirLink {
    private static volatile boolean autoUpdateCountryCodeEnabled = true;

    private final SimulatedAircraft aircraft;

    public AirLink(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
    }

    public static void setAutoUpdateCountryCodeEnabled(boolean enabled) {
        autoUpdateCountryCodeEnabled = enabled;
    }

    public static boolean getAutoUpdateCountryCodeEnabled() {
        return autoUpdateCountryCodeEnabled;
    }

    public boolean isWiFiLinkSupported() {
        return aircraft.model == Model.MAVIC_MINI || aircraft.model == Model.DJI_MINI_SE;
    }
}
