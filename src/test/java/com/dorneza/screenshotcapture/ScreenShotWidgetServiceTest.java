/*
 * Drives ScreenShotWidgetService under Robolectric through the Phone harness. Each test starts the
 * service, answers the capture consent activity, then works the floating icon with touch events
 * and, to capture, draws a frame with phone.drawFrame. Results are read from the files under
 * STORAGE_PATH, the rows gathered in phone.mediaRows, and Robolectric shadows of notifications,
 * toasts, the vibrator, broadcasts and started activities. setUp stores the overlay settings
 * before any start, so the icon's size, alpha, tint and drawable have known expected values. Every
 * capture test double-taps first and draws the frame after.
 */
package com.dorneza.screenshotcapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.SimpleTimeZone;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.FrameImage.class)
public class ScreenShotWidgetServiceTest {
    /**
     * Assigned afresh in setUp before every test, so each test gets a new Phone and the app and
     * notification manager that belong to it.
     */
    Phone phone;
    Application app;
    NotificationManager notifications;

    @Before
    public void setUp() {
        // The array starts as all zeros, which is transparent black (0x00000000), not opaque
        // Color.BLACK, so it must be filled before frame() copies it in.
        Arrays.fill(black, Color.BLACK);
        phone = new Phone();
        app = phone.app;
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stored before the service starts. With these values the tests expect a width of 80,
        // alpha 200/255, a red SRC_ATOP filter and the diamond drawable.
        SharedPreference.set(app, "overlaySizeSeekbarValue", 25);
        SharedPreference.set(app, "overlayTransparency", 200);
        SharedPreference.set(app, "overlayColor", Color.RED);
        SharedPreference.set(app, "overlayIcon", 2);
    }

    /**
     * start() opens the consent activity and consent(true) answers it. The icon exists only after
     * consent, so the calls must come in this order.
     */
    private ScreenShotWidgetService running() {
        ScreenShotWidgetService service = phone.start();
        phone.consent(true);
        return service;
    }

