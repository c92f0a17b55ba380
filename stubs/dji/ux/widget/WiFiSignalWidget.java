/*
 * Stand-in for the UX SDK's dji.ux.widget.WiFiSignalWidget (dji-uxsdk 4.16), whose served class
 * needs the drone SDK's runtime: a plain frame the drone controller shows or hides.
 */
package dji.ux.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WiFiSignalWidget extends FrameLayout {

    public WiFiSignalWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
