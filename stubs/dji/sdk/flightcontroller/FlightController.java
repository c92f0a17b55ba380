/*
 * Stand-in for the drone SDK's dji.sdk.flightcontroller.FlightController (signatures of
 * dji-sdk-provided 4.16.4): the simulated aircraft's flight controller (standin.SimulatedAircraft
 * flies it). Take-off, landing, go home, the limits, the fail-safe behaviour and virtual stick
 * control act on the aircraft; the state callback gets its state every 100 ms.
 */
package dji.sdk.flightcontroller;

import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.flightcontroller.FlightControllerState;
import dji.common.flightcontroller.virtualstick.FlightControlData;
import dji.common.flightcontroller.virtualstick.FlightCoordinateSystem;
import dji.common.flightcontroller.virtualstick.RollPitchControlMode;
import dji.common.flightcontroller.virtualstick.VerticalControlMode;
import dji.common.flightcontroller.virtualstick.YawControlMode;
import dji.common.util.CommonCallbacks;
import standin.SimulatedAircraft;

public class FlightController {
    private final SimulatedAircraft aircraft;
    private final Simulator simulator;
    private final Compass compass;
    private final FlightAssistant flightAssistant;
    // Virtual stick commands are read as velocities in the ground frame, the one setting the
    // stand-in knows; these keep what the app chose.
    private volatile RollPitchControlMode rollPitchControlMode;
    private volatile YawControlMode yawControlMode;
    private volatile VerticalControlMode verticalControlMode;
    private volatile FlightCoordinateSystem rollPitchCoordinateSystem;

    public FlightController(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
        simulator = new Simulator(aircraft);
        compass = new Compass(aircraft);
        flightAssistant = new FlightAssistant(aircraft);
    }

    public FlightAssistant getFlightAssistant() {
        return flightAssistant;
    }

    public Simulator getSimulator() {
        return simulator;
    }

    public Compass getCompass() {
        return compass;
    }

    public void setStateCallback(FlightControllerState.Callback callback) {
        aircraft.flightControllerStateCallback = callback;
    }

    public void startTakeoff(CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, aircraft::takeOff);
    }

    public void startLanding(CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, aircraft::land);
    }

    public void startGoHome(CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, aircraft::goHome);
    }

    public void setConnectionFailSafeBehavior(ConnectionFailSafeBehavior behavior, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.connectionFailSafeBehavior = behavior;
            return null;
        });
    }

    public void getConnectionFailSafeBehavior(CommonCallbacks.CompletionCallbackWith<ConnectionFailSafeBehavior> callback) {
        aircraft.answer(callback, () -> aircraft.connectionFailSafeBehavior);
    }

    public void setGoHomeHeightInMeters(int height, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.setGoHomeHeight(height));
    }

    public void getGoHomeHeightInMeters(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        aircraft.answer(callback, () -> aircraft.goHomeHeight);
    }

    public void setMaxFlightHeight(int height, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.setMaxFlightHeight(height));
    }

    public void getMaxFlightHeight(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        aircraft.answer(callback, () -> aircraft.maxFlightHeight);
    }

    public void setMaxFlightRadius(int radius, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.setMaxFlightRadius(radius));
    }

    public void getMaxFlightRadius(CommonCallbacks.CompletionCallbackWith<Integer> callback) {
        aircraft.answer(callback, () -> aircraft.maxFlightRadius);
    }

    public void setMaxFlightRadiusLimitationEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.maxFlightRadiusLimitationEnabled = enabled;
            return null;
        });
    }

    public void getMaxFlightRadiusLimitationEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        aircraft.answer(callback, () -> aircraft.maxFlightRadiusLimitationEnabled);
    }

    /** Virtual sticks can be had in P mode only. */
    public boolean isVirtualStickControlModeAvailable() {
        return aircraft.connected && aircraft.softSwitchJoyStickMode == dji.common.remotecontroller.SoftSwitchJoyStickMode.POSITION;
    }

    public void setVirtualStickModeEnabled(boolean enabled, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.setVirtualStickEnabled(enabled));
    }

    public void getVirtualStickModeEnabled(CommonCallbacks.CompletionCallbackWith<Boolean> callback) {
        aircraft.answer(callback, () -> aircraft.virtualStickEnabled);
    }

    public void sendVirtualStickFlightControlData(FlightControlData data, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.receiveVirtualStickData(data));
    }

    public void setVirtualStickAdvancedModeEnabled(boolean enabled) {
        aircraft.virtualStickAdvancedModeEnabled = enabled;
    }

    public boolean isVirtualStickAdvancedModeEnabled() {
        return aircraft.virtualStickAdvancedModeEnabled;
    }

    /**
     * Unlike the SDK, where these four settings decide how virtual stick values are read (roll and
     * pitch as angles or velocities, yaw as angle or rate, vertical as velocity or position, in
     * the ground or body frame), each of these setters only stores the choice, and nothing here
     * reads it back.
     */
    public void setRollPitchControlMode(RollPitchControlMode mode) {
        rollPitchControlMode = mode;
    }

    public void setYawControlMode(YawControlMode mode) {
        yawControlMode = mode;
    }

    public void setVerticalControlMode(VerticalControlMode mode) {
        verticalControlMode = mode;
    }

    public void setRollPitchCoordinateSystem(FlightCoordinateSystem system) {
        rollPitchCoordinateSystem = system;
    }
}
