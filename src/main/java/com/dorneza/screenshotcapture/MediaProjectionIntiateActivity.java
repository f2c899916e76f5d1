/*
 * Gets the user's screen-capture permission for the widget service and hands the resulting
 * MediaProjection back to it. onCreate binds to ScreenShotWidgetService, stores display details in
 * AppUtils and launches the system consent screen; once connected, the activity registers as the
 * service's client. onActivityResult stores the projection statically in the service, tells the
 * bound service whether it was granted and finishes either way. onDestroy then unregisters from
 * the service and unbinds.
 */
package com.dorneza.screenshotcapture;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class MediaProjectionIntiateActivity extends Activity {
    private static final String LOG_TAG = "ScreenCap_MpIniActvt";
    private static final String PREFS_FILE_NAME = "ScreenShotTaker";
    /**
     * Request code that onActivityResult checks to pick out the consent result.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1075;

    private MediaProjectionManager mMediaProjectionManager;
    private MediaProjection mMediaProjection;
    //Service Connection
    private ScreenShotWidgetService widgetService;
    private Intent serviceIntent;
    private boolean serviceConnected;
    /**
     * On connect, keeps the service instance and registers as its client. onActivityResult can
     * notify the service only after this has run.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
// We've bound to LocalService, cast the IBinder and get LocalService instance
            ScreenShotWidgetService.LocalBinder binder = (ScreenShotWidgetService.LocalBinder) service;
            widgetService = binder.getServiceInstance(); //Get instance of your service!
            widgetService.registerClient(MediaProjectionIntiateActivity.this); //Activity register in the service as client for callabcks!
            serviceConnected = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceConnected = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(LOG_TAG, "Media projection intiator created");

        serviceIntent = new Intent(this, ScreenShotWidgetService.class);
        // bind to the service for communication
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);

        // Display and metrics are kept in static AppUtils fields for use outside this activity.
        AppUtils.display = getWindowManager().getDefaultDisplay();
        AppUtils.displayMetrics = getResources().getDisplayMetrics();

        // call for the projection manager
        mMediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        Log.i(LOG_TAG, "requesting permisssion");
        // Shows the system screen-capture consent dialog, whose outcome returns through
        // onActivityResult with REQUEST_MEDIA_PROJECTION.
        startActivityForResult(
                mMediaProjectionManager.createScreenCaptureIntent(),
                REQUEST_MEDIA_PROJECTION);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onDestroy() {
        // Unregisters as a client before unbinding the connection made in onCreate.
        super.onDestroy();
        if (widgetService != null) {
            widgetService.unregisterClient(this);
        }
        unbindService(mConnection);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_MEDIA_PROJECTION) {

            if (resultCode == RESULT_OK) {
                Log.i(LOG_TAG, "got permission");
                Intent dataCopy = (Intent) data.clone();
                // The projection is built from the consent result code and Intent. If it comes
                // back null, nothing is stored, yet the service is still told it was acquired.
                mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, dataCopy);

                Log.i(LOG_TAG, "got media projection = resultcode : " + requestCode + " data : " + dataCopy.getData());
                if (mMediaProjection == null) {
                    Log.e(LOG_TAG, "unable to create projection");
                }
                if (mMediaProjection != null) {
                    ScreenShotWidgetService.setMediaProjection(mMediaProjection);
                }

                // If binding has not completed yet, widgetService is null and the service gets no
                // result callback.
                if (widgetService != null) {
                    widgetService.acquiredMediaProjection(true);
                }

            } else {
                Log.i(LOG_TAG, "User cancelled");
                Toast.makeText(this, R.string.user_cancelled, Toast.LENGTH_SHORT).show();
                if (widgetService != null) {
                    widgetService.acquiredMediaProjection(false);
                }
            }
            Log.i(LOG_TAG, "finishing this activity");
            // The activity exists only for this request, so it closes after any result; onDestroy
            // then unregisters and unbinds.
            finish();
        }

    }
}
