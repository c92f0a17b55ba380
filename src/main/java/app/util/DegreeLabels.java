/*
 * Labels for the parameter picker of each waypoint action, keyed by action index: 0 stay for, 1
 * take photo, 2 start recording, 3 stop recording, 4 rotate aircraft, 5 tilt camera. A stored
 * parameter is an index into the action's array, read at execution as index+1 seconds for a stay,
 * index-180 degrees for a rotation and 60-index degrees for a tilt; the three camera actions take
 * none, so their one label is empty.
 */
package app.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DegreeLabels {
    private static final int MAX_STAY_SECONDS = 60;

    private DegreeLabels() {
    }

    public static Map<Integer, String[]> getParameterMap() {
        Map<Integer, String[]> table = new HashMap<>();
        String[] stay = new String[MAX_STAY_SECONDS];
        for (int i = 0; i < stay.length; i++) {
            stay[i] = (i + 1) + "s";
        }
        table.put(0, stay);
        table.put(1, new String[]{""});
        table.put(2, new String[]{""});
        table.put(3, new String[]{""});
        // Index 180 is 0°, the picker's default for a rotation
        String[] rotate = new String[360];
        for (int i = 0; i < rotate.length; i++) {
            rotate[i] = String.format(Locale.US, "%d°", i - 180);
        }
        table.put(4, rotate);
        // Index 60 is 0°, the picker's default for a tilt; 150 is straight down
        String[] tilt = new String[151];
        for (int i = 0; i < tilt.length; i++) {
            tilt[i] = String.format(Locale.US, "%d°", 60 - i);
        }
        table.put(5, tilt);
        return table;
    }
}
