/*
 * Tests the update path over Firebase messaging. A token refresh subscribes to the update topic,
 * and an update message posts a notification whose tap opens MainActivity, which then opens the
 * download link. deliverAndTap runs that whole chain and returns what MainActivity started, or
 * null.
 */
package com.dorneza.screenshotcapture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest {
    /**
     * Phone sets up the fake system; only its application is used here.
     */
    final Application app = new Phone().app;

    @Test
    public void tokenRefreshSubscribesToUpdates() {
        // onTokenRefresh is called directly, as the messaging system would call it.
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("screenshot_app_update"));
    }

    /** FCM delivers the message; a tap on the notification opens MainActivity with its intent. */
    private Intent deliverAndTap(Map<String, String> data) throws PendingIntent.CanceledException {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("1", data));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both messages post under id 0, so the later notification replaces the earlier one and
        // its content intent carries the newer link.
        Notification update = shadowOf(notifications).getNotification(0);
        assertEquals("Update Available", update.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationHelper.PRIMARY_CHANNEL, update.getChannelId());
        // Firing the PendingIntent records MainActivity's start on the application.
        update.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // setup runs onCreate, where handleIntent reads the extras the notification carried.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void updateMessageNotifiesAndTheTapOpensItsLink() throws PendingIntent.CanceledException {
        Map<String, String> data = new HashMap<>();
        data.put("update_file_link", "https://updates.invalid/old.apk");
        data.put("update_file_name", "screenshot.apk");
        // A newer push arrives before the first notification is tapped: the tap takes the newer link.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("0", new HashMap<>(data)));
        data.put("update_file_link", "https://updates.invalid/screenshot.apk");
        Intent view = deliverAndTap(data);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://updates.invalid/screenshot.apk"), view.getData());

        // A message with no data still posts the same notification, but its tap opens nothing.
        assertNull(deliverAndTap(new HashMap<String, String>()));
    }
}
