/*
 * Robolectric tests, which expect PreferenceStore.isIdVerified to accept a value stored under a
 * key only when PreferenceStore.createSignedId made it under the current ANDROID_ID, and
 * SecureDeviceId.isIdVerified to agree. The store helper writes raw strings into the
 * "secure_prefs" file, so each test sets exactly what the checks read.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.SecureDeviceId;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    private static final String KEY = "waypointAcquistato_KEY";

    private final Context context = ApplicationProvider.getApplicationContext();

    private void store(String value) {
        context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit().putString(KEY, value).commit();
    }

    @Test
    public void refusesAMissingOrForeignValue() {
        assertFalse(PreferenceStore.isIdVerified(context, KEY));

        // A bare "true" must still be refused: the stored value has to be a signed one.
        store("true");
        assertFalse(PreferenceStore.isIdVerified(context, KEY));

        // signed on another device
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String otherDevice = PreferenceStore.createSignedId(context, true);
        // ANDROID_ID is switched after signing, so the check runs under another id than the one
        // createSignedId saw.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "90a1b2c3d4e5f607");
        store(otherDevice);
        assertFalse(PreferenceStore.isIdVerified(context, KEY));
        assertFalse(SecureDeviceId.isIdVerified(context, KEY));
    }

    @Test
    public void acceptsTheValueSignedOnThisDevice() {
        // No ANDROID_ID is set here, so signing and checking both see the same id.
        store(PreferenceStore.createSignedId(context, true));

        assertTrue(PreferenceStore.isIdVerified(context, KEY));
        assertTrue(SecureDeviceId.isIdVerified(context, KEY));
        // Nothing was stored under this other key, so it is refused even while KEY holds a valid
        // value.
        assertFalse(PreferenceStore.isIdVerified(context, "VRAcquistato_KEY"));
    }
}
