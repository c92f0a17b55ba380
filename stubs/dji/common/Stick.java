/*
 * Stand-in for the drone SDK's dji.common.Stick (signatures of dji-sdk-provided 4.16.4): one stick
 * of the remote controller, each axis from -660 to 660.
 */
package dji.common;

public class Stick {
    private final int horizontalPosition;
    private final int verticalPosition;

    public Stick(int horizontalPosition, int verticalPosition) {
        this.horizontalPosition = horizontalPosition;
        this.verticalPosition = verticalPosition;
    }

    public int getHorizontalPosition() {
        return horizontalPosition;
    }

    public int getVerticalPosition() {
        return verticalPosition;
    }
}
