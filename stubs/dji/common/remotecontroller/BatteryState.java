/*
 * Stand-in for the drone SDK's dji.common.remotecontroller.BatteryState (signatures of
 * dji-sdk-provided 4.16.4): the remote controller's battery, as
 * RemoteController.setChargeRemainingCallback reports it.
 */
package dji.common.remotecontroller;

public class BatteryState {
    private final int remainingChargeInmAh;
    private final int remainingChargeInPercent;

    public BatteryState(int remainingChargeInmAh, int remainingChargeInPercent) {
        this.remainingChargeInmAh = remainingChargeInmAh;
        this.remainingChargeInPercent = remainingChargeInPercent;
    }

    public int getRemainingChargeInPercent() {
        return remainingChargeInPercent;
    }

    public interface Callback {
        void onUpdate(BatteryState state);
    }
}
