/*
 * Application subclass that also holds state shared across the app. The constructor stores the
 * instance in a static field so getContext works without a Context at hand. Plain getters and
 * setters hold the current camera, input and output files, trim bounds, effect and song, with no
 * locking. onCreate starts Flurry and builds a Google Analytics tracker using the keys from the
 * two abstract methods, so concrete subclasses must implement both.
 */
package com.meltabex.slowmo.common;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Extends the {@link Application} class and hosts the data model of the app. Subclasses supply the
 * Flurry and Google Analytics keys read in onCreate.
 */
public abstract class CommonApp extends Application {

    private static final String TAG = CommonApp.class.getCanonicalName();
    /**
     * Set in the constructor, which the platform runs before onCreate; getContext returns null
     * until then.
     */
    private static CommonApp instance;
    /**
     * Starts on the back camera (id 0); CameraView reads this value to pick the orientation and
     * the recording profile.
     */
    private int currentCameraId = Constants.CAMERA_BACK_ID;
    private boolean editorVisible = false;
    private boolean processing = false;

    private String inFile;
    private String outFile;
    private String effect;
    private int minPos;
    private int maxPos;
    private String songPath;
    private int songPosition;
    private boolean freeVersion = false;

    public CommonApp() {
        instance = this;
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Flurry logs to Logcat, reports uncaught exceptions, and resumes the same session if the
        // app returns within 10000 ms (10 seconds).
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000)
                .withListener(new FlurryAgentListener() {
                    @Override
                    public void onSessionStarted() {
                        Log.d(TAG, "FlurryAgent session started.");
                    }
                })
                .build(this, getFlurryKey());

        // The tracker exists only after onCreate; before that, getDefaultTracker returns null.
        setTracker(GoogleAnalytics.getInstance(this).newTracker(getGAKey()));
    }

    public abstract String getFlurryKey();

    public abstract String getGAKey();

    /**
     * Returns the Application itself as a Context, so it carries no Activity theme or window.
     */
    public static Context getContext() {
        return instance;
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    public void setCurrentCameraId(int currentCameraId) {
        this.currentCameraId = currentCameraId;
    }

    public boolean isEditorVisible() {
        return editorVisible;
    }

    public void setEditorVisible(boolean editorVisible) {
        this.editorVisible = editorVisible;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public String getInFile() {
        return inFile;
    }

    public void setInFile(String inFile) {
        this.inFile = inFile;
    }

    public String getOutFile() {
        return outFile;
    }

    public void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public int getMinPos() {
        return minPos;
    }

    public void setMinPos(int minPos) {
        this.minPos = minPos;
    }

    public int getMaxPos() {
        return maxPos;
    }

    public void setMaxPos(int maxPos) {
        this.maxPos = maxPos;
    }

    public String getSongPath() {
        return songPath;
    }

    public int getSongPosition() {
        return songPosition;
    }

    public void setSongPosition(int songPosition) {
        this.songPosition = songPosition;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        return mTracker;
    }

    public boolean isFreeVersion() {
        return freeVersion;
    }

    public void setFreeVersion(boolean freeVersion) {
        this.freeVersion = freeVersion;
    }

    /**
     * Called from onCreate with the new tracker; a later call replaces it for every
     * getDefaultTracker caller.
     */
    public void setTracker(Tracker tracker) {
        this.mTracker = tracker;
    }
}
