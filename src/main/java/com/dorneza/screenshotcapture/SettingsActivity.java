package com.dorneza.screenshotcapture;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Check boxes on the default SharedPreferences, which ScreenShotWidgetService reads after each
 * capture and for its foreground notification.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
