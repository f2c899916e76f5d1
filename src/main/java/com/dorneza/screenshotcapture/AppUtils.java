package com.dorneza.screenshotcapture;

import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Values shared across the app: the overlay icons to choose from, the version name for the
 * analytics events, and the display that MediaProjectionIntiateActivity reads for the service.
 */
public class AppUtils {
    /** Equal to versionName in AndroidManifest.xml. */
    public static final String VERSION_NAME = "1.0";

    /** The stored "overlayIcon" is an index into this array. */
    public static int[] overlayIconImgs = {
            R.drawable.overlay_icon_circle,
            R.drawable.overlay_icon_square,
            R.drawable.overlay_icon_diamond
    };

    public static Display display;
    public static DisplayMetrics displayMetrics;
}
