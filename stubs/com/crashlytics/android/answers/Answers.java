/** Stand-in for Crashlytics Answers: logs each custom event and its attributes. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static Answers instance;

    private Answers() {
    }

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    /**
     * Only writes the event to the log in this stub, where Answers sends it to Fabric's servers.
     */
    public void logCustom(CustomEvent event) {
        Log.i(TAG, "event: " + event);
    }
}
