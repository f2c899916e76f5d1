/*
 * Turns incoming Firebase Cloud Messaging data messages into an update notification.
 * onMessageReceived reads the update file link and name from the data payload, and
 * sendUpdateNotification puts them as extras into an Intent for MainActivity. sendNotification
 * wraps that Intent in a PendingIntent and posts it on the default notification channel.
 * downloadUpdate enqueues an APK download through the system DownloadManager.
 */
package com.dorneza.screenshotcapture;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFMService";
    public MyFirebaseMessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        Log.d(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
        // A key missing from the data map comes back as null and is passed on unchanged as an
        // extra.
        Log.d(TAG, "FCM Data Message: " + "Link = " + remoteMessage.getData().get("update_file_link"));
        sendUpdateNotification(remoteMessage.getData().get("update_file_link"),
                remoteMessage.getData().get("update_file_name"));
    }


    /**
     * Builds a notification titled with the app name that reopens MainActivity with the given body
     * text.
     */
    private void sendNotifiction(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed and the Intent goes to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendNotification(getString(R.string.app_name), messageBody, intent);
    }

    /**
     * Notification id 0 and request code 0 mean each new notification replaces the previous one.
     * FLAG_ONE_SHOT lets its intent be used once, and FLAG_UPDATE_CURRENT gives a pending intent
     * that is not used yet the newest extras.
     */
    private void sendNotification(String title, String messageBody, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        // NotificationCompat needs a channel id for Android O and later, and this id comes from a
        // string resource.
        String channelId = getString(R.string.noti_channel_default_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_cam_white_24_dp)
                        .setContentTitle(title)
                        .setColor(getResources().getColor(R.color.colorPrimaryDark))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0, notificationBuilder.build());
    }

    private void sendUpdateNotification(String link, String name) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The link is stored under both update_file_link_f and update_file_link, with the file
        // name beside it, for MainActivity to read.
        intent.putExtra("update_file_link_f", link);
        intent.putExtra("update_file_link", link);
        intent.putExtra("update_file_name", name);
        sendNotification("Update Available", "Please Tap to update.", intent);
    }

    private void downloadUpdate(String title, String link) {
        // The link must parse to an http or https URI, since DownloadManager.Request rejects other
        // schemes with an exception.
        Uri uri = Uri.parse(link);
        DownloadManager.Request request = new DownloadManager.Request(uri);

//Let the media scanner pick up the downloaded file
        request.allowScanningByMediaScanner();
        // Saves into the public Downloads directory with the app name as the file name, marked
        // with the APK MIME type.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getString(R.string.app_name));
        request.setMimeType("application/vnd.android.package-archive");
        request.setDescription("Update of ClickScreenshot");

//Setting title of request
        request.setTitle(title);

//Show the download in the downloads UI and notify on progress and completion
        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


//Get the android download manager
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

//Enqueue download
        downloadManager.enqueue(request);
    }
}
