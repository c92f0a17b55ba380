/*
 * Drives SettingsActivity on Robolectric with the simulated aircraft that SdkApplication connects
 * at startup. Each test checks that a button or slider writes the "mavenPreferences" file and,
 * while an aircraft is connected, also sets the matching field on SimulatedAircraft. The helpers
 * open the activity with an optional FRAGMENT_ID extra, switch pages through the bottom
 * navigation, click, or drag sliders with touch events. Every helper ends by draining the main
 * looper, because aircraft calls answer there. Reopening the activity checks what it reads back.
 */
package com.nortevo.maven.impostazioni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nortevo.maven.R;
import com.nortevo.maven.SdkApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import dji.common.flightcontroller.ConnectionFailSafeBehavior;
import dji.common.gimbal.GimbalMode;
import dji.common.remotecontroller.SoftSwitchJoyStickMode;
import dji.sdk.sdkmanager.DJISDKManager;
import standin.SimulatedAircraft;
import vrsettings.VRSettingFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The same preferences file the activity writes, so the tests can read back what it stored.
     */
    private final SharedPreferences preferences = context.getSharedPreferences("mavenPreferences", Context.MODE_PRIVATE);
    private SimulatedAircraft aircraft;

    @Before
    public void connectAircraft() {
        // SdkApplication registered at start; registration and connection answer on the main looper
        idle();
        // Kept so the tests can check the fields the activity set on the aircraft.
        aircraft = SimulatedAircraft.current();
        assertTrue(SdkApplication.getCurrentProduct().isConnected());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With null, no extra is added and the activity picks its own first page.
     */
    private static SettingsActivity open(Integer fragmentId) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), SettingsActivity.class);
        if (fragmentId != null) {
            intent.putExtra("FRAGMENT_ID", fragmentId);
        }
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void showPage(SettingsActivity activity, int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottomNavigationSettingsView)).setSelectedItemId(itemId);
        idle();
    }

    private static void click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Drags the slider's thumb from the left end until it shows progress, as a finger would, and lets go there. */
    private static void slide(SettingsActivity activity, int id, int progress) {
        SeekBar slider = activity.findViewById(id);
        long time = SystemClock.uptimeMillis();
        // The touches run along the vertical middle of the slider, with one timestamp shared by
        // all events.
        float y = slider.getHeight() / 2f;
        int x = 0;
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves one pixel at a time until the progress matches, stopping at the slider's width; a
        // value that is never reached fails the assertion below instead of looping forever.
        while (slider.getProgress() != progress && x < slider.getWidth()) {
            slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, ++x, y, 0));
        }
        assertEquals(progress, slider.getProgress());
        // Lifting the finger ends tracking, where SeekBar calls onStopTrackingTouch; the drain
        // then runs any aircraft callbacks.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean highlighted(SettingsActivity activity, int id) {
        // A button counts as selected when its background is a gray ColorDrawable; any other
        // drawable type throws ClassCastException here.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor() == Color.GRAY;
    }

    @Test
    public void unitsAreSaved() {
        SettingsActivity activity = open(null);

        click(activity, R.id.buttonKMH);
        click(activity, R.id.buttonMeter);

        // The KMH button stores 2 and the Meter button stores 1; the default of 0 shows whether
        // anything was written.
        assertEquals(2, preferences.getInt("speedUnit_key", 0));
        assertEquals(1, preferences.getInt("distanceUnit_key", 0));
        // A newly opened activity highlights the saved unit, so the value is read back from the
        // preferences.
        assertTrue(highlighted(open(null), R.id.buttonKMH));
    }

    @Test
    public void flightModeSwitchIsSetOnTheRemoteControllerAndReadBack() {
        // P starts highlighted, matching the aircraft's initial mode.
        assertTrue(highlighted(open(null), R.id.buttonFlightModeP));

        click(open(null), R.id.buttonFlightModeT);
        assertEquals(SoftSwitchJoyStickMode.TRIPOD, aircraft.softSwitchJoyStickMode);

        // The new activity takes the mode from the remote controller, so T is now highlighted and
        // P is not.
        SettingsActivity reopened = open(null);
        assertTrue(highlighted(reopened, R.id.buttonFlightModeT));
        assertFalse(highlighted(reopened, R.id.buttonFlightModeP));
    }

    @Test
    public void gimbalModeIsSentToTheGimbal() {
        SettingsActivity activity = open(null);

        click(activity, R.id.buttonGimbalModeFPV);
        assertEquals(GimbalMode.FPV, aircraft.gimbalMode);
        click(activity, R.id.buttonGimbalModeFollow);
        assertEquals(GimbalMode.YAW_FOLLOW, aircraft.gimbalMode);
    }

    @Test
    public void limitsAreSentToTheAircraftAndReadBack() {
        // Unit 1 is metres (the Meter button stores it), so the labels read in m.
        preferences.edit().putInt("distanceUnit_key", 1).commit();
        SettingsActivity activity = open(null);
        showPage(activity, R.id.limitsFragment);
        assertEquals("Altitude limit: 120 m", text(activity, R.id.altitudeLimitLabel));

        // Progress 90 gives 110 m here and progress 120 gives 140 m in the last test, an offset of
        // 20; distance progress 85 gives a 100 m radius.
        slide(activity, R.id.altitudeLimitSlider, 90);
        slide(activity, R.id.distanceLimitSlider, 85);
        assertEquals(110, aircraft.maxFlightHeight);
        assertEquals(100, aircraft.maxFlightRadius);
        assertTrue(aircraft.maxFlightRadiusLimitationEnabled);
        assertEquals("Distance limit: 100 m", text(activity, R.id.distanceLimitLabel));

        SeekBar distance = activity.findViewById(R.id.distanceLimitSlider);
        // The slider's maximum turns the radius limit off and the label shows "none".
        slide(activity, R.id.distanceLimitSlider, distance.getMax());
        assertFalse(aircraft.maxFlightRadiusLimitationEnabled);
        assertEquals("Distance limit: none", text(activity, R.id.distanceLimitLabel));
        assertEquals(110f, preferences.getFloat("maxAltitudineLast_key", 0), 0);
        // The default of true shows whether false was really written when the limit was turned
        // off.
        assertFalse(preferences.getBoolean("shouldNotFlyOverLast_key", true));
    }

    @Test
    public void returnHomeSettingsAreSentAndSaved() {
        SettingsActivity activity = open(null);
        showPage(activity, R.id.returnHomeFragment);

        // Progress 30 gives a 50 m return height; distanceUnit_key is not set in this test, so the
        // label shows feet: 50 m × 3.2808 ≈ 164 ft.
        slide(activity, R.id.returHomeHeightSlider, 30);
        click(activity, R.id.buttonHover);
        assertEquals(50, aircraft.goHomeHeight);
        assertEquals(ConnectionFailSafeBehavior.HOVER, aircraft.connectionFailSafeBehavior);
        assertEquals(50f, preferences.getFloat("returnHomeLast_key", 0), 0);
        // Hover is stored as 0; the default of −1 shows whether anything was written. Landing
        // stores 1 in the last test.
        assertEquals(0, preferences.getInt("failSafeBehaviourLast_key", -1));
        assertEquals("Return-to-home height: 164 ft", text(activity, R.id.returnHomeHeightLabel));

        click(activity, R.id.autoUpdateHomeSwitch);
        // Progress 3 stores an update distance of 100.
        slide(activity, R.id.autoUpdateHomeDistanceSlider, 3);
        assertTrue(preferences.getBoolean("automaticHomeUpdateON_key", false));
        assertEquals(100f, preferences.getFloat("automaticHomeUpdateDistance_key", 0), 0);
    }

    @Test
    public void infoButtonsExplainInADialog() {
        SettingsActivity activity = open(null);
        click(activity, R.id.flightModeInfoButton);
        // The gimbal dialog is checked only for a message that starts with the FPV text, so it may
        // also explain other modes.
        assertEquals(activity.getString(R.string.flight_mode_info), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(activity, R.id.gimbalModeInfoButton);
        AlertDialog gimbal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gimbal.isShowing());
        assertTrue(shadowOf(gimbal).getMessage().toString().startsWith(activity.getString(R.string.fpv_mode_explain)));

        // The return-home info button is on that page only, so the page is switched first.
        showPage(activity, R.id.returnHomeFragment);
        click(activity, R.id.rthInfoButton);
        assertEquals(activity.getString(R.string.rth_behabior_explain), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void backButtonClosesTheScreen() {
        SettingsActivity activity = open(null);
        click(activity, R.id.backButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fragmentIdFourOpensTheVrPage() {
        // Extra 4 selects the VR item in the bottom navigation and puts VRSettingFragment in the
        // container.
        SettingsActivity activity = open(4);
        BottomNavigationView navigation = activity.findViewById(R.id.bottomNavigationSettingsView);
        assertEquals(R.id.VRSettingFragment, navigation.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerView) instanceof VRSettingFragment);
    }

    @Test
    public void withNoAircraftTheSettingsAreOnlySaved() {
        // With the connection stopped, getCurrentProduct is null, so the activity has no aircraft
        // to send to.
        DJISDKManager.getInstance().stopConnectionToProduct();
        idle();
        assertNull(SdkApplication.getCurrentProduct());
        SettingsActivity activity = open(null);

        click(activity, R.id.buttonFlightModeS);
        click(activity, R.id.buttonMPH);
        assertEquals(3, preferences.getInt("speedUnit_key", 0));
        showPage(activity, R.id.limitsFragment);
        slide(activity, R.id.altitudeLimitSlider, 120);
        showPage(activity, R.id.returnHomeFragment);
        click(activity, R.id.buttonLanding);

        // 140 comes from slider progress 120 plus 20, and 1 is the Landing value; the speed unit 3
        // for MPH is checked above.
        assertEquals(140f, preferences.getFloat("maxAltitudineLast_key", 0), 0);
        assertEquals(1, preferences.getInt("failSafeBehaviourLast_key", -1));
        // The aircraft still has POSITION, 120 and GO_HOME, so none of these changes reached it
        // after the disconnect.
        assertEquals(SoftSwitchJoyStickMode.POSITION, aircraft.softSwitchJoyStickMode);
        assertEquals(120, aircraft.maxFlightHeight);
        assertEquals(ConnectionFailSafeBehavior.GO_HOME, aircraft.connectionFailSafeBehavior);
    }
}
