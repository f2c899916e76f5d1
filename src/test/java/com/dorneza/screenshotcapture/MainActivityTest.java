/*
 * Drives MainActivity and ScreenShotWidgetService together, with Phone playing the system. Phone
 * starts the service, connects bindings and answers the capture consent, because the service is
 * declared unbindable and nothing connects on its own. Each test gets a new Phone, which clears
 * the projection and stored captures. The tests cover opening, the switch and overlay permission,
 * the ways the service ends, closing and reopening, the overlay controls, the help view and the
 * settings keys.
 */
package com.dorneza.screenshotcapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Phone phone;
    Application app;

    @Before
    public void setUp() {
        phone = new Phone();
        app = phone.app;
    }

    private MainActivity open() {
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Switch on: the phone starts the service, binds it, and the user grants capture. */
    private ScreenShotWidgetService switchOn(MainActivity activity) {
        // Order matters: the click calls startService, start delivers it, and consent reads the
        // consent activity that the started service launched.
        activity.serviceSwitch.performClick();
        ScreenShotWidgetService service = phone.start();
        phone.consent(true);
        return service;
    }

    @Test
    public void opensWithStoredControlsChannelsAndSettings() {
        // Stored before opening, so onCreate restores 40 onto the size bar.
        SharedPreference.set(app, "overlaySizeSeekbarValue", 40);
        MainActivity activity = open();

        assertFalse(activity.serviceSwitch.isChecked());
        assertEquals(40, activity.overlaySizeSeekBar.getProgress());
        // A first start stores and shows the default transparency of 200.
        assertEquals(200, activity.overlayTransparencySeekBar.getProgress());
        assertEquals(200, SharedPreference.getInt(app, "overlayTransparency"));
        ViewGroup cards = activity.findViewById(R.id.icon_chooser_parent);
        assertEquals(AppUtils.overlayIconImgs.length, cards.getChildCount());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.PRIMARY_CHANNEL));
        assertNotNull(notifications.getNotificationChannel(NotificationHelper.SERVICE_ACTIVE_CHANNEL));

        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchStartsAndBindsTheServiceOnceOverlaysAreAllowed() {
        // Without overlay permission, the click opens the system settings page and starts no
        // service.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = open();
        activity.serviceSwitch.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.serviceSwitch.isChecked());

        ShadowSettings.setCanDrawOverlays(true);
        activity.serviceSwitch.performClick();
        assertEquals(ScreenShotWidgetService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ScreenShotWidgetService service = phone.start();
        // The activity's binding is connected only now, and only after it registers does the
        // switch show on.
        phone.connectBindings();
        assertSame(activity, service.getMainActivity());
        assertTrue(activity.serviceSwitch.isChecked());
    }

    @Test
    public void switchOffAndStopExtraEndTheService() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ScreenShotWidgetService service = switchOn(activity);
        // A second click unchecks the switch and stops the service.
        activity.serviceSwitch.performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());

        switchOn(activity);
        // STOP arrives through onNewIntent, as it would from the foreground notification.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("STOP", true));
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Robolectric does not destroy a stopped service, so the test does. The service's
        // onDestroy then stops the projection, removes the icon, leaves the foreground and turns
        // the switch off.
        phone.service.destroy();
        assertTrue(phone.projectionStopped);
        assertNull(service.screenShotBtn);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(activity.serviceSwitch.isChecked());
    }

    @Test
    public void refusedCaptureStopsTheServiceAndTheSwitchShowsOff() {
        MainActivity activity = open();
        activity.serviceSwitch.performClick();
        phone.start();
        // A refused consent makes the service stop itself.
        phone.consent(false);
        assertNotNull(shadowOf(app).getNextStoppedService());
        phone.service.destroy();
        assertFalse(activity.serviceSwitch.isChecked());
    }

    @Test
    public void closingLeavesTheServiceRunningAndReopeningShowsItOn() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        ScreenShotWidgetService service = switchOn(first.get());
        // Destroying the activity only unbinds; the service keeps running with its icon.
        first.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStoppedService());
        assertNotNull(service.screenShotBtn);

        MainActivity again = open();
        // The new activity's flag-less binding connects because the service is running.
        phone.connectBindings();
        assertTrue(again.serviceSwitch.isChecked());
    }

    @Test
    public void overlayControlsStoreTheirValuesAndReachTheRunningIcon() {
        MainActivity activity = open();
        FloatingImageView icon = switchOn(activity).screenShotBtn;

        // Forwarded with update type 3; size 90 gives an icon 150 wide.
        activity.overlaySizeSeekBar.setProgress(90);
        assertEquals(90, SharedPreference.getInt(app, "overlaySizeSeekbarValue"));
        assertEquals(150, icon.params.width);

        activity.overlayTransparencySeekBar.setProgress(100);
        assertEquals(100, SharedPreference.getInt(app, "overlayTransparency"));
        // Transparency 100 becomes an alpha of 100 / 255, about 0.392.
        assertEquals(100 / 255f, icon.getAlpha(), 0.001);

        activity.findViewById(R.id.overlay_color_button).performClick();
        // The third colour item, read back from the same resource array below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        int red = Color.parseColor(app.getResources().getStringArray(R.array.overlay_color_values)[2]);
        assertEquals(red, SharedPreference.getInt(app, "overlayColor"));
        assertEquals(new PorterDuffColorFilter(red, PorterDuff.Mode.SRC_ATOP), icon.iconIv.getColorFilter());

        // Each card's first child takes the click; the second card is the square icon.
        ViewGroup cards = activity.findViewById(R.id.icon_chooser_parent);
        ((ViewGroup) cards.getChildAt(1)).getChildAt(0).performClick();
        assertEquals(1, SharedPreference.getInt(app, "overlayIcon"));
        assertEquals(R.drawable.overlay_icon_square, shadowOf(icon.iconIv.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void helpShowsOnTheIconsFirstAppearanceOnly() {
        MainActivity activity = open();
        ScreenShotWidgetService service = switchOn(activity);
        assertEquals(View.VISIBLE, activity.overlayHelpView.getVisibility());

        activity.overlayHelpView.setVisibility(View.GONE);
        // A second icon for the same service leaves the help hidden, even after the posted work
        // runs.
        new FloatingImageView(service).setScreenShotWidgetService(service);
        Phone.idle();
        assertEquals(View.GONE, activity.overlayHelpView.getVisibility());
    }

    @Test
    public void settingsWriteTheKeysTheServiceReads() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Every key but pref_so_show_notification_key defaults to checked; each click flips its
        // box and the value stored in the default SharedPreferences.
        int[] keys = {R.string.pref_pss_show_toast_key, R.string.pref_pss_play_sound_key,
                R.string.pref_pss_vibrate_key, R.string.pref_pss_show_notification_key,
                R.string.pref_so_show_notification_key};
        for (int key : keys) {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(app.getString(key));
            boolean shown = box.isChecked();
            assertEquals(key != R.string.pref_so_show_notification_key, shown);
            box.performClick(settings.getPreferenceScreen());
            assertEquals(!shown, preferences.getBoolean(app.getString(key), shown));
        }
    }
}
