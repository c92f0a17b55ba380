/*
 * Stand-in for the drone SDK's dji.common.battery.BatteryState (signatures of dji-sdk-provided
 * 4.16.4): the aircraft battery's state, as Battery.setStateCallback reports it.
 */
package dji.common.battery;

public class BatteryState {
    private int chargeRemainingInPercent;

    private BatteryState() {
    }

    public int getChargeRemainingInPercent() {
        return chargeRemainingInPercent;
    }

    public interface Callback {
        void onUpdate(BatteryState state);
    }

    public static final class Builder {
        private final BatteryState state = new BatteryState();

        public Builder chargeRemainingInPercent(int percent) {
            state.chargeRemainingInPercent = percent;
            return this;
        }

        public BatteryState build() {
            return state;
        }
    }
}
