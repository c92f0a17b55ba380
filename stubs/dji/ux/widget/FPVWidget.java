/*
 * Stand-in for the UX SDK's dji.ux.widget.FPVWidget (signatures of dji-uxsdk 4.16), whose served
 * class needs the drone SDK's video runtime: a plain TextureView that keeps the chosen video source
 * and listens to its own surface. The simulated aircraft sends no video, so nothing draws on it.
 */
package dji.ux.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class FPVWidget extends TextureView implements TextureView.SurfaceTextureListener {
    private VideoSource videoSource = VideoSource.AUTO;

    public FPVWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setVideoSource(VideoSource source) {
        videoSource = source;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /** Which camera's video the widget shows; AUTO picks the primary one. */
    public enum VideoSource {
        AUTO,
        PRIMARY,
        SECONDARY
    }
}
