package app.util;

import android.content.Context;

import util.PreferenceStore;

/**
 * The purchase check as the planner calls it: the same check as util.isIdVerified (util/PreferenceStore.kt).
 */
public final class SecureDeviceId {

    private SecureDeviceId() {
    }

    /** True when "secure_prefs" holds, under key, the id that createSignedId signed on this device. */
    public static boolean isIdVerified(Context context, String key) {
        return PreferenceStore.isIdVerified(context, key);
    }
}
