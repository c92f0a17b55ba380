/*
 * Stand-in for the UX SDK's dji.ux.widget.controls.CameraControlsWidget (signatures of dji-uxsdk
 * 4.16), whose served class needs the drone SDK's runtime: a plain frame holding the two panels
 * (advanced settings, exposure) that the drone controller shows or hides; they stay empty.
 */
package dji.ux.widget.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CameraControlsWidget extends FrameLayout {
    private final View advancedPanel;
    private final View exposurePanel;

    public CameraControlsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout panels = new LinearLayout(context);
        advancedPanel = new FrameLayout(context);
        exposurePanel = new FrameLayout(context);
        panels.addView(advancedPanel, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        panels.addView(exposurePanel, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(panels, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdvancedPanelVisibility(boolean visible) {
        advancedPanel.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setExposurePanelVisibility(boolean visible) {
        exposurePanel.setVisibility(visible ? VISIBLE : GONE);
    }
}
