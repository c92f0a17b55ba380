/*
 * Stand-in for the drone SDK's dji.common.remotecontroller.HardwareState (signatures of
 * dji-sdk-provided 4.16.4): the remote controller's sticks and the buttons the code reads, as
 * RemoteController.setHardwareStateCallback reports them.
 */
package dji.common.remotecontroller;

import dji.common.Stick;

public class HardwareState {
    private Stick leftStick;
    private Stick rightStick;
    private Button recordButton;
    private Button shutterButton;
    private Button shootPhotoAndRecordButton;

    private HardwareState() {
    }

    public Stick getLeftStick() {
        return leftStick;
    }

    public Stick getRightStick() {
        return rightStick;
    }

    public Button getRecordButton() {
        return recordButton;
    }

    public Button getShutterButton() {
        return shutterButton;
    }

    public Button getShootPhotoAndRecordButton() {
        return shootPhotoAndRecordButton;
    }

    public static class Button {
        /**
         * The SDK's Button reports this flag through isPresent, but this stub stores it and gives
         * no way to read it.
         */
        private final boolean present;
        private final boolean clicked;

        public Button(boolean present, boolean clicked) {
            this.present = present;
            this.clicked = clicked;
        }

        /** True while the button is held down. */
        public boolean isClicked() {
            return clicked;
        }
    }

    public interface HardwareStateCallback {
        void onUpdate(HardwareState state);
    }

    public static final class Builder {
        private final HardwareState state = new HardwareState();

        public Builder leftStick(Stick stick) {
            state.leftStick = stick;
            return this;
        }

        public Builder rightStick(Stick stick) {
            state.rightStick = stick;
            return this;
        }

        public Builder recordButton(Button button) {
            state.recordButton = button;
            return this;
        }

        public Builder shutterButton(Button button) {
            state.shutterButton = button;
            return this;
        }

        public Builder shootPhotoAndRecordButton(Button button) {
            state.shootPhotoAndRecordButton = button;
            return this;
        }

        public HardwareState build() {
            return state;
        }
    }
}
