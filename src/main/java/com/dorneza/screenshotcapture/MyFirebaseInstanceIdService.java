/*
 * When the Firebase Cloud Messaging token is refreshed, fetches the token and subscribes the
 * device to the app-update topic, so that messages sent to that topic are delivered to this app.
 */
package com.dorneza.screenshotcapture;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String APP_UPDATES = "screenshot_app_update";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "FCM Token refreshed");

        // subscribe to FirebaseTopic for getting app updates
        FirebaseMessaging.getInstance().subscribeToTopic(APP_UPDATES);
    }
}
