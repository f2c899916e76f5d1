// Stand-in for Firebase's FirebaseInstanceIdService, which no served version holds. The host (on a
// phone, Firebase; here, the test) delivers a token refresh by calling onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
