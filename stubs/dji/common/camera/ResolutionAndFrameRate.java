/*
 * Stand-in for the drone SDK's dji.common.camera.ResolutionAndFrameRate (signatures of
 * dji-sdk-provided 4.16.4): the camera's video format, as Camera.getVideoResolutionAndFrameRate
 * answers it.
 */
package dji.common.camera;

public class ResolutionAndFrameRate {
    private final SettingsDefinitions.VideoResolution resolution;
    private final SettingsDefinitions.VideoFrameRate frameRate;
    private final SettingsDefinitions.VideoFov fov;

    public ResolutionAndFrameRate(SettingsDefinitions.VideoResolution resolution,
                                  SettingsDefinitions.VideoFrameRate frameRate,
                                  SettingsDefinitions.VideoFov fov) {
        this.resolution = resolution;
        this.frameRate = frameRate;
        this.fov = fov;
    }

    /**
     * Only fov has a getter here; the SDK class also returns resolution and frame rate.
     */
    public SettingsDefinitions.VideoFov getFov() {
        return fov;
    }

    @Override
    public String toString() {
        return resolution + " " + frameRate + " " + fov;
    }
}
