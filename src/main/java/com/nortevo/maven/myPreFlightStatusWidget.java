/*
 * The drone controller's pre-flight status line (preFlightStatusWidget_AWM). The controller sets
 * gpsOk from the satellite count and inFlight when the flying state changes, and calls refresh(),
 * which shows the status these give; it refreshes only while shown is true, that is while the
 * widget is attached to the window and it and its parents are visible. imageTransmissionWeak
 * marks a weak video link, for which showImageTransmissionWarning() shows a warning.
 */
package com.nortevo.maven;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import dji.ux.widget.PreFlightStatusWidget;

public class myPreFlightStatusWidget extends PreFlightStatusWidget {
    public volatile boolean gpsOk;
    public volatile boolean inFlight;
    public volatile boolean imageTransmissionWeak;
    public volatile boolean shown;

    public myPreFlightStatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        if (inFlight) {
            onStatusChange(getContext().getString(gpsOk ? R.string.preflight_in_flight_gps : R.string.preflight_in_flight_no_gps),
                    gpsOk ? StatusType.GOOD : StatusType.WARNING, false);
        } else {
            onStatusChange(getContext().getString(gpsOk ? R.string.preflight_ready_gps : R.string.preflight_ready_no_gps),
                    gpsOk ? StatusType.GOOD : StatusType.WARNING, false);
        }
    }

    public void showImageTransmissionWarning() {
        onStatusChange(getContext().getString(R.string.preflight_image_transmission_weak), StatusType.WARNING, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        shown = isShown();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        shown = false;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        shown = isAttachedToWindow() && isShown();
    }
}
