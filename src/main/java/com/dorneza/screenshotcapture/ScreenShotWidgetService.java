package com.dorneza.screenshotcapture;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScreenShotWidgetService extends Service {

    private final IBinder mBinder = new LocalBinder();
    FloatingImageView screenShotBtn;
    public static final String  STORAGE_FOLDER = "ScreenshotCapture";
    /**
     * This is computed once at class load and ends with a separator, so a file name can be
     * appended directly.
     */
    public static final String  STORAGE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + STORAGE_FOLDER + File.separator;
    /**
     * The pattern both names files and, in createDirectoryAndSaveFile, parses the name back into a
     * time, so the two uses must keep the same pattern.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
    public static MediaProjection mediaProjection;
    private static final String ACTION_STOP_SERVICE = "Action_STOP";
    private static final String AUTHORITY = "com.dorneza.screenshotcapture";
    public static int ACTION_VIEW_ID = 10752;
    public static int ACTION_SEND_ID = 10751;


    long serviceStartedAt = Calendar.getInstance().getTimeInMillis();
    int numberOfSS = 0;


    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY | DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    private static int IMAGES_PRODUCED;
    MediaProjectionStopCallback mediaProjectionStopCallback;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    SharedPreference SP;
    MediaPlayer mediaPlayer;
    private final static String TAG = "ScreenShotTaker_Service";
    private static final int ONGOING_NOTIFICATION_ID = 1076;
    NotificationHelper notificationHelper;
    MainActivity mainActivity;
    private Handler mSSCaptureHandler;
    private HandlerThread mSSCaptureThread;
    int mDensity;
    Display mDisplay;
    private int mRotation;
    private Point pointSize;
    Context mContext;
    InterstitialAd mInterstitialAd;
    FirebaseAnalytics mFirebaseAnalytics;
    SharedPreferences sharedPref;
    MediaProjectionIntiateActivity projectionIntiateActivity;

    public static String ACTION_VIEW = "ACTION_VIEW";
    public static String ACTION_SEND = "ACTION_SEND";


    boolean allOk = false;


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }


    /**
     * Registering MainActivity pushes the running state to its switch at once.
     */
    public void registerClient(Activity activity) {
        if (activity instanceof MediaProjectionIntiateActivity) {
            projectionIntiateActivity = (MediaProjectionIntiateActivity) activity;
        } else if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            Log.d(TAG, "registerClient: MainActivity registered");
            mainActivity.updateServiceSwitch(true);
            mainActivity.setServiceRunning(true);
        }
    }


    /**
     * MainActivity is told the service is stopping before its reference is dropped. A second call
     * only logs, because the field is already null.
     */
    public void unregisterClient(Activity activity) {
        if (activity instanceof MediaProjectionIntiateActivity) {
            projectionIntiateActivity = (MediaProjectionIntiateActivity) activity;
        } else if (activity instanceof MainActivity) {
            if (mainActivity != null) {
                mainActivity.updateServiceSwitch(false);
                mainActivity.setServiceRunning(false);
                mainActivity = null;
            }
            Log.d(TAG, "unregisterClient: MainActivity unregistered");
        }
    }


    /**
     * While MainActivity is bound, the stop goes through it so its switch and running flag stay in
     * step. Otherwise the service leaves the foreground and stops itself.
     */
    public void stopWidgetService() {
        if (mainActivity != null) {
            mainActivity.setServiceRunning(false);
            mainActivity.stopWidgetService();
        } else {
            stopForeground(true);
            stopSelf();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        log("on create");
        mContext = this;
        serviceStartedAt = Calendar.getInstance().getTimeInMillis();
        numberOfSS = 0;

        SP = new SharedPreference(this);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if(mainActivity!=null){
            mainActivity.setServiceRunning(true);
        }

        if (mFirebaseAnalytics == null) mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The null check means this load request, and the one in onStartCommand, happens only once
        // per service instance.
        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(getApplicationContext());
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial_stop_monitor_id));
            mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
        }

        //setup media player
        mediaPlayer = MediaPlayer.create(this, R.raw.camera_shutter_1);
        mediaPlayer.setLooping(false);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // After playback ends, the player is reset and prepared again asynchronously so
                // the next capture can replay the sound. A capture during preparation reaches
                // start() before the player is ready, and that call is wrapped in try.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(mContext,
                            Uri.parse("android.resource://com.dorneza.screenshotcapture/" + R.raw.camera_shutter_1));
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        log("on destroy");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }

        long timeElapsed = Calendar.getInstance().getTimeInMillis();
        float runningDuration = (float) (timeElapsed - serviceStartedAt) / 60000;
        // Analytics failures are caught so the projection, widget and foreground teardown below
        // still run.
        try {
            Answers.getInstance().logCustom(new CustomEvent("ScreenshotService Used")
                    .putCustomAttribute("Duration", runningDuration)
                    .putCustomAttribute("Android Version", "" + Build.VERSION.RELEASE)
                    .putCustomAttribute("Screenshots captured", numberOfSS)
                    .putCustomAttribute("App Version", AppUtils.VERSION_NAME)
            );
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SS_SERVICE_USED");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ScreenShot Service Used");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "event");
            bundle.putFloat("service_duration", runningDuration);
            bundle.putInt("screenshots_captured", numberOfSS);
            bundle.putString("android_version", Build.VERSION.RELEASE);
            mFirebaseAnalytics.logEvent("screenshot_service_used", bundle);
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, "Service OnDestry Log", e.getMessage());
        }

        // Stopping the projection also triggers MediaProjectionStopCallback.onStop.
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        if (screenShotBtn != null) {
            screenShotBtn.destroy();
            screenShotBtn = null;
        }


        if (mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                // The interstitial is shown only if it finished loading before the service is
                // destroyed.
                mInterstitialAd.show();
            }
        }
        // This is guarded so a failure here does not skip unregistering MainActivity below.
        try {
            stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mainActivity != null) {
            unregisterClient(mainActivity);
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        log("on start command received");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (mainActivity != null) {
            mainActivity.setServiceRunning(true);
        }

        if (mInterstitialAd == null) {
            mInterstitialAd = new InterstitialAd(getApplicationContext());
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial_stop_monitor_id));
            mInterstitialAd.loadAd(new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
        }

        // An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK.
        Intent mediaProjectionIntiateActivity = new Intent(this, MediaProjectionIntiateActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mediaProjectionIntiateActivity);



        // START_STICKY asks the system to restart the service after it is killed. Each start
        // launches MediaProjectionIntiateActivity again to request a new projection. The intent
        // argument is never read, so a null intent on restart does not matter.
        return START_STICKY;
    }

    public static void setMediaProjection(MediaProjection mediaProjection) {
        ScreenShotWidgetService.mediaProjection = mediaProjection;
    }

    /**
     * The cases fall through. Type 1 applies colour, transparency, size and icon; type 2 the last
     * three; type 3 size and icon; type 4 only the icon. Other values do nothing.
     */
    public void updateScreenOverlayWidget(int updateType) {
        if (screenShotBtn != null) {
            switch (updateType) {
                case 1:
                    screenShotBtn.updateColor();
                case 2:
                    screenShotBtn.updateTransparency();
                case 3:
                    screenShotBtn.updateSize();
                case 4:
                    screenShotBtn.updateOverlayIcon();
                    break;
                default:
                    break;
            }
        }
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }



    /**
     * This is the callback for the projection request, and the foreground notification is posted
     * first, even when no display is found. allOk is set true after the widget and stop callback
     * are set up, and false if that throws or the projection is missing. A refused request stops
     * the service.
     */
    public void acquiredMediaProjection(boolean acquired) {
        if (acquired) {
            setUpForegroundNotification();

            mDisplay = AppUtils.display;
            mDensity = getResources().getDisplayMetrics().densityDpi;
            if (mDisplay == null) {
                Log.e(TAG, "no media display found");
                return;
            }
            if (mediaProjection != null) {
                try {
                    screenShotBtn = new FloatingImageView(this);
                    screenShotBtn.setScreenShotWidgetService(this);
                    screenShotBtn.setFloatingImageViewListener(new FloatingImageView.FloatingImageViewListener() {
                        @Override
                        public void onDoubleTap() {
                            Log.d(TAG, "Double tapped floating widget, taking screenshot.");
                            CaptureScreenShot();
                        }
                    });

                    // One callback instance is kept for the life of the service and registered on
                    // each newly acquired projection. With a null handler it runs on the calling
                    // thread's looper.
                    if (mediaProjectionStopCallback == null) {
                        mediaProjectionStopCallback = new MediaProjectionStopCallback();
                    }
                    mediaProjection.registerCallback(mediaProjectionStopCallback, null);
                    allOk = true;
                } catch (Exception e) {
                    allOk = false;
                    Crashlytics.log(Log.ERROR,
                            "After Media Projection Acquired",
                            "Error " + e.getMessage()
                                    + "\n" + e.getStackTrace()
                    );
                }
                Log.i(TAG, "media projection initiated");

            } else {
                allOk = false;
            }
        } else {
            stopWidgetService();
        }
    }


    /**
     * Each capture creates its own virtual display. The frame is handled asynchronously in
     * ImageAvailableListener, which saves it and releases the display.
     */
    public void CaptureScreenShot() {


        createVirtualDisplay();
    }

    private void createVirtualDisplay() {
        pointSize = new Point();
        // getRealSize includes the system bars, so the capture covers the whole physical screen.
        // It is re-read on every capture, so a rotation since the last one is picked up.
        mDisplay.getRealSize(pointSize);

        int mWidth = pointSize.x;
        int mHeight = pointSize.y;

        // The static counter restarts for each capture and only feeds the log line in
        // ImageAvailableListener.
        IMAGES_PRODUCED = 0;

        Log.d(TAG, "starting image reader");
        // Two buffers let acquireLatestImage drop an older frame and return the newest one.
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);


        Log.d(TAG, "starting virtual display");
        try {
            mVirtualDisplay = mediaProjection.createVirtualDisplay(STORAGE_FOLDER,
                    mWidth, mHeight,
                    mDensity,
                    VIRTUAL_DISPLAY_FLAGS, mImageReader.getSurface(), null, null);
            Log.d(TAG, "createVirtualDisplay: virtual display created");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "createVirtualDisplay: error creating virtual display. error : " + e.toString());
            Toast.makeText(this, "Can't find Media projection, please try again", Toast.LENGTH_SHORT).show();
            stopWidgetService();
            mImageReader.close();
            return;
        }
        // new Handler() binds to the looper of the thread that called CaptureScreenShot, so
        // copying and saving the frame run on that thread.
        mImageReader.setOnImageAvailableListener(new ImageAvailableListener(), new Handler());

    }


    /**
     * Handles the single frame of one capture: it copies the frame to a bitmap, crops off the row
     * padding, saves the image and tears the capture down.
     */
    private class ImageAvailableListener implements ImageReader.OnImageAvailableListener {
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = null;
            // The listener is removed on the first frame. Each capture therefore saves exactly one
            // image, even though the virtual display keeps producing frames until it is released
            // below.
            reader.setOnImageAvailableListener(null, null);
            Bitmap bitmap = null;

            Date date = new Date();

            Log.d(TAG, "onImageAvailable");
            try {
                image = reader.acquireLatestImage();

                Log.d(TAG, "Acquired last image ");
                if (image != null) {
                    Log.d(TAG, "Acquired Last Image not null");
                    Image.Plane[] planes = image.getPlanes();
                    Log.d(TAG, "got planes, initiating buffer");
                    // Rewinding puts the buffer at its first byte so the copy reads the whole
                    // frame from the top.
                    Buffer buffer = planes[0].getBuffer().rewind();
                    // rows in the buffer may be padded, so the bitmap is made wider and cropped afterwards
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    int rowPadding = rowStride - pixelStride * image.getWidth();

                    Log.d(TAG, "creating bitmap");
                    // Example: width 1080, pixelStride 4 and rowStride 4352 give rowPadding 32
                    // bytes. The bitmap is then 1080 + 32 / 4 = 1088 pixels wide, which is 1088 *
                    // 4 = 4352 bytes per row and matches the buffer layout that
                    // copyPixelsFromBuffer reads.
                    bitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride, image.getHeight(), Bitmap.Config.ARGB_8888);
                    Log.i(TAG, "bitmap created ");
                    bitmap.copyPixelsFromBuffer(buffer);
                    buffer.clear();


                    Log.d(TAG, "onImageAvailable");
                    Bitmap croppedBitmap;
                    try {
                        // The crop uses pointSize, the real display size read when the virtual
                        // display was created, so it removes the padding columns on the right.
                        croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, pointSize.x, pointSize.y);
                    } catch (OutOfMemoryError er) {
                        // When memory runs short the padded bitmap is saved as it is, so the file
                        // can be a few pixels wider than the screen.
                        croppedBitmap = bitmap;
                    }
                    Log.d(TAG, "image cropped sending for save");
                    createDirectoryAndSaveFile(croppedBitmap, simpleDateFormat.format(date));
                    Log.d(TAG, "image saved");


                    IMAGES_PRODUCED++;
                    Log.d(TAG, "captured image: " + IMAGES_PRODUCED);

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (bitmap != null) {
                    bitmap.recycle();
                    Log.d(TAG, "bitmap recycled");
                }
                if (image != null) {
                    image.close();
                    Log.d(TAG, "image closed");
                }

                Log.d(TAG, "stopping projection capture");
                // This runs in finally, so the virtual display and reader are torn down whether or
                // not saving worked. The next capture builds new ones in createVirtualDisplay.
                stopProjectionCapture();
                Log.d(TAG, "projection capture Stopped");
            }
        }
    }

    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            Log.i(TAG, "stopping projection. from on Stop callback");
            if (mediaProjection != null) {
                mediaProjection.unregisterCallback(this);
            }
        }
    }

    /**
     * The virtual display is released before the reader is closed, so it stops writing into the
     * reader's surface before that surface goes away.
     */
    private void stopProjectionCapture() {
        Log.i(TAG, "releasing virtual display");
        if (mVirtualDisplay != null) {
            mVirtualDisplay.getSurface().release();
            mVirtualDisplay.release();
        }
        Log.i(TAG, "virtual display released releasing imagereader");
        if (mImageReader != null) {
            mImageReader.getSurface().release();
            mImageReader.setOnImageAvailableListener(null, null);
            Log.d(TAG, "removed image listener");
            mImageReader.close();
        }
    }

    private void createDirectoryAndSaveFile(Bitmap mBitmap, String timeStamp) {

        Log.d(TAG, "start saving file");
        String filename = "Screenshot_" + timeStamp + ".jpeg";
        String filePath = STORAGE_PATH + filename;
        File folder = new File(STORAGE_PATH);
        if (!folder.exists()) {
            Log.d(TAG, "createDirectoryAndSaveFile: creating directory");
            folder.mkdirs();
        }
        Log.d(TAG, "createDirectoryAndSaveFile: directory exists");
        final File file = new File(folder, filename);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
            Log.d(TAG, "createDirectoryAndSaveFile: image compressed saved");
            // file.length() / 1024 is long division done before the float conversion, so the size
            // is in whole kilobytes: 1535 bytes gives 1.0.
            float fileSize = (file.length() / 1024);
            Calendar c = Calendar.getInstance();

            // The timestamp is parsed back with the same format, so the MediaStore dates carry the
            // time in the file name at one-second precision. DATE_TAKEN is in milliseconds,
            // DATE_ADDED and DATE_MODIFIED in seconds.
            c.setTime(simpleDateFormat.parse(timeStamp));
            String tdate = "" + c.getTimeInMillis();

            Date d = c.getTime();

            ContentValues values = new ContentValues();


            values.put(MediaStore.Images.Media.TITLE, "Screenshot_" + timeStamp + ".jpeg");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "Screenshot_" + timeStamp + ".jpeg");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Taken by Quick Screenshot Free on " + new SimpleDateFormat("dd/MM/yyyy").format(d));
            values.put(MediaStore.Images.Media.DATE_ADDED, c.getTimeInMillis() / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, tdate);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, c.getTimeInMillis() / 1000);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.ORIENTATION, 0);
            String cvf = file.getParentFile().toString();
            if (cvf != null)
                cvf = cvf.toLowerCase();
            String f = file.toString();
            if (f != null) {
                values.put(MediaStore.Images.Media.BUCKET_ID, cvf.hashCode());
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
            }
            values.put(MediaStore.Images.Media.SIZE, file.length());
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            try {
                // An insert failure is only logged, so the scan and the user feedback below still
                // happen.
                mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception er) {
                er.printStackTrace();
                Log.e(TAG, "createDirectoryAndSaveFile: ", er);
            }

            Log.d(TAG, "createDirectoryAndSaveFile: metadata added ");
            MediaScannerConnection.scanFile(mContext,
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            MediaScannerConnection.scanFile(this,
                    new String[]{file.getPath()},
                    new String[]{"image/jpeg"}, null);
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(folder);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
            // The count goes up only once the file is written and the scan is requested. An
            // exception earlier leaves numberOfSS unchanged for the onDestroy report.
            numberOfSS++;
            Log.d(TAG, "createDirectoryAndSaveFile: broadcast for scan sent");

            Answers.getInstance().logCustom(new CustomEvent("Screenshot Captured")
                    .putCustomAttribute("Android Version", "" + Build.VERSION.RELEASE)
                    .putCustomAttribute("App Version", AppUtils.VERSION_NAME)
                    .putCustomAttribute("Image Size", fileSize)
            );
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SS Capture");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ScreenShot Captured");
            bundle.putString("image_size", ("" + fileSize));
            mFirebaseAnalytics.logEvent("screenshot_captured", bundle);
            Log.i(TAG, "Media scanned, fabric logged.");

            // These preferences default to true when the user has not set them.
            if (sharedPref.getBoolean(getString(R.string.pref_pss_show_toast_key), true)) {
                Toast.makeText(mContext, "Screenshot Captured", Toast.LENGTH_SHORT).show();
            }


            if (sharedPref.getBoolean(getString(R.string.pref_pss_play_sound_key), true)) {
                try {
                    mediaPlayer.start();
                }
                catch (Exception e){
                    e.printStackTrace();
                }


            }
            if (sharedPref.getBoolean(getString(R.string.pref_pss_vibrate_key), true)) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                // VibrationEffect exists from API 26, and older releases use the long overload.
                // Both vibrate for 500 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(500);
                }

            }


            if (sharedPref.getBoolean(getString(R.string.pref_pss_show_notification_key), true)) {
                // The notification is built here, before the finally block recycles mBitmap.
                createNotfication(mBitmap, filePath, timeStamp);
            }




        } catch (Exception er) {
            er.printStackTrace();
            Log.e(TAG, "createDirectoryAndSaveFile: error occured " + er.toString());
        } finally {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
        }
        Log.d(TAG, "finished saving file");
    }



    /**
     * Runs on the IntentService worker thread when the capture notification is tapped. It
     * dismisses the notification, closes the shade and, for ACTION_SEND, opens the share chooser.
     */
    public static class NotificationActionService extends IntentService {
        private Context mContext;
        FirebaseAnalytics mFirebaseAnalytics;

        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        public void onCreate() {
            super.onCreate();
            mContext = this;
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();

            // The FILE_PATH extra is required. Without it the File constructor receives null and
            // throws.
            File file = new File(intent.getStringExtra("FILE_PATH"));
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(mContext, getResources().getString(R.string.file_provider_authority), file);
            } else {
                fileUri = Uri.fromFile(file);
            }
            Log.i(TAG, "File Path check 5: " + intent.getStringExtra("FILE_PATH"));
            Log.i(TAG, "Uri from file : " + fileUri);

            // Stopping and removing Notification
            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // ONGOING_NOTIFICATION_ID - 1 (1075) is the capture notification posted by
            // createNotfication. The foreground notification keeps 1076 and is left in place.
            mNotificationManager.cancel(ONGOING_NOTIFICATION_ID-1);

            //close notification panel
            Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // This closes the notification shade so the chooser started below is visible.
            mContext.sendBroadcast(it);


            if (ACTION_SEND.equals(action)) {
                Answers.getInstance().logCustom(new CustomEvent("Screenshot Shared")
                        .putCustomAttribute("App Version", AppUtils.VERSION_NAME)
                        .putCustomAttribute("Android Version", "" + Build.VERSION.RELEASE)
                );
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Screenshot Notification");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Notification clicked Sharing");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Screenshot");
                sharingIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                sharingIntent.setType("image/jpeg");
                // The read grant is what lets the receiving app open the content Uri.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Intent share = Intent.createChooser(sharingIntent, "Share ScreenShot");
                // Because it is started from a service, the chooser also needs NEW_TASK.
                share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(share);
            }
            if (ACTION_VIEW.equals(action)) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, fileUri);
            }

        }
    }


    public void createNotfication(Bitmap image, String filePath, String timeStamp) {


        Log.i(TAG, "Notification of Capture ");

        Intent sharingIntent = new Intent(Intent.ACTION_VIEW);

        sharingIntent.putExtra("FILE_PATH", filePath);
        sharingIntent.putExtra("FILE_NAME", timeStamp);

        Log.i(TAG, "File Path : " + filePath);

        sharingIntent.setAction(ACTION_SEND);
        PendingIntent intent =
                PendingIntent.getService(mContext, 0, sharingIntent, 0);


        Intent viewintent = new Intent(this, ScreenShotWidgetService.NotificationActionService.class);
        viewintent.putExtra("FILE_PATH", filePath);
        viewintent.putExtra("FILE_NAME", timeStamp);

        viewintent.setAction(ACTION_SEND);
        PendingIntent actionIntent = PendingIntent.getService(mContext, 0, viewintent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset settings the user changed,
            // so this can run on every capture.
            String NOTIFICATION_CHANNEL_ID = createCapturedNotificationChannel();
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        } else {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            getString(R.string.noti_channel_default_id));
        }


        notificationBuilder
                .setSmallIcon(R.drawable.ic_photo)
                .setContentIntent(actionIntent)
                .setAutoCancel(true);
        notificationBuilder.setContentTitle("Screenshot captured")
                .setContentText("Tap to share Screenshot")
                .setColor(getResources().getColor(R.color.notification))
                .setLargeIcon(image).setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(image)
                .bigLargeIcon(null));


        // Every capture posts under the same id 1075, so a new capture replaces the previous
        // notification. This matches the single request-code-0 PendingIntent that
        // FLAG_UPDATE_CURRENT rewrites with the newest file path.
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // apply sound and vibration
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        Log.i(TAG, "File Path check 3: " + filePath);

        // Issue the notification.
        mNotificationManager.notify(ONGOING_NOTIFICATION_ID-1, notification);

    }

    /**
     * Tapping the foreground notification opens MainActivity with the STOP extra. CLEAR_TOP with
     * SINGLE_TOP delivers it to an existing instance instead of stacking a new one, and
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent.
     */
    public void setUpForegroundNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("STOP",true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder notifBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = createServiceNotificationChannel();
            notifBuilder = new Notification.Builder(getApplicationContext(),NOTIFICATION_CHANNEL_ID);
        } else {
            notifBuilder = new Notification.Builder(getApplicationContext());
        }
        notifBuilder.setContentTitle("Screenshot service running ...")
                .setContentText("Tap to stop screenshot service")
                .setColor(getResources().getColor(R.color.notification))
                .setSmallIcon(R.drawable.ic_cam)
                .setAutoCancel(true);


        notifBuilder.setContentIntent(pendingIntent)
                .setTicker("Screenshot service running ...")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
        ;

        // An unset preference gives PRIORITY_MIN. Priority only counts below API 26; from 26 on,
        // the channel's IMPORTANCE_LOW applies.
        if(sharedPref.getBoolean(getString(R.string.pref_so_show_notification_key),false)){
            notifBuilder.setPriority(Notification.PRIORITY_LOW);
        }else {
            notifBuilder.setPriority(Notification.PRIORITY_MIN);
        }


        Notification notification = notifBuilder.build();


        // The foreground notification uses id 1076. The capture notifications use 1075, so they
        // never replace this one.
        startForeground(ONGOING_NOTIFICATION_ID,notification);
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createServiceNotificationChannel() {

        String channelId = getString(R.string.noti_channel_service_id);
        String channelName = getString(R.string.noti_channel_service);

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        notificationManager.createNotificationChannel(notificationChannel);

        return channelId;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createCapturedNotificationChannel() {

        String channelId = getString(R.string.noti_channel_service_ss_id);
        String channelName = getString(R.string.noti_channel_service_ss);

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        notificationManager.createNotificationChannel(notificationChannel);

        return channelId;
    }


    /**
     * Binding from within the app returns this binder, which hands out the running service
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public ScreenShotWidgetService getServiceInstance() {
            return ScreenShotWidgetService.this;
        }
    }

    public void log(String msg) {
        Log.d(TAG, msg);
    }
}
