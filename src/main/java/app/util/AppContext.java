/*
 * Holds the application Context for code that has none of its own (the mission list loader, the
 * list adapter's dialogs, the KML writer), so it can read string resources. The Application sets
 * it once with init when it starts.
 */
package app.util;

import android.content.Context;

public final class AppContext {
    private static Context context;

    private AppContext() {
    }

    // Keeps the application context, never an Activity, so nothing is leaked
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }
}