    /**
     * Two down/up pairs at (5, 5), 100 ms apart, each up 10 ms after its down: downs at t and
     * t+100, ups at t+10 and t+110.
     */
    private void doubleTap(FloatingImageView icon) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            icon.iconIv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_DOWN, 5, 5, 0));
            icon.iconIv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        }
    }

    /**
     * 320 × 235 = 75,200 pixels, the top 235 of the 470 rows that frame() builds.
     */
    final int[] black = new int[320 * 235];

    /** The screen: black above, blue below. */
    private Bitmap frame() {
        // Rows 0–234 end up black and rows 235–469 stay blue, so the saved-file test samples (160,
        // 100) for black and (160, 400) for blue.
        Bitmap frame = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        frame.setPixels(black, 0, 320, 0, 0, 320, 235);
        return frame;
    }

    /**
     * JPEG is lossy, so each channel may differ by up to 16. Alpha is not compared because JPEG
     * stores none.
     */
    private void assertNear(int expected, int actual) {
        assertEquals(Color.red(expected), Color.red(actual), 16);
        assertEquals(Color.green(expected), Color.green(actual), 16);
        assertEquals(Color.blue(expected), Color.blue(actual), 16);
    }

    private File[] captures() {
        // File.listFiles gives null when the directory does not exist, so an empty array stands
        // for no captures.
        File[] files = new File(ScreenShotWidgetService.STORAGE_PATH).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void consentGrantedPostsForegroundNotificationAndShowsStoredIcon() {
        ScreenShotWidgetService service = phone.start();
        // Starting the service must first launch the consent activity, before any icon exists.
        assertEquals(MediaProjectionIntiateActivity.class.getName(),
                shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        ActivityController<MediaProjectionIntiateActivity> consent = phone.consent(true);

        assertTrue(consent.get().isFinishing());
        assertEquals(1076, shadowOf(service).getLastForegroundNotificationId());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals("Screenshot service running ...", foreground.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(foreground.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("STOP", false));

        FloatingImageView icon = service.screenShotBtn;
        assertNotNull(icon.getWindowToken());
        assertEquals(50 + 10 * 3, icon.params.width);
        assertEquals(200 / 255f, icon.getAlpha(), 0.001);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), icon.iconIv.getColorFilter());
        assertEquals(R.drawable.overlay_icon_diamond, shadowOf(icon.iconIv.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void consentRefusedStopsTheService() {
        ScreenShotWidgetService service = phone.start();
        ActivityController<MediaProjectionIntiateActivity> consent = phone.consent(false);

        assertEquals(app.getString(R.string.user_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(consent.get().isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(service.screenShotBtn);
    }

    @Test
    public void doubleTapSavesTheFrameAsJpegWithMediaRowAndFeedback() throws InterruptedException {
        ScreenShotWidgetService service = running();
        doubleTap(service.screenShotBtn);
        phone.drawFrame(frame());

        File[] files = captures();
        assertEquals(1, files.length);
        // Eight date digits, a dash, six time digits.
        assertTrue(files[0].getName().matches("Screenshot_\\d{8}-\\d{6}\\.jpeg"));
        Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
        assertEquals(320, saved.getWidth());
        assertEquals(470, saved.getHeight());
        assertNear(Color.BLACK, saved.getPixel(160, 100));
        assertNear(Color.BLUE, saved.getPixel(160, 400));

        ContentValues row = phone.mediaRows.get(0);
        assertEquals(files[0].getName(), row.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals(files[0].getAbsolutePath(), row.getAsString(MediaStore.Images.Media.DATA));
        // DATE_TAKEN is in milliseconds and the other two are in seconds. For example, 12,345 ms
        // becomes 12 s and must equal both.
        long takenSeconds = row.getAsLong(MediaStore.Images.Media.DATE_TAKEN) / 1000;
        assertEquals(takenSeconds, (long) row.getAsLong(MediaStore.Images.Media.DATE_ADDED));
        assertEquals(takenSeconds, (long) row.getAsLong(MediaStore.Images.Media.DATE_MODIFIED));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getPath()));

        assertEquals("Screenshot Captured", ShadowToast.getTextOfLatestToast());
        assertTrue(service.mediaPlayer.isPlaying());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Notification captured = shadowOf(notifications).getNotification(1075);
        Intent share = shadowOf(captured.contentIntent).getSavedIntent();
        assertEquals(ScreenShotWidgetService.NotificationActionService.class.getName(), share.getComponent().getClassName());
        assertEquals(files[0].getPath(), share.getStringExtra("FILE_PATH"));

        // The app reads the real clock: a name goes by the second.
        SystemClock.sleep(1000);
        // SystemClock.sleep only advances Robolectric's simulated clock. Thread.sleep waits out
        // real time, so the second name falls in a later second and two files remain.
        Thread.sleep(1000);
        doubleTap(service.screenShotBtn);
        phone.drawFrame(frame());
        assertEquals(2, captures().length);
    }

    @Test
    public void preferencesOffLeaveOutTheirFeedback() {
        // Written before the service starts, so all four switches are already off when the capture
        // happens.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_pss_show_toast_key), false)
                .putBoolean(app.getString(R.string.pref_pss_play_sound_key), false)
                .putBoolean(app.getString(R.string.pref_pss_vibrate_key), false)
                .putBoolean(app.getString(R.string.pref_pss_show_notification_key), false)
                .apply();
        ScreenShotWidgetService service = running();
        doubleTap(service.screenShotBtn);
        phone.drawFrame(frame());

        assertEquals(1, captures().length);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(service.mediaPlayer.isPlaying());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertNull(shadowOf(notifications).getNotification(1075));
    }

    @Test
    public void afternoonCaptureIsNamedAndDatedInTheAfternoon() {
        // The app reads the real clock: a time zone where it is now 15:30.
        long day = 24 * 3600 * 1000;
        TimeZone zone = TimeZone.getDefault();
        // The offset is 15:30 (day × 31 / 48 = 55,800,000 ms) minus the current UTC time of day.
        // For example, at 10:00 UTC (36,000,000 ms) it is +19,800,000 ms, or +5:30, which makes
        // local time 15:30. The range is about −8.5 h to +15.5 h, which fits in an int.
        TimeZone.setDefault(new SimpleTimeZone((int) (day * 31 / 48 - System.currentTimeMillis() % day), "afternoon"));
        try {
            ScreenShotWidgetService service = running();
            doubleTap(service.screenShotBtn);
            phone.drawFrame(frame());

            // Hour and minute must be 1530; the seconds may be anything.
            assertTrue(captures()[0].getName().matches("Screenshot_\\d{8}-1530\\d\\d\\.jpeg"));
            Calendar dated = Calendar.getInstance();
            dated.setTimeInMillis(phone.mediaRows.get(0).getAsLong(MediaStore.Images.Media.DATE_TAKEN));
            assertEquals(15, dated.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tappingTheCaptureNotificationOpensTheShareChooser() {
        ScreenShotWidgetService service = running();
        doubleTap(service.screenShotBtn);
        phone.drawFrame(frame());
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1075).contentIntent).getSavedIntent();
        // Runs the notification's saved intent straight through the IntentService, as tapping the
        // notification would.
        Robolectric.buildIntentService(ScreenShotWidgetService.NotificationActionService.class, tap)
                .create().handleIntent();

        assertNull(shadowOf(notifications).getNotification(1075));
        // Only the most recent broadcast is checked, since earlier broadcasts may come from the
        // capture itself.
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, shadowOf(app).getBroadcastIntents()
                .get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getString(R.string.file_provider_authority), uri.getAuthority());
        assertTrue(uri.getPath().endsWith(captures()[0].getName()));
    }

    @Test
    public void dragMovesTheIconAndPressShrinksAndFadesIt() {
        FloatingImageView icon = running().screenShotBtn;
        long t = SystemClock.uptimeMillis();
        icon.iconIv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // Pressing is expected to shrink the image by 20 from 80 to 60 and lower alpha to 150/255.
        assertEquals(50 + 10 * 3 - 20, icon.iconIv.getLayoutParams().width);
        assertEquals(150 / 255f, icon.getAlpha(), 0.001);

        icon.iconIv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 140, 270, 0));
        // The finger moved +40 in x and −30 in y, so the expected position is the start (0, 120)
        // plus that travel: (40, 90).
        assertEquals(40, icon.params.x);
        assertEquals(120 - 30, icon.params.y);

        icon.iconIv.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 140, 270, 0));
        // Releasing restores the width and alpha set from the stored settings.
        assertEquals(50 + 10 * 3, icon.iconIv.getLayoutParams().width);
        assertEquals(200 / 255f, icon.getAlpha(), 0.001);
    }

    @Test
    public void iconWindowRemovedFromOutsideStopsTheService() {
        ScreenShotWidgetService service = running();
        // A second icon tied to the same service is created and destroyed. This must not stop the
        // service; only removal of the service's own icon does.
        FloatingImageView other = new FloatingImageView(service);
        other.setScreenShotWidgetService(service);
        Phone.idle();
        other.destroy();
        Phone.idle();
        assertFalse(shadowOf(service).isStoppedBySelf());

        FloatingImageView icon = service.screenShotBtn;
        icon.windowManager.removeView(icon);
        Phone.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service afterwards is expected to end foreground mode and clear the icon
        // field.
        phone.service.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(service.screenShotBtn);
    }

    @Test
    public void overlayUpdatesReachTheRunningIcon() {
        ScreenShotWidgetService service = running();
        FloatingImageView icon = service.screenShotBtn;
        SharedPreference.set(app, "overlayColor", Color.GREEN);
        SharedPreference.set(app, "overlayTransparency", 100);
        SharedPreference.set(app, "overlaySizeSeekbarValue", 90);
        SharedPreference.set(app, "overlayIcon", 0);

        // Code 4 is expected to swap only the drawable. Width stays 80 and alpha stays 200/255
        // even though new values are stored.
        service.updateScreenOverlayWidget(4);
        assertEquals(R.drawable.overlay_icon_circle, shadowOf(icon.iconIv.getDrawable()).getCreatedFromResId());
        assertEquals(80, icon.params.width);
        assertEquals(200 / 255f, icon.getAlpha(), 0.001);

        // Code 1 is expected to bring in tint, transparency and size together: green, 100/255 and
        // 150 for size value 90.
        service.updateScreenOverlayWidget(1);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP), icon.iconIv.getColorFilter());
        assertEquals(100 / 255f, icon.getAlpha(), 0.001);
        assertEquals(150, icon.params.width);
    }
}
