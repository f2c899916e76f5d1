package com.dorneza.screenshotcapture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * Helper class for building and showing notifications on the app's
 * notification channels.
 */
public class NotificationHelper extends ContextWrapper {
    public static final String PRIMARY_CHANNEL = "default";
    /**
     * This string is the channel id; changing it creates a new channel instead of renaming this
     * one.
     */
    public static final String SERVICE_ACTIVE_CHANNEL = "Service notification";

    NotificationManager manager;

    /**
     * Registers the default and service notification channels.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public NotificationHelper(Context base) {
        super(base);

            NotificationChannel chan1 = new NotificationChannel(PRIMARY_CHANNEL,
                    getString(R.string.noti_channel_default),
                    NotificationManager.IMPORTANCE_DEFAULT);
            chan1.setLightColor(Color.GREEN);
            // Default-channel notifications hide their content on the lock screen. The service
            // channel below shows it in full.
            chan1.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            getManager().createNotificationChannel(chan1);

            NotificationChannel chan2 = new NotificationChannel(SERVICE_ACTIVE_CHANNEL,
                    getString(R.string.noti_channel_service),
                    NotificationManager.IMPORTANCE_LOW);
            chan2.setLightColor(Color.BLUE);
            chan2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getManager().createNotificationChannel(chan2);
    }

    /**
     * Build a notification on the default channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getDefaultNotification(String title, String body) {
        return new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getServiceNotification(String title, String body) {
        // The service notification sits on the low-importance channel, so it does not alert the
        // user when posted.
        return new Notification.Builder(getApplicationContext(), SERVICE_ACTIVE_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true);
    }

    public void notify(int id, Notification.Builder notification) {
        getManager().notify(id, notification.build());
    }

    /**
     * Get the notification manager.
     * <p>
     * Utility method as this helper works with it a lot.
     *
     * @return The system service NotificationManager
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Get the small icon for this app
     *
     * @return The small icon resource id
     */
    private int getSmallIcon() {
        return R.drawable.ic_cam;
    }
}
