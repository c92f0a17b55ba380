/*
 * Stand-in for the UX SDK's dji.ux.widget.PreFlightStatusWidget (signatures of dji-uxsdk 4.16),
 * whose served class needs the drone SDK's runtime: a plain frame with one line of text coloured
 * by its status type; onStatusChange sets both.
 */
package dji.ux.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PreFlightStatusWidget extends FrameLayout {
    private final TextView statusText;

    public PreFlightStatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        statusText = new TextView(context);
        statusText.setTextColor(Color.WHITE);
        statusText.setGravity(Gravity.CENTER_VERTICAL);
        addView(statusText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        onStatusChange("", StatusType.OFFLINE, false);
    }

    /** blink is taken and not shown: the plain widget does not animate. */
    public void onStatusChange(String status, StatusType type, boolean blink) {
        statusText.setText(status);
        switch (type) {
            case GOOD:
                statusText.setBackgroundColor(0xFF2E7D32);
                break;
            case WARNING:
                statusText.setBackgroundColor(0xFFB26A00);
                break;
            case ERROR:
                statusText.setBackgroundColor(0xFFC62828);
                break;
            default:
                statusText.setBackgroundColor(Color.DKGRAY);
                break;
        }
    }

    public enum StatusType {
        OFFLINE,
        GOOD,
        WARNING,
        ERROR
    }
}
