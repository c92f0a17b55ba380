/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.ConnectionFailSafeBehavior
 * (signatures of dji-sdk-provided 4.16.4): what the aircraft does when the remote controller's
 * signal is lost.
 */
package dji.common.flightcontroller;

public enum ConnectionFailSafeBehavior {
    HOVER(0),
    LANDING(1),
    GO_HOME(2);

    private final int value;

    ConnectionFailSafeBehavior(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
