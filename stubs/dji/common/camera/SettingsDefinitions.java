/*
 * Stand-in for the drone SDK's dji.common.camera.SettingsDefinitions (signatures of
 * dji-sdk-provided 4.16.4): the camera settings the code uses, with the values it names.
 */
package dji.common.camera;

public class SettingsDefinitions {

    public enum CameraMode {
        SHOOT_PHOTO,
        RECORD_VIDEO,
        PLAYBACK,
        MEDIA_DOWNLOAD,
        BROADCAST
    }

    /** The camera modes of cameras that take a mode and a shooting style in one setting. */
    public enum FlatCameraMode {
        VIDEO_NORMAL,
        PHOTO_SINGLE,
        PHOTO_INTERVAL,
        UNKNOWN
    }

    public enum ShootPhotoMode {
        SINGLE,
        INTERVAL
    }

    public enum PhotoAspectRatio {
        RATIO_4_3,
        RATIO_3_2
    }

    public enum VideoFov {
        DEFAULT,
        WIDE
    }

    public enum VideoResolution {
        RESOLUTION_1920x1080
    }

    public enum VideoFrameRate {
        FRAME_RATE_30_FPS
    }

    /** captureCount 255 shoots until stopShootPhoto. */
    public static class PhotoTimeIntervalSettings {
        private final int captureCount;
        private final int timeIntervalInSeconds;

        public PhotoTimeIntervalSettings(int captureCount, int timeIntervalInSeconds) {
            this.captureCount = captureCount;
            this.timeIntervalInSeconds = timeIntervalInSeconds;
        }

        public int getCaptureCount() {
            return captureCount;
        }

        public int getTimeIntervalInSeconds() {
            return timeIntervalInSeconds;
        }
    }
}
