/*
 * Checks that the application Robolectric starts connects a simulated aircraft and broadcasts each
 * connection change. A receiver for "dji_sdk_connection_change" records the product state on every
 * broadcast. The test drains the main looper, stops the connection, drains again, and expects
 * exactly one "connected" followed by one "disconnected".
 */
package com.nortevo.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.AppContext;
import dji.sdk.base.BaseProduct;
import dji.sdk.products.Aircraft;
import dji.sdk.sdkmanager.DJISDKManager;

@RunWith(RobolectricTestRunner.class)
public class SdkApplicationTest {

    @Test
    public void startConnectsTheAircraftAndAnnouncesEachChange() {
        Context context = ApplicationProvider.getApplicationContext();
        // AppContext must already hold the application context before the test body runs, or its
        // string lookup could not match the context's own.
        assertEquals(context.getString(R.string.app_name), AppContext.getString(R.string.app_name));
        List<String> heard = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                BaseProduct product = SdkApplication.getCurrentProduct();
                // The state comes from getCurrentProduct when the broadcast arrives, not from the
                // intent, so each entry shows what the SDK reported at that moment.
                heard.add(product != null && product.isConnected() ? "connected" : "disconnected");
            }
        }, new IntentFilter("dji_sdk_connection_change"), Context.RECEIVER_EXPORTED);

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SdkApplication.getCurrentProduct() instanceof Aircraft);
        DJISDKManager.getInstance().stopConnectionToProduct();
        // The second drain delivers the disconnect broadcast; because the whole list is compared,
        // an extra or missing announcement also fails.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("connected", "disconnected"), heard);
    }
}
