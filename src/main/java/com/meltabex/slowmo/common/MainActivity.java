/*
 * Runs the main camera screen: it opens the camera whose id is kept in the application object,
 * sizes a preview view to the display, and drives a record/stop toggle with an on-screen timer, a
 * flash menu, a camera flip and a gallery shortcut. Lifecycle ties these together: onResume, after
 * a permission check on Android M and later, opens the camera and creates the handler the timer
 * runs on. onStop ends any recording, releases the camera and drops that handler. The click
 * listeners, the timer runnable and the lifecycle callbacks share the fields record, recordFile,
 * startTime and customHandler. In the free version an interstitial ad can come before the gallery,
 * and recording is capped at ten seconds or blocked when Tools.overLimitSixVideos reports true.
 */
package com.meltabex.slowmo.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivity extends WakeLockActivity {

    private static String TAG = MainActivity.class.getName();

    private Camera mCamera = null;
    private CameraView mCameraView = null;
    private FrameLayout cameraLayout;
    /**
     * Path of the latest recording; it is saved across instance-state restores so the gallery
     * button can show that video's thumbnail again.
     */
    private String recordFile;
    /**
     * True from startRecord until stopRecord; while set, the camera flip is ignored and onStop
     * ends the recording before releasing the camera.
     */
    private boolean record = false;
    private TextView timerTv;
    /**
     * Uptime in milliseconds when recording began; the timer subtracts it to get the elapsed time.
     */
    private long startTime = 0;
    /**
     * Created only once the camera has started and set to null in onStop, so the timer can post
     * only while the camera is open.
     */
    private Handler customHandler;
    /**
     * True while the auto/off flash choices are shown in place of the timer.
     */
    private boolean flashesOpen = false;
    private ImageButton flashButton;
    private ImageButton flashButtonAuto;
    private ImageButton flashButtonOff;
    private ImageButton recordButton;
    private ImageButton galleryButton;
    private CommonApp commonApp;
    private Tracker mTracker;
    /**
     * Starts true and is set again in onStop, so the camera is reopened on the first resume and
     * after each stop, but not after a pause that didn't reach onStop.
     */
    private boolean needStopStartCamera = true;
    /**
     * Shared by the flip and record buttons, so a tap on either within one second of the last
     * accepted tap on either is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * Only when this is true does a camera flip in the free version also call moveCameraView.
     */
    public boolean adLoaded = false;

    private static final int PERMISSIONS_REQUEST = 1;

    public CameraView getCameraView() {
        return mCameraView;
    }

    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this runs before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        commonApp = (CommonApp)getApplication();

        // recordFile is restored before initUI because initUI calls createThumbnail, which reads
        // it.
        if (savedInstanceState != null){
            recordFile = savedInstanceState.getString("recordFile");
        }

        initUI();

        // If the application reports processing in progress, the gallery is opened on top straight
        // away.
        if (commonApp.isProcessing()){
            Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
            startActivity(intent);
        }

        mTracker = commonApp.getDefaultTracker();
        mTracker.setScreenName("MainActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        AppRater.appLaunched(this, mTracker);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // The ad exists only in the free version; the gallery click checks isFreeVersion before
        // touching mInterstitialAd, so it is null only where it is never used.
        if (commonApp.isFreeVersion()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            mInterstitialAd.setAdListener(adListener);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("recordFile", recordFile);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void getPermissionsForApp() {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        }
        if (permissions.size() > 0) {
            String[] permArray = new String[permissions.size()];
            permArray = permissions.toArray(permArray);
            requestPermissions(permArray, PERMISSIONS_REQUEST);
        } else {
            cameraStop();
            cameraStart();
            customHandler = new Handler();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                boolean isPermitted = true;
                // An empty result array counts as denial, and so does any single denied entry,
                // since isPermitted is the AND of every result; either way the activity closes.
                if (grantResults.length > 0) {
                    for (int grantResult : grantResults) {
                        isPermitted &= grantResult == PackageManager.PERMISSION_GRANTED;
                    }
                    if (isPermitted) {
                        cameraStart();
                        customHandler = new Handler();
                    } else {
                        Toast.makeText(MainActivity.this, "Permissions denied", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    Toast.makeText(MainActivity.this, "Permissions denied", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            }
        }
    }

    private void initUI() {
        cameraLayout = (FrameLayout) findViewById(R.id.camera_view);

        flashButton = (ImageButton) findViewById(R.id.flashButton);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                turnFlash();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("flashButton click").build());
            }
        });

        flashButtonOff = (ImageButton) findViewById(R.id.flashButtonOff);
        flashButtonOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the flash menu. FLASH_MODE_OFF is paired with the off icon and
                // FLASH_MODE_AUTO with the auto icon.
                flashesOpen = false;
                flashButtonAuto.setVisibility(View.INVISIBLE);
                flashButtonOff.setVisibility(View.INVISIBLE);
                timerTv.setVisibility(View.VISIBLE);
                mCameraView.turnFlash(Constants.FLASH_MODE_OFF);
                flashButton.setBackgroundResource(R.drawable.button_flash_off);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("flashButtonOff click").build());
            }
        });

        ImageButton upgradeButton = (ImageButton) findViewById(R.id.upgradeButton);
        if (!commonApp.isFreeVersion()) {
            upgradeButton.setVisibility(ImageButton.INVISIBLE);
        }
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("nag activity start").build());
                Intent intent = new Intent(MainActivity.this, NagActivity.class);
                startActivity(intent);
            }
        });

        flashButtonAuto = (ImageButton) findViewById(R.id.flashButtonAuto);
        flashButtonAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flashesOpen = false;
                flashButtonAuto.setVisibility(View.INVISIBLE);
                flashButtonOff.setVisibility(View.INVISIBLE);
                timerTv.setVisibility(View.VISIBLE);
                mCameraView.turnFlash(Constants.FLASH_MODE_AUTO);
                flashButton.setBackgroundResource(R.drawable.button_flash_auto);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("flashButtonAuto click").build());
            }
        });

        ImageButton cameraFlipButton = (ImageButton) findViewById(R.id.cameraFlipButton);
        cameraFlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: for example, a tap at 5400 ms after an accepted one at 5000 ms gives
                // 400 < 1000 and is dropped.
                long currentClickTime = SystemClock.elapsedRealtime();
                if ((currentClickTime - mLastClickTime) < 1000)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();
                if (record)
                    return;
                // Switches from the back to the front camera only when a front camera exists, and
                // otherwise always falls back to the back one. The id lives in commonApp, so it
                // survives this activity.
                if (commonApp.getCurrentCameraId()==Constants.CAMERA_BACK_ID && mCameraView.hasFrontCamera())
                    commonApp.setCurrentCameraId(Constants.CAMERA_FRONT_ID);
                else
                    commonApp.setCurrentCameraId(Constants.CAMERA_BACK_ID);
                // The open camera has to be released before the other id can be opened, so stop
                // comes before start.
                cameraStop();
                cameraStart();
                if (commonApp.isFreeVersion() && adLoaded)
                    moveCameraView();

                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("cameraFlipButton click").build());
            }
        });


        recordButton = (ImageButton) findViewById(R.id.recordButton);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long currentClickTime = SystemClock.elapsedRealtime();
                // Same one-second debounce as the flip button, on the same timestamp.
                if ((currentClickTime - mLastClickTime) < 1000)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();
                if (record) {
                    stopRecord();
                }
                else {
                    // In the free version a new recording is refused with a purchase dialog once
                    // Tools.overLimitSixVideos reports true; stopping is never blocked.
                    if (commonApp.isFreeVersion() && Tools.overLimitSixVideos())
                        Tools.buyDialogShow(MainActivity.this, 1);
                    else {
                        startRecord();
                        // The gallery stays disabled until stopRecord enables it again.
                        galleryButton.setEnabled(false);
                    }
                }
            }
        });


        galleryButton = (ImageButton) findViewById(R.id.galleryButton);
        createThumbnail();
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first else belongs to the inner isLoaded check and the second to the outer
                // free-version check. With a loaded ad the gallery opens from
                // adListener.onAdClosed instead of here; a paid user, or a tap while recording,
                // opens it directly.
                if (commonApp.isFreeVersion() && !record)
                    if (mInterstitialAd.isLoaded())
                        mInterstitialAd.show();
                    else {
                        Log.e(TAG, "The interstitial wasn't loaded yet.");
                        openGallery();
                    }
                else
                    openGallery();
            }
        });

        ImageButton marketButton = (ImageButton) findViewById(R.id.marketButton);
        marketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://moreapps.example"));
                startActivity(intent);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("marketButton click").build());
            }
        });

        timerTv = (TextView) findViewById(R.id.timerTv);
    }


    /**
     * The only shown link between ad and gallery is onAdClosed, which opens the gallery once the
     * interstitial is dismissed.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            openGallery();
        }

        @Override
        public void onAdLoaded() {
            Log.i(TAG, "onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(int i) {
            Log.e(TAG, "onAdFailedToLoad=" + i);
        }
    };

    private void openGallery() {
        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
        startActivity(intent);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("galleryButton click").build());
    }


    private void startRecord() {
        // Locks the screen to its current portrait or landscape orientation so that turning the
        // device doesn't change it while recording; stopRecord returns it to SENSOR.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        recordButton.setBackgroundResource(R.drawable.button_record_stop);
        recordFile = Tools.getOutputFileName("slowmotion", "slo");
        mCameraView.startRecord(recordFile);
        record = true;
        startTime = SystemClock.uptimeMillis();
        // The first timer tick is delayed half a second; after that updateTimerThread reposts
        // itself.
        customHandler.postDelayed(updateTimerThread, 500);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("recordButton start click").build());
        FlurryAgent.logEvent("Record video start");
    }

    private void stopRecord() {
        recordButton.setBackgroundResource(R.drawable.button_record);
        mCameraView.stopRecord();
        // Runs after the view stops recording, so createThumbnail reads the recorded file.
        createThumbnail();
        record = false;
        galleryButton.setEnabled(true);
        customHandler.removeCallbacks(updateTimerThread);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("recordButton stop click").build());

        // MediaPlayer.create returns null when the file can't be opened; the duration events are
        // then skipped, but the recording has already stopped.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, Uri.parse(recordFile));
        if(mediaPlayer == null)
            return;
        int millis = mediaPlayer.getDuration();
        mediaPlayer.release();

        // Splits the duration into whole minutes and leftover seconds: 75000 ms gives 1 minute,
        // then 75 minus 60 gives 15, so "1 min, 15 sec".
        String hms = String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("video record length:" + hms).build());
        FlurryAgent.logEvent("Record video stop, duration: " + hms);
    }

    private void turnFlash() {
        // The first tap opens the auto/off menu and shows the "on" icon. A second tap closes it
        // and applies FLASH_MODE_TORCH, keeping that icon.
        if (flashesOpen) {
            flashesOpen = false;
            flashButtonAuto.setVisibility(View.INVISIBLE);
            flashButtonOff.setVisibility(View.INVISIBLE);
            timerTv.setVisibility(View.VISIBLE);
            mCameraView.turnFlash(Constants.FLASH_MODE_TORCH);

        }
        else {
            flashesOpen = true;
            timerTv.setVisibility(View.INVISIBLE);
            flashButtonAuto.setVisibility(View.VISIBLE);
            flashButtonOff.setVisibility(View.VISIBLE);
            flashButton.setBackgroundResource(R.drawable.button_flash_on);
        }
    }

    private void createThumbnail() {
        // Nothing to show before the first recording or when the file is gone; the gallery button
        // then keeps its current image.
        if (recordFile == null)
            return;
        File videoFile = new File(recordFile);
        if (videoFile.exists()){
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(recordFile, MediaStore.Images.Thumbnails.MINI_KIND);
            galleryButton.setImageBitmap(bitmap);
            Tools.saveThumbnail(recordFile,bitmap);
        }
    }

    /**
     * Shows elapsed time as hours:minutes:seconds, for example 3725000 ms gives 3725 s, 62 min, 5
     * s and 1 h, so "01:02:05". It reposts itself with no delay, so it runs again as soon as the
     * handler's queue allows.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            long timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            int seconds = (int) (timeInMilliseconds / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            int hour = minutes/60;
            timerTv.setText(String.format("%02d", hour) + ":" + String.format("%02d", minutes % 60) + ":" + String.format("%02d", seconds));
            if (customHandler != null)
                customHandler.postDelayed(this, 0);
            // Free version: warn two seconds before the recording limit, then stop
            if (commonApp.isFreeVersion() && timeInMilliseconds >= 8000)
                timerTv.setTextColor(Color.RED);
            // The repost above is already queued when the limit is hit, and stopRecord's
            // removeCallbacks cancels it, so the timer ends here.
            if (commonApp.isFreeVersion() && timeInMilliseconds >= 10000) {
                stopRecord();
                Tools.buyDialogShow(MainActivity.this, 0);
            }
        }
    };


    private void cameraStart()
    {
        // Opens the camera id held by commonApp, so a flipped choice carries over to the next
        // start.
        mCamera = Camera.open(commonApp.getCurrentCameraId());
        if (mCamera != null){
            // A new CameraView is made for each opened camera and added to the layout before
            // setPreviewSize, which changes its layout params.
            mCameraView = new CameraView(this, mCamera, commonApp);
            cameraLayout.addView(mCameraView);
            setPreviewSize();
        }
    }

    private void cameraStop()
    {
        if (mCamera != null){
            // The preview callback is cleared before release so no frames are delivered to a
            // released camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        // The view is removed even when no camera was open, and the field is cleared so
        // cameraStart can add a fresh one.
        cameraLayout.removeView(mCameraView);
        mCameraView = null;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        if (needStopStartCamera) {
            // From Android M on, the camera is started only after permissions are confirmed,
            // inside getPermissionsForApp or onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getPermissionsForApp();
            } else {
                cameraStop();
                cameraStart();
                customHandler = new Handler();
            }
        }
        needStopStartCamera = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An active recording is ended first because stopRecord still uses the camera view that
        // cameraStop is about to drop.
        if (record)
            stopRecord();
        cameraStop();
        customHandler = null;
        needStopStartCamera = true;
    }

    private void setPreviewSize() {
        // Scales the preview so it covers the display with its aspect ratio kept, anchored at the
        // top left. The display rect is fitted into the preview rect, and the inverse of that
        // matrix maps the preview back onto the display. For a 2340x1080 display and a 1920x1080
        // preview the fit scale is min(1920/2340, 1080/1080) = 0.8205, so the inverse of 1.21875
        // gives a 2340x1316 view.
        Display screenDisplay = getWindowManager().getDefaultDisplay();
        boolean widthIsMax = screenDisplay.getWidth() > screenDisplay.getHeight();
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        RectF rectDisplay = new RectF();
        RectF rectPreview = new RectF();
        rectDisplay.set(0, 0, screenDisplay.getWidth(), screenDisplay.getHeight());
        if (widthIsMax) {
            rectPreview.set(0, 0, size.width, size.height);
        } else {
            // Portrait display: swap the preview dimensions
            rectPreview.set(0, 0, size.height, size.width);
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(rectDisplay, rectPreview, Matrix.ScaleToFit.START);
        matrix.invert(matrix);
        matrix.mapRect(rectPreview);
        mCameraView.getLayoutParams().height = (int) (rectPreview.bottom);
        mCameraView.getLayoutParams().width = (int) (rectPreview.right);
    }

    /**
     * Shrinks the preview by one pixel along the display's longer side, its width in landscape or
     * its height in portrait; each call takes off one more pixel.
     */
    public void moveCameraView(){
        if (getCameraView() == null)
            return;
        Display screenDisplay = getWindowManager().getDefaultDisplay();
        boolean widthIsMax = screenDisplay.getWidth() > screenDisplay.getHeight();
        if (widthIsMax) {
            getCameraView().getLayoutParams().width = getCameraView().getLayoutParams().width-1;
        } else {
            getCameraView().getLayoutParams().height = getCameraView().getLayoutParams().height-1;
        }
    }

}
