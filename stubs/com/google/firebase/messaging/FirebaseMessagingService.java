// Stand-in for Firebase's FirebaseMessagingService, which no served version holds in this form.
// The host (on a phone, Firebase; here, the test) delivers a message by calling onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
