// Stand-in for Fabric's Answers, which no served package holds: events go to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static Answers instance;

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", event.toString());
    }
}
