/*
 * Provides the full-screen editor where the user picks a speed effect and a time range on one
 * video, can lay a song under it, and sends the job to ProcessService. onCreate takes the file,
 * effect and song first from the launching intent, then from the saved bundle, then from the
 * stored Video record, and the record wins. initUI wires every control to shared fields such as
 * effect, songPath, selectedSongPosition and the range bar. Processing runs outside the activity:
 * four broadcast receivers drive the progress dialog. StartReceiver copies the job's settings into
 * CommonApp so that onResume and the video's prepared callback can rebuild the screen if it is
 * reopened mid-job, and onPause writes the current settings back to the Video record.
 */
package com.meltabex.slowmo.common;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meltabex.slowmo.common.metadata.Video;
import com.meltabex.slowmo.common.metadata.VideoLab;

import io.fabric.sdk.android.Fabric;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.io.IOException;

/**
 * Video editor screen
 */
public class VideoEditorActivity extends WakeLockActivity {
    /**
     * Request code for AudioChooserActivity; onActivityResult only acts on a result that carries
     * this code together with RESULT_OK.
     */
    private final static int SELECT_AUDIO_REQUEST_CODE = 1;
    private static String TAG = "com.meltabex.slowmo.common.VideoEditorActivity";
    private VideoView videoView;
    /**
     * Created once in initUI and reused for every job; progressDialogShow shows it and the finish
     * and fail receivers dismiss it.
     */
    private ProgressDialog progressDialog;
    //For detect orientation
    private boolean orientationLandscape = false;
    /**
     * Whether playback should be running; it is kept across recreation and read in the video's
     * prepared callback to choose between playing on and pausing at position.
     */
    private boolean play = false;
    /**
     * Video position in ms, captured in onPause and saved in the bundle, so the prepared callback
     * can seek back to it.
     */
    private int position = 0;
    /**
     * Speed factor as a string, one of "0.25", "0.5", "0.8", "1.25", "1.5" or "2.0". Null means
     * none is chosen yet, and then the export button does nothing. It reaches the service as the
     * audio speed extra.
     */
    private String effect;
    /**
     * Output path reported by the service in StartReceiver, or read back from CommonApp in
     * onResume, and passed to ResultActivity.
     */
    private String outputVideoFile;
    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy, so broadcasts
     * still reach the dialog while another screen covers this one.
     */
    private FinishReceiver finishReceiver;
    private ProgressReceiver progressReceiver;
    private StartReceiver startReceiver;
    private FailReceiver failReceiver;
    private CommonApp commonApp;
    /**
     * Kept only so onPause can dismiss the dialog if it is still showing.
     */
    private AlertDialog wrongRangeDialog;
    private TextView speedLabel;
    private RelativeLayout buttonsLayout;
    private TextView removeAudio;
    // Handler for change video and song progress
    private Handler mHandler = new Handler();
    private ImageButton musicButton;
    private LinearLayout musicLayout;
    private ImageButton selectSpeedButton;
    /**
     * Range in milliseconds over the whole video: the selected min and max mark the section to
     * process, and a separate pos value tracks the playhead.
     */
    private RangeSeekBar<Integer> rangeSeekBar;
    private Tracker mTracker;
    /**
     * Holds the apply counter that decides whether the export tooltip appears.
     */
    private Settings settings;
    private ImageButton removeWatermarkButton;
    /**
     * Persisted record for currentVideoFile; onCreate creates and adds one when none exists, so it
     * is non-null in every later method.
     */
    private Video video;
    private VideoLab videoLab;
    private String currentVideoFile;
    private SeekBar songSeekBar;
    /**
     * Song location string, parsed with Uri.parse; null means the video keeps its own sound and
     * all song handling is skipped.
     */
    private String songPath;
    private MediaPlayer songPlayer;
    /**
     * Offset in ms into the song that lines up with video time 0; playhead seeks add it to the
     * video position.
     */
    private int selectedSongPosition = 0;
    private AudioManager audioManager = null;
    private InterstitialAd mInterstitialAd;
    private ImageButton playStopButton;
    /**
     * Only logs the ad lifecycle; videoProcess shows the interstitial only when it has already
     * loaded.
     */
    private AdListener adListener = new AdListener() {

        @Override
        public void onAdClosed() {
            Log.i(TAG, "onAdClosed");
        }

        @Override
        public void onAdLoaded() {
            Log.i(TAG, "onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(int error) {
            Log.e(TAG, "onAdFailedToLoad=" + error);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before content is set, so this call comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        settings = new Settings(this);
        // Start Crashlytics
        Fabric.with(this, new Crashlytics());
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_editor);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The intent extra is the default; on recreation the bundle value replaces it.
        currentVideoFile = getIntent().getStringExtra("file");
        if (savedInstanceState != null) {
            currentVideoFile = savedInstanceState.getString("currentVideoFile");
            play = savedInstanceState.getBoolean("play");
            effect = savedInstanceState.getString("effect");
            songPath = savedInstanceState.getString("songPath");
            selectedSongPosition = savedInstanceState.getInt("selectedSongPosition");
            position = savedInstanceState.getInt("position");
        }
        //If video exist get values from video class
        videoLab = VideoLab.get(this);
        // A stored record overrides the effect and song restored from the bundle. Only a newly
        // created record keeps the bundle values, which on a first open leaves effect null.
        video = videoLab.getVideoByFileName(currentVideoFile);
        if (video == null) {
            video = new Video();
            video.setFileName(currentVideoFile);
            videoLab.addVideo(video);
        } else {
            effect = video.getEffect();
            songPath = video.getSongPath();
            selectedSongPosition = video.getSongPos();
        }
        // Init MediaPlayer for song
        songPlayer = new MediaPlayer();
        // The song bar's max becomes the song duration, so its progress values are song
        // milliseconds, matching selectedSongPosition.
        songPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                songSeekBar.setMax(mediaPlayer.getDuration());
            }
        });
        commonApp = (CommonApp) getApplication();
        //Create Broadcast Receivers
        createReceivers();
        // Start Google Analytics
        mTracker = commonApp.getDefaultTracker();
        mTracker.setScreenName("VideoEditorActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        //Create ui screen
        initUI();

        // The interstitial exists only in the free version; videoProcess tests isFreeVersion
        // before touching it, so the field stays null otherwise.
        if (commonApp.isFreeVersion()) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            mInterstitialAd.setAdListener(adListener);
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Create all Broadcast Receivers
     */
    private void createReceivers() {
        // Each receiver listens for one ProcessService action in the default category.
        // Registration lasts from onCreate to onDestroy, not just while resumed.
        progressReceiver = new ProgressReceiver();
        finishReceiver = new FinishReceiver();
        startReceiver = new StartReceiver();
        failReceiver = new FailReceiver();
        // Init filter and register progress receiver
        IntentFilter progressReceiverFilter = new IntentFilter(
                ProcessService.ACTION_PROGRESS);
        progressReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(progressReceiver, progressReceiverFilter);
        // Init filter and register finish receiver
        IntentFilter finishReceiverFilter = new IntentFilter(
                ProcessService.ACTION_FINISH);
        finishReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(finishReceiver, finishReceiverFilter);
        // Init filter and register start receiver
        IntentFilter startReceiverFilter = new IntentFilter(
                ProcessService.ACTION_START);
        startReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(startReceiver, startReceiverFilter);
        // Init filter and register fail receiver
        IntentFilter failReceiverFilter = new IntentFilter(
                ProcessService.ACTION_FAIL);
        failReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(failReceiver, failReceiverFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys mirror the ones read in onCreate; renaming one side alone stops that value
        // from being restored.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("currentVideoFile", currentVideoFile);
        savedInstanceState.putBoolean("play", play);
        savedInstanceState.putString("effect", effect);
        savedInstanceState.putString("songPath", songPath);
        savedInstanceState.putInt("selectedSongPosition", selectedSongPosition);
        savedInstanceState.putInt("position", position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mark editor as visible
        commonApp.setEditorVisible(true);
        // Check if service running
        if (commonApp.isProcessing()) {
            // Runs when the editor is reopened while a job runs. The dialog shows again, and the
            // job's output path, effect and song, stored in CommonApp by StartReceiver, replace
            // this screen's values. The job's range is applied later, in the video's prepared
            // callback.
            progressDialogShow();
            outputVideoFile = commonApp.getOutFile();
            effect = commonApp.getEffect();
            effectIndication();
            songPath = commonApp.getSongPath();
            selectedSongPosition = commonApp.getSongPosition();
            setSong();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mark editor as hidden
        commonApp.setEditorVisible(false);
        //Save video information
        video.setEffect(effect);
        // Range and effect go into the record each time the screen leaves the foreground; the
        // prepared callback reads them back through getMinPos and getMaxPos.
        video.setMinPos(rangeSeekBar.getSelectedMinValue());
        video.setMaxPos(rangeSeekBar.getSelectedMaxValue());
        // A cleared song is stored as null with offset 0, so the next open starts without music.
        if (songPath != null) {
            video.setSongPath(songPath);
            video.setSongPos(selectedSongPosition);
        } else {
            video.setSongPath(null);
            video.setSongPos(0);
        }
        videoLab.saveVideos();
        // Captured for onSaveInstanceState and for the seek in the prepared callback.
        position = videoView.getCurrentPosition();
        if (wrongRangeDialog != null && wrongRangeDialog.isShowing()) {
            wrongRangeDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The song player is stopped only if playing, then released; it cannot be used after this.
        if (songPlayer.isPlaying()) {
            songPlayer.stop();
        }
        songPlayer.release();
        // Unregister receivers
        unregisterReceiver(progressReceiver);
        unregisterReceiver(finishReceiver);
        unregisterReceiver(startReceiver);
        unregisterReceiver(failReceiver);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // super runs first so the touch still reaches buttons and bars; the rest only closes
        // pop-up panels, and every event is reported as handled.
        super.dispatchTouchEvent(ev);
        //Hide musicLayout if user click outside it
        Rect musicLayoutRect = new Rect();
        Rect musicButtonRect = new Rect();
        Rect songSeekBarRect = new Rect();
        musicLayout.getGlobalVisibleRect(musicLayoutRect);
        musicButton.getGlobalVisibleRect(musicButtonRect);
        songSeekBar.getGlobalVisibleRect(songSeekBarRect);
        // The music panel closes when the raw screen point is outside the panel, the music button
        // and the song bar, so touches on the button are left to its own toggle. Example: a tap on
        // the video outside all three rects hides both the panel and the song bar.
        if (!musicLayoutRect.contains((int) ev.getRawX(), (int) ev.getRawY())
                && !musicButtonRect.contains((int) ev.getRawX(), (int) ev.getRawY())
                && !songSeekBarRect.contains((int) ev.getRawX(), (int) ev.getRawY())
                ) {
            musicLayout.setVisibility(View.INVISIBLE);
            songSeekBar.setVisibility(View.INVISIBLE);
            // In the free version the watermark button comes back once the music panel is hidden.
            if (commonApp.isFreeVersion() && musicLayout.getVisibility() != View.VISIBLE) {
                removeWatermarkButton.setVisibility(View.VISIBLE);
            }
        }
        //Hide buttonsLayout if user click outside it
        Rect buttonsLayoutRect = new Rect();
        Rect selectSpeedButtonRect = new Rect();
        buttonsLayout.getGlobalVisibleRect(buttonsLayoutRect);
        selectSpeedButton.getGlobalVisibleRect(selectSpeedButtonRect);
        // Same rule for the speed panel: it closes unless the touch lands on it or on
        // selectSpeedButton.
        if (!buttonsLayoutRect.contains((int) ev.getRawX(), (int) ev.getRawY())
                && !selectSpeedButtonRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
            buttonsLayout.setVisibility(View.INVISIBLE);
            if (commonApp.isFreeVersion() && musicLayout.getVisibility() != View.VISIBLE) {
                removeWatermarkButton.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    private void initUI() {
        // Init removeAudio button
        removeAudio = (TextView) findViewById(R.id.removeAudio);
        // Clearing the song resets the offset to 0 and resets songPlayer; the play, seek and timer
        // handlers then skip the song because songPath is null.
        removeAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                songPath = null;
                selectedSongPosition = 0;
                removeAudio.setVisibility(View.INVISIBLE);
                songSeekBar.setVisibility(View.INVISIBLE);
                songPlayer.reset();
            }
        });
        // Init progress dialog
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(null);
        // Cancelable, so Back triggers the cancel listener below, which leaves the job running;
        // touches outside the dialog do not cancel it.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        // Add listener if user press cancel progress dialog
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Cancel here means leaving the job running: a toast and a notification that opens
            // MainActivity are shown, then finishAffinity closes this task's activities. Nothing
            // is sent to the service.
            @Override
            public void onCancel(DialogInterface dialog) {
                // Notify "process running in background"
                Toast toast = Toast.makeText(VideoEditorActivity.this, R.string.processing, Toast.LENGTH_LONG);
                toast.show();
                Intent notificationIntent = new Intent(VideoEditorActivity.this, MainActivity.class);
                // FLAG_ONE_SHOT lets the pending intent fire once; FLAG_UPDATE_CURRENT updates an
                // existing one with request code 0 instead of keeping old extras.
                PendingIntent contentIntent = PendingIntent.getActivity(VideoEditorActivity.this,
                        0, notificationIntent, PendingIntent.FLAG_ONE_SHOT
                                | PendingIntent.FLAG_UPDATE_CURRENT);
                Tools.showNotify(VideoEditorActivity.this, contentIntent, R.string.processing_progress);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("App go to background and hide")
                        .build());
                FlurryAgent.logEvent("app go to background and hide");
                // Hide activity
                VideoEditorActivity.this.finishAffinity();
            }
        });
        // Add listener if user click cancel in progress dialog
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE,
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // The Cancel button stops the job instead: startService delivers the "STOP"
                    // extra to ProcessService, and orientation goes back to sensor-driven, undoing
                    // the lock from progressDialogShow.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Prepare intent for ProcessService, and put boolean for stop
                        Intent intent = new Intent(VideoEditorActivity.this, ProcessService.class);
                        intent.putExtra("STOP", true);
                        // Send stop request to ProcessService
                        startService(intent);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                });
        // Init videoView
        videoView = (VideoView) findViewById(R.id.videoView);
        // Set path to play
        videoView.setVideoPath(currentVideoFile);
        // Set focus to video view
        videoView.requestFocus();
        // Update playStopButton when video completes
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // If the view is not playing, the button goes back to play and the song is paused and
            // rewound to selectedSongPosition, so the next play starts the song from its offset
            // again.
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (videoView.isPlaying()) {
                    playStopButton.setBackgroundResource(R.drawable.button_pause);
                    play = true;
                } else {
                    playStopButton.setBackgroundResource(R.drawable.button_play);
                    play = false;
                    if (songPath != null) {
                        songPlayer.pause();
                        songPlayer.seekTo(selectedSongPosition);
                    }
                }
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Runs each time the video path is set, including after a new song is picked in
            // onActivityResult. When a song is chosen, the video's own sound is muted so only the
            // song is heard.
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (songPath != null) {
                    mediaPlayer.setVolume(0, 0);
                }
                // Detect the duration
                int videoLength = videoView.getDuration();
                // Set range to seek bar
                rangeSeekBar.setRangeValues(0, videoLength);
                // The orientation flag comes from the frame size: 1920x1080 gives landscape true,
                // and a square frame counts as portrait. The flag goes to the service in
                // videoProcess.
                int height = mediaPlayer.getVideoHeight();
                int width = mediaPlayer.getVideoWidth();
                // Detect if video in landscape mode
                if (width > height) {
                    orientationLandscape = true;
                } else {
                    orientationLandscape = false;
                }
                // Playback resumes at the saved position. When play is false, the view is started
                // and then paused at once, leaving it at that position; otherwise the progress
                // timer starts.
                videoView.seekTo(position);
                videoView.start();
                // If player turn off - pause
                if (!play) {
                    videoView.pause();
                } else {
                    // Update play progress
                    updateProgressBar();
                    playStopButton.setBackgroundResource(R.drawable.button_pause);
                }
                // If effect not exist save default value and default range
                if (effect == null) {
                    // First open: the default range is the middle third and the effect is "0.25".
                    // Example: a 9000 ms video gives third = 3000 and a range of 3000 to 6000.
                    int third = videoLength / 3;
                    rangeSeekBar.setSelectedMinValue(third);
                    rangeSeekBar.setSelectedMaxValue(videoLength - third);
                    effect = "0.25";
                    effectIndication();
                } else if (video.getMaxPos() != -1) {
                    rangeSeekBar.setSelectedMaxValue(video.getMaxPos());
                    rangeSeekBar.setSelectedMinValue(video.getMinPos());
                    effectIndication();
                }
                // If service is running - get current data
                if (commonApp.isProcessing()) {
                    rangeSeekBar.setSelectedMinValue(commonApp.getMinPos());
                    rangeSeekBar.setSelectedMaxValue(commonApp.getMaxPos());
                }
            }
        });
        // Init backButton
        ImageButton backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("backToGalleryButton click")
                        .build());
                // Hide activity
                finish();
            }
        });
        // Init videoProcessButton
        final ImageButton videoProcessButton = (ImageButton) findViewById(R.id.exportButton);
        videoProcessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no effect chosen the tap is ignored and the counter is not raised.
                if (effect == null) {
                    return;
                }
                //Add counter for processing
                int counter = settings.getApplyCounter();
                // The counter rises on every export tap, even one that validRange rejects; initUI
                // reads it to decide on the tooltip.
                settings.setApplyCounter(counter + 1);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("videoProcessButton click")
                        .build());
                videoProcess(effect);
            }
        });
        // Init playStopButton
        playStopButton = (ImageButton) findViewById(R.id.playStopButton);
        playStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tick is posted before the toggle. When pausing, the first tick finds the
                // video stopped, updates once and does not reschedule.
                updateProgressBar();
                // The song follows the video: it pauses and starts with it, but only when one is
                // chosen.
                if (videoView.isPlaying()) {
                    playStopButton.setBackgroundResource(R.drawable.button_play);
                    videoView.pause();
                    play = false;
                    if (songPath != null) {
                        songPlayer.pause();
                    }
                } else {
                    playStopButton.setBackgroundResource(R.drawable.button_pause);
                    videoView.start();
                    play = true;
                    if (songPath != null) {
                        songPlayer.start();
                    }
                }
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("playStopButton click")
                        .build());
            }
        });
        // Init selectSpeedButton
        selectSpeedButton = (ImageButton) findViewById(R.id.selectSpeedButton);
        selectSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibleSpeedButton();
            }
        });
        ImageButton fast1_25button = (ImageButton) findViewById(R.id.fast1_25button);
        fast1_25button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Faster speeds are for the full version only; the free version gets the buy
                // dialog with argument 2, and the effect stays unchanged.
                if (commonApp.isFreeVersion()) {
                    Tools.buyDialogShow(VideoEditorActivity.this, 2);
                } else {
                    setVisibleSpeedButton();
                    effect = "1.25";
                    effectIndication();
                }
            }
        });
        ImageButton fast1_5button = (ImageButton) findViewById(R.id.fast1_5button);
        fast1_5button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commonApp.isFreeVersion()) {
                    Tools.buyDialogShow(VideoEditorActivity.this, 2);
                } else {
                    setVisibleSpeedButton();
                    effect = "1.5";
                    effectIndication();
                }
            }
        });
        ImageButton fast2_0button = (ImageButton) findViewById(R.id.fast2_0button);
        fast2_0button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commonApp.isFreeVersion()) {
                    Tools.buyDialogShow(VideoEditorActivity.this, 2);
                } else {
                    setVisibleSpeedButton();
                    effect = "2.0";
                    effectIndication();
                }
            }
        });
        ImageButton slow20button = (ImageButton) findViewById(R.id.slow20button);
        slow20button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slow speeds are open to all versions. setVisibleSpeedButton toggles the panel,
                // which is open at this point, so it closes before the effect is applied.
                setVisibleSpeedButton();
                effect = "0.8";
                effectIndication();
            }
        });
        ImageButton slow50button = (ImageButton) findViewById(R.id.slow50button);
        slow50button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibleSpeedButton();
                effect = "0.5";
                effectIndication();
            }
        });
        ImageButton slow75button = (ImageButton) findViewById(R.id.slow75button);
        slow75button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibleSpeedButton();
                effect = "0.25";
                effectIndication();
            }
        });
        speedLabel = (TextView) findViewById(R.id.speedLabel);
        // Init rangeSeekBar
        rangeSeekBar = (RangeSeekBar<Integer>) findViewById(R.id.rangeSeekBar);
        rangeSeekBar
                .setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(
                            RangeSeekBar<?> bar, Integer minValue,
                            Integer maxValue, Integer pos) {
                        // Moving the playhead seeks the video, and also the song to the same point
                        // plus its offset. Example: pos 2000 with offset 15000 seeks the song to
                        // 17000.
                        videoView.seekTo(pos);
                        if (songPath != null) {
                            songPlayer.seekTo(pos + selectedSongPosition);
                        }
                    }
                });
        // Init speedStartButton
        ImageButton speedStartButton = (ImageButton) findViewById(R.id.speedStartButton);
        speedStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get from bar
                int min = rangeSeekBar.getSelectedPosValue();
                int selectedMax = rangeSeekBar.getSelectedMaxValue();
                if (min <= selectedMax) {
                    rangeSeekBar.setSelectedMinValue(min);
                } else {
                    rangeSeekBar.setSelectedMaxValue(rangeSeekBar.getAbsoluteMaxValue());
                    rangeSeekBar.setSelectedMinValue(min);
                }
            }
        });
        // Init speedStopButton
        ImageButton speedStopButton = (ImageButton) findViewById(R.id.speedStopButton);
        speedStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get from bar
                int max = rangeSeekBar.getSelectedPosValue();
                int min = rangeSeekBar.getSelectedMinValue();
                if (max >= min) {
                    rangeSeekBar.setSelectedMaxValue(max);
                } else {
                    rangeSeekBar.setSelectedMinValue(0);
                    rangeSeekBar.setSelectedMaxValue(max);
                }
            }
        });
        // Init musicLayout
        musicLayout = (LinearLayout) findViewById(R.id.musicLayout);
        buttonsLayout = (RelativeLayout) findViewById(R.id.buttonsLayout);
        // Init musicButton
        musicButton = (ImageButton) findViewById(R.id.musicButton);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only between INVISIBLE and VISIBLE; a panel in any other state ignores
                // the tap.
                int visible = musicLayout.getVisibility();
                if (visible == View.INVISIBLE) {
                    musicLayout.setVisibility(View.VISIBLE);
                    if (songPath != null) {
                        songSeekBar.setVisibility(View.VISIBLE);
                    }
                    if (commonApp.isFreeVersion()) {
                        removeWatermarkButton.setVisibility(View.INVISIBLE);
                    }
                } else if (visible == View.VISIBLE) {
                    musicLayout.setVisibility(View.INVISIBLE);
                    if (songPath != null) {
                        songSeekBar.setVisibility(View.INVISIBLE);
                    }
                    if (commonApp.isFreeVersion()) {
                        removeWatermarkButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Init songSelect button
        TextView songSelect = (TextView) findViewById(R.id.songSelect);
        songSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen path comes back in onActivityResult under SELECT_AUDIO_REQUEST_CODE.
                Intent intent = new Intent(VideoEditorActivity.this, AudioChooserActivity.class);
                startActivityForResult(intent, SELECT_AUDIO_REQUEST_CODE);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("songSelect click")
                        .build());
                FlurryAgent.logEvent("songSelect");
            }
        });
        // Must come after speedLabel and rangeSeekBar are found; it also writes the effect back to
        // the record.
        effectIndication();
        // Init songSeekBar
        songSeekBar = (SeekBar) findViewById(R.id.songSeekBar);
        // setSong needs songSeekBar, musicLayout and removeAudio, all assigned above.
        setSong();
        songSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags count: a drag picks a new song offset, and the video and
                // playhead go back to 0 so both start together. setProgress calls from the timer
                // arrive with fromUser false and are ignored.
                if (songPath != null && fromUser) {
                    songPlayer.seekTo(progress);
                    selectedSongPosition = progress;
                    videoView.seekTo(0);
                    rangeSeekBar.setSelectedPosValue(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        SeekBar volumeLevel = (SeekBar) findViewById(R.id.volumeLevel);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The bar maps one to one onto the music stream's volume steps, starting at the current
        // level; flags 0 changes the volume without showing the system volume panel.
        volumeLevel.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeLevel.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        removeWatermarkButton = (ImageButton) findViewById(R.id.removeWatermarkButton);
        // Hidden in the full version; the show and hide calls elsewhere only run in the free
        // version.
        if (!commonApp.isFreeVersion()) {
            removeWatermarkButton.setVisibility(View.INVISIBLE);
        }
        removeWatermarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.buyDialogShow(VideoEditorActivity.this, 3);
            }
        });
        // While the export counter is still 3 or less, a tooltip points at the export button 3 s
        // after the screen opens, so it stops appearing after the fourth export tap.
        if (settings.getApplyCounter() <= 3) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new SimpleTooltip.Builder(VideoEditorActivity.this)
                            .anchorView(videoProcessButton)
                            .text(R.string.tooltip_start_process)
                            .gravity(Gravity.START)
                            .animated(true)
                            .transparentOverlay(false)
                            .build()
                            .show();
                }
            }, 3000);
        }
    }

    private void setSong() {
        // Does nothing without a song. With one, it reloads the player with a blocking prepare,
        // seeks to the offset and mirrors the offset on the bar; the song bar is shown only if the
        // music panel is open. IO errors are logged, and songPath stays set.
        if (songPath != null) {
            // Enable container to song
            if (musicLayout.getVisibility() == View.VISIBLE) {
                songSeekBar.setVisibility(View.VISIBLE);
            }
            // Enable remove audio
            removeAudio.setVisibility(View.VISIBLE);
            try {
                // Load song path to mediaPlayer
                songPlayer.reset();
                songPlayer.setDataSource(getApplicationContext(), Uri.parse(songPath));
                songPlayer.prepare();
                songPlayer.seekTo(selectedSongPosition);
                songSeekBar.setProgress(selectedSongPosition);
            } catch (IOException e) {
                Log.e(TAG, "Set song error", e);
            }
        }
    }

    private void effectIndication() {
        if (effect != null) {
            // Each known speed sets the label and tells rangeSeekBar whether the effect is slow.
            // Slow labels show the reduction: "0.25" gives 1 - 0.25, shown as 75%. An unknown
            // string clears the label and leaves the slow flag unchanged.
            switch (effect) {
                case "1.25": {
                    speedLabel.setText("x1.25");
                    rangeSeekBar.setIsSlowEffect(false);
                    break;
                }
                case "1.5": {
                    speedLabel.setText("x1.5");
                    rangeSeekBar.setIsSlowEffect(false);
                    break;
                }
                case "2.0": {
                    speedLabel.setText("x2.0");
                    rangeSeekBar.setIsSlowEffect(false);
                    break;
                }
                // Slow
                case "0.8": {
                    speedLabel.setText("20%");
                    rangeSeekBar.setIsSlowEffect(true);
                    break;
                }
                case "0.5": {
                    speedLabel.setText("50%");
                    rangeSeekBar.setIsSlowEffect(true);
                    break;
                }
                case "0.25": {
                    speedLabel.setText("75%");
                    rangeSeekBar.setIsSlowEffect(true);
                    break;
                }
                default: {
                    speedLabel.setText(null);
                    break;
                }
            }
            // Every call logs an analytics event, including restores from onResume and the
            // prepared callback.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("setEffect " + effect)
                    .build());
            FlurryAgent.logEvent("setEffect " + effect);
        } else {
            speedLabel.setText(null);
        }
        // The record is saved on every call, even when effect is null.
        video.setEffect(effect);
        videoLab.saveVideos();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_AUDIO_REQUEST_CODE && resultCode == RESULT_OK) {
            // A new song starts at offset 0. Setting the video path again prepares the video anew,
            // so the prepared callback runs with songPath set and mutes the video's sound.
            selectedSongPosition = 0;
            songPath = data.getStringExtra("path");
            try {
                // Enable container to song
                songSeekBar.setVisibility(View.VISIBLE);
                songSeekBar.setProgress(0);
                musicLayout.setVisibility(View.VISIBLE);
                // Enable remove audio
                removeAudio.setVisibility(View.VISIBLE);
                videoView.setVideoPath(currentVideoFile);
                videoView.seekTo(0);
                rangeSeekBar.setSelectedPosValue(0);
                // Load song path to mediaPlayer
                songPlayer.reset();
                songPlayer.setDataSource(getApplicationContext(), Uri.parse(songPath));
                songPlayer.prepare();
            } catch (Exception e) {
                // Any failure while loading, not only IO errors, lands here.
                Log.e(TAG, "Set song error", e);
                // A song that can't be loaded is dropped, as removeAudio does.
                songPath = null;
                removeAudio.setVisibility(View.INVISIBLE);
                songSeekBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setVisibleSpeedButton() {
        // Show or hide buttonsLayout
        int visibleSpeed = buttonsLayout.getVisibility();
        if (visibleSpeed == View.INVISIBLE) {
            buttonsLayout.setVisibility(View.VISIBLE);
            if (commonApp.isFreeVersion()) {
                removeWatermarkButton.setVisibility(View.INVISIBLE);
            }
        } else if (visibleSpeed == View.VISIBLE) {
            buttonsLayout.setVisibility(View.INVISIBLE);
            if (commonApp.isFreeVersion()) {
                removeWatermarkButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Update videoView progress by timer task
     */
    public void updateProgressBar() {
        // Set timer to update
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Runs every 100 ms: it moves the playhead to the video position and the song bar to the song
     * position. It reschedules only while the video plays, so a pause ends the loop until
     * updateProgressBar is called again.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Update scrub bar
            if (rangeSeekBar != null) {
                rangeSeekBar.setSelectedPosValue(videoView.getCurrentPosition());
            }
            if (songPath != null) {
                songSeekBar.setProgress(songPlayer.getCurrentPosition());
            }
            // If video still play update timer
            if (videoView.isPlaying()) {
                // Trigger update progress again after a delay of 100 ms
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Video process
     *
     * @param effect - selected effect
     */
    private void videoProcess(String effect) {
        // Range and length are all in milliseconds, read from the bar and from the VideoView.
        int minPos = rangeSeekBar.getSelectedMinValue();
        int maxPos = rangeSeekBar.getSelectedMaxValue();
        int videoLength = videoView.getDuration();
        // An invalid range shows a dialog and sends nothing to the service.
        if (!validRange(minPos, maxPos, videoLength)) {
            AlertDialog.Builder wrongRangeDialogBuilder = new AlertDialog.Builder(this);
            wrongRangeDialogBuilder.setMessage(R.string.wrong_range);
            wrongRangeDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismiss dialog if click ok
                    dialog.dismiss();
                }
            });
            wrongRangeDialog = wrongRangeDialogBuilder.show();
            return;
        }
        // Prepare intent for ProcessService, and put all needed extra
        Intent intent = new Intent(this, ProcessService.class);
        // Every setting travels as an extra; songPath may be null here.
        intent.putExtra(ProcessService.EXTRA_PARAM_MINPOS, minPos);
        intent.putExtra(ProcessService.EXTRA_PARAM_MAXPOS, maxPos);
        intent.putExtra(ProcessService.EXTRA_PARAM_VIDEO_LENGTH, videoLength);
        intent.putExtra(ProcessService.EXTRA_PARAM_CURRENT_VIDEO_FILE, currentVideoFile);
        intent.putExtra(ProcessService.EXTRA_PARAM_SONG_PATH, songPath);
        intent.putExtra(ProcessService.EXTRA_PARAM_ORIENTATION_LANDSCAPE, orientationLandscape);
        intent.putExtra(ProcessService.EXTRA_PARAM_SELECTED_SONG_POSITION, selectedSongPosition);
        intent.putExtra(ProcessService.EXTRA_PARAM_SONG_LENGTH, songPlayer.getDuration());
        intent.putExtra(ProcessService.EXTRA_PARAM_AUDIO_SPEED, effect);
        // StartVideoProcessService
        startService(intent);
        // isFreeVersion is tested first, so the null interstitial of the full version is never
        // touched; an ad that has not loaded is skipped.
        if (commonApp.isFreeVersion() && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Start ResultActivity
     */
    private void showResult() {
        // Ends the orientation lock taken in progressDialogShow before opening the result screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("file", outputVideoFile);
        startActivity(intent);
    }

    /**
     * Show progress dialog
     */
    private void progressDialogShow() {
        // Locks the screen to its current orientation while the dialog is up; every path here that
        // ends a job (finish, fail, the Cancel button) sets SCREEN_ORIENTATION_SENSOR again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        progressDialog.show();
    }

    private boolean validRange(int minPos, int maxPos, int videoLength) {
        //Check valid ranges
        if (minPos == maxPos || minPos == videoLength || maxPos == 0) {
            return false;
        }
        int maxWithGap = maxPos - 100;
        if (minPos + 1 > maxWithGap) {
            return false;
        }
        // Together with the check above, this needs maxPos - minPos >= 200. Example: 1000 to 1250
        // gives maxWithGap 1150 and a gap of 150, so it is valid; 1000 to 1150 gives 1050 - 1000 =
        // 50, so it is rejected.
        return maxWithGap - minPos >= 100;
    }

    /**
     * Broadcast Receivers
     */
    public class ProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both extras default to 0. A zero progress is ignored, so a broadcast without these
            // extras never sets the dialog's max to 0.
            int progress = intent.getIntExtra("PROGRESS", 0);
            int max = intent.getIntExtra("MAX", 0);
            if (progress > 0) {
                progressDialog.setMax(max);
                progressDialog.setProgress(progress);
            }
        }
    }

    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Opens ResultActivity with outputVideoFile, taken from StartReceiver or, after a
            // reopen, from CommonApp.
            progressDialog.dismiss();
            showResult();
        }
    }

    public class FailReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the dialog, ends the orientation lock and reports the failure in a toast.
            progressDialog.dismiss();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            Toast toast = Toast.makeText(VideoEditorActivity.this,
                    R.string.processing_filed, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public class StartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the output path and copies the current settings into CommonApp, where
            // onResume and the video's prepared callback read them back if the editor is reopened
            // during the job; then the dialog is shown.
            outputVideoFile = intent.getStringExtra("outputVideoFile");
            commonApp.setInFile(currentVideoFile);
            commonApp.setOutFile(outputVideoFile);
            commonApp.setEffect(effect);
            commonApp.setMinPos(rangeSeekBar.getSelectedMinValue());
            commonApp.setMaxPos(rangeSeekBar.getSelectedMaxValue());
            commonApp.setSongPath(songPath);
            commonApp.setSongPosition(selectedSongPosition);
            progressDialog.setMessage("Processing...");
            progressDialogShow();
        }
    }
}
