/*
 * Drives ShopActivity on Robolectric with the static StorePayments billing state, which is reset
 * before and after every test. Each test opens the shop, drains the main looper so the billing
 * connection and catalogue load finish, then clicks views and checks texts, visibility, log lines
 * and which feature keys PreferenceStore reports as verified. A purchase unlocks a feature only
 * after StorePayments.payEveryFlow or own; otherwise the flow ends with no key stored.
 */
package com.nortevo.maven;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.StorePayments;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import util.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityTest {

    /**
     * The five feature keys verifiedKeys checks; their order here is the order verifiedKeys
     * returns, which the list assertions rely on.
     */
    private static final String[] KEYS = {"copilotAcquistato_KEY", "copilotAcquistatoLite_KEY", "VRAcquistato_KEY",
            "VRAcquistatoLite_KEY", "waypointAcquistato_KEY"};

    private ShopActivity activity;

    /**
     * Running on both sides keeps an owned product or paid flow from one test out of the next.
     */
    @Before
    @After
    public void resetStore() {
        StorePayments.reset();
    }

    /** Opens the shop as the app does (a plain intent) and lets the billing client connect and load the catalogue. */
    private ShopActivity open() {
        activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Draining after the click lets listener work and billing callbacks finish before any
     * assertion reads the screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private List<String> verifiedKeys() {
        // The stream keeps KEYS order and gives an empty list when no key is verified.
        return Arrays.stream(KEYS).filter(key -> PreferenceStore.isIdVerified(activity, key)).toList();
    }

    private static boolean logged(String tag, String message) {
        // The whole message must match exactly; a log line with extra text does not count.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void listsCataloguePricesAndTheBundleForTheFeaturesNotYetBought() {
        Context context = ApplicationProvider.getApplicationContext();
        // Writes a signed id under the waypoint key straight into "secure_prefs", as if it were
        // bought earlier; commit is synchronous, so the shop sees it when it opens.
        context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit()
                .putString("waypointAcquistato_KEY", PreferenceStore.createSignedId(context, true)).commit();
        open();

        assertEquals("€4.99", text(R.id.btnCopilotPurchase));
        assertEquals("€3.99", text(R.id.btnVRPurchase));
        // An owned feature's button shows "On" in place of a price.
        assertEquals("On", text(R.id.btnWaypointPurchase));
        assertEquals("Enabled", text(R.id.txtinAppWaypoint));
        assertEquals("Not enabled", text(R.id.txtinAppVR));
        // copilot + VR are missing: maven_upgrade_waypoint_to_all at 6.99 against 4.99 + 3.99
        assertEquals("€6.99", text(R.id.btnAllPurchase));
        // 8.98 − 6.99 = 1.99, and 1.99 / 8.98 ≈ 0.222, shown as 22%.
        assertEquals("22% off", text(R.id.txtinAppAllPercent));
        CharSequence sum = ((TextView) activity.findViewById(R.id.txtinAppAllSum)).getText();
        assertEquals("€8.98", sum.toString());
        // The full price is shown struck through with exactly one span.
        assertEquals(1, ((Spanned) sum).getSpans(0, sum.length(), StrikethroughSpan.class).length);
    }

    @Test
    public void opensAFeaturesDetailAndGoesBack() {
        open();

        click(R.id.sectionWaypoint);
        assertTrue(shown(R.id.inAppPurchaseContainer));
        assertFalse(shown(R.id.functionShopContainer));
        assertEquals("Waypoint missions", text(R.id.txtTitoloInApp));
        assertEquals("ENABLE WAYPOINT MISSIONS:  €9.99", text(R.id.acquistaFunzioneButton));
        assertEquals("Activate all features  €14.99 (20% off)", text(R.id.compleataAcquistiButton));

        click(R.id.btnCloseInApp);
        assertFalse(shown(R.id.inAppPurchaseContainer));
        assertTrue(shown(R.id.functionShopContainer));
    }

    @Test
    public void buyingAFeatureEndsUnpaidAndUnlocksNothing() {
        open();
        click(R.id.sectionWaypoint);

        click(R.id.acquistaFunzioneButton);

        // Launching the flow returns code 0, but the purchase result then comes back with code 1,
        // the billing library's user-cancelled code.
        assertTrue(logged("ShopActivity", "launchPurchaseFlow: BillingResult - Response Code: 0, Debug Message: "));
        assertTrue(logged("initBilling", "Billing response code: 1"));
        assertEquals("We recommend that you try the feature before purchasing it.", text(R.id.txtStatoAcquistoFunzioneInApp));
        assertEquals("ENABLE WAYPOINT MISSIONS:  €9.99", text(R.id.acquistaFunzioneButton));
        assertEquals("Not enabled", text(R.id.txtinAppWaypoint));
        // No key is verified, so nothing was unlocked.
        assertTrue(verifiedKeys().isEmpty());
    }

    @Test
    public void restoringFindsNoPurchases() {
        open();

        click(R.id.btnRestorePurchases);

        assertTrue(logged("ShopActivity", "Oops, no purchase found."));
        assertTrue(verifiedKeys().isEmpty());
    }

    @Test
    public void explainsRestoring() {
        open();

        click(R.id.sectionRestore);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.restore_purchase_explain),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void closesTheShop() {
        open();

        click(R.id.btnCloseShop);

        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPaidPurchaseIsAcknowledgedAndUnlocksTheFeature() {
        // Makes every launched purchase flow complete as paid, so the purchase reaches the
        // account.
        StorePayments.payEveryFlow();
        open();
        click(R.id.sectionWaypoint);

        click(R.id.acquistaFunzioneButton);

        // The account holds the one purchase, and the shop has acknowledged it.
        assertTrue(StorePayments.accountPurchases().get(0).isAcknowledged());
        assertEquals(List.of("waypointAcquistato_KEY"), verifiedKeys());
        assertEquals("Enabled", text(R.id.txtinAppWaypoint));
        assertEquals("You have already bought this item", text(R.id.acquistaFunzioneButton));
    }

    @Test
    public void eachProductGroupUnlocksItsFeatures() {
        // Each case pairs a product id with the keys it must verify, in KEYS order; the VR product
        // sets both VR keys, and the copilot upgrade sets only the two features other than
        // copilot.
        Object[][] cases = {
                {"maven_enable_full_waypoint_mission", List.of("waypointAcquistato_KEY")},
                {"enable_vr_mode", List.of("VRAcquistato_KEY", "VRAcquistatoLite_KEY")},
                {"maven_enable_all", List.of("copilotAcquistato_KEY", "VRAcquistato_KEY", "waypointAcquistato_KEY")},
                {"maven_upgrade_copilot_to_all", List.of("VRAcquistato_KEY", "waypointAcquistato_KEY")},
        };
        for (Object[] c : cases) {
            // All cases run inside one test, so @Before runs once; the store and the preferences
            // are cleared here for every case.
            StorePayments.reset();
            Context context = ApplicationProvider.getApplicationContext();
            context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit().clear().commit();
            // Marks the product as already owned for the app's package, so restoring finds it
            // without any purchase flow.
            StorePayments.own(context.getPackageName(), (String) c[0]);
            open();

            click(R.id.btnRestorePurchases);

            // The product id is the failure message, so a failing assertion names its case.
            assertEquals((String) c[0], c[1], verifiedKeys());
        }
    }
}
