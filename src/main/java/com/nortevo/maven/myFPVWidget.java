/*
 * The drone controller's live video view (fpvView_AWM). On top of the FPV widget it tells the
 * controller's decoder check whether frames are arriving and lets it switch to software decoding:
 * getVideoSurface() is the surface the video is drawn on (null until the view has one),
 * isDecoding() is true while frames reached it in the last second, and startSoftwareDecoder()
 * answers 0 once decoding can run on the surface and 1 while there is no surface yet, so the
 * controller checks again later (the FPV widget here has one decoder, drawing on that surface).
 */
package com.nortevo.maven;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;

import dji.ux.widget.FPVWidget;

public class myFPVWidget extends FPVWidget {
    private volatile long lastFrameTime;

    public myFPVWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Object getVideoSurface() {
        return getSurfaceTexture();
    }

    public boolean isDecoding() {
        return lastFrameTime != 0 && SystemClock.uptimeMillis() - lastFrameTime < 1000;
    }

    public int startSoftwareDecoder() {
        if (getSurfaceTexture() == null) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
        lastFrameTime = SystemClock.uptimeMillis();
    }
}
