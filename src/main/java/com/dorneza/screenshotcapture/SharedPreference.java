package com.dorneza.screenshotcapture;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preference file, which holds the overlay icon's settings and flags. An unset int
 * reads 0 and an unset boolean false.
 */
public class SharedPreference {
    // The same file as MediaProjectionIntiateActivity.PREFS_FILE_NAME.
    private static final String PREFS_FILE_NAME = "ScreenShotTaker";
    private final SharedPreferences preferences;

    public SharedPreference(Context context) {
        preferences = getPreferences(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void set(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void set(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }
}
