/*
 * Plays back a rendered video and lets the user save it to the Movies folder, share it, or leave.
 * onCreate reads the file path from the "file" extra and restores saved, play and position after
 * recreation. onResume calls initUI, which rebuilds the video view and listeners each time, and
 * onPause records the position so onPrepared can seek back and either keep playing or stay paused.
 * The saved flag decides whether leaving goes straight out or through saveDialogShow.
 */
package com.meltabex.slowmo.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ResultActivity extends WakeLockActivity {

	private static String TAG = ResultActivity.class.getName();
	private String videoFile;
	private VideoView videoView;
	private SeekBar seekBar;
	private ImageButton playStopButton;
	/**
	 * Runs mUpdateTimeTask, the loop that keeps the seek bar in step with playback.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Becomes true once the user picks save or publish or taps export; after that, back and the
	 * back button finish without asking.
	 */
	private boolean saved = false;
	private ProgressDialog progressDialog;
	/**
	 * Whether playback should run after the video is prepared; kept across recreation and toggled
	 * by the play button and completion.
	 */
	private boolean play = true;
	private Tracker mTracker;
	
	/**
	 * Playback position recorded in onPause; onPrepared seeks to it.
	 */
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_result);
		videoFile = getIntent().getStringExtra("file");
		mTracker = ((CommonApp)this.getApplication()).getDefaultTracker();
		mTracker.setScreenName("ResultActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
        
		// Only on recreation; a fresh start keeps saved false, play true and position 0.
		if (savedInstanceState != null) {
			saved = savedInstanceState.getBoolean("saved");
			play = savedInstanceState.getBoolean("play");
			position = savedInstanceState.getInt("position");
		} 
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("saved", saved);
		outState.putBoolean("play", play);
		// The position from onPause is saved, since the player may already be released by now.
		outState.putInt("position", position);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// initUI runs on every resume, so the path is set again and onPrepared restores position
		// and play state each time.
		initUI();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		position = videoView.getCurrentPosition();
	}
	
	/**
	 * Copies the playback position into the seek bar every 100 ms and reschedules itself only
	 * while the video plays, so pausing ends the loop until updateProgressBar starts it again.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
	       public void run() {
	    	   if (seekBar != null) seekBar.setProgress(videoView.getCurrentPosition());
			   if (videoView.isPlaying()) {
				    mHandler.postDelayed(this, 100);
			   }
	       }
	};
	 
	 public void updateProgressBar() {
       mHandler.postDelayed(mUpdateTimeTask, 100);
	 }
	
	private void initUI() {
		videoView = (VideoView)findViewById(R.id.videoView);
		videoView.setVideoPath(videoFile);
		videoView.requestFocus();
		// On completion the button and play are set from the player's state, normally ending with
		// the play icon and play false.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if (videoView.isPlaying()) { 
					playStopButton.setBackgroundResource(R.drawable.button_pause);
					play = true;
				} else {
					playStopButton.setBackgroundResource(R.drawable.button_play);
					play = false;
				}
			}});
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer player) {
				// Setting the seek bar maximum to the duration makes its progress the same
				// position value used by getCurrentPosition and seekTo.
				seekBar.setMax(videoView.getDuration());
				playStopButton.setBackgroundResource(R.drawable.button_pause);
				videoView.seekTo(position);
				videoView.start();
				// Playback starts first and is paused at once when play is false, keeping the
				// restored paused state.
				if(!play) {
					videoView.pause();
					
					playStopButton.setBackgroundResource(R.drawable.button_play);	
			    }
				updateProgressBar();
				
			}
		});
		
		ImageButton backToEditorButton = (ImageButton)findViewById(R.id.backButton);
		backToEditorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction("backToEditorButton click")
				.build());
				
				// Leaves at once if the result was already handled, otherwise asks through the
				// non-export dialog.
				if (saved) {
					finish();
				} else {
					saveDialogShow( false);		
				}				
			}
		});
		
		ImageButton exportButton = (ImageButton)findViewById(R.id.exportButton);
		exportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction("exportButton click")
				.build());
				
				// saved is set as soon as the export dialog opens, before the user picks a button.
				saveDialogShow(true);
				saved = true;
			}
		});
		
		
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar bar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only drags by the user seek the video; progress set by mUpdateTimeTask is
				// ignored here.
				if (fromUser) videoView.seekTo(progress);
				
			}
		});
		
		playStopButton = (ImageButton)findViewById(R.id.playStopButton);
		playStopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The refresh loop is restarted before toggling; when this click pauses the video,
				// the loop's next run sees it stopped and ends.
				updateProgressBar(); 
				if (videoView.isPlaying()) {
					playStopButton.setBackgroundResource(R.drawable.button_play);
					videoView.pause();
					play = false;
					
				} else {
					playStopButton.setBackgroundResource(R.drawable.button_pause);
					videoView.start();
					play = true;
				}
				
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("Action")
				.setAction("playStopButton result click")
				.build());
				
			}
		});
		
		// Sets the icon from play before the video is prepared; onPrepared sets it again.
		if (play) {
			playStopButton.setBackgroundResource(R.drawable.button_pause);
		} else {
			playStopButton.setBackgroundResource(R.drawable.button_play);
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// Back behaves like the back button: it exits directly only once saved is true.
		if (saved) {
			super.onBackPressed();
		} else {
			saveDialogShow(false);		
		}	
	}
	
	/**
	 * export only chooses the title and message; both variants offer save (background copy via
	 * SaveResultTool), no (finish without saving) and publish (share the file).
	 */
	public void saveDialogShow(final boolean export) {
		AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
		if (export) {
			saveDialog.setTitle(R.string.export_dialog_title);
			saveDialog.setMessage(R.string.export_dialog_message);
		} else {
			saveDialog.setTitle(R.string.publish_dialog_title);
			saveDialog.setMessage(R.string.publish_dialog_message);
		}

		saveDialog.setNegativeButton(R.string.publish_dialog_button_save, 
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					saved = true;
					List<String>files = new ArrayList<String>();
					files.add(videoFile);
					// The progressDialog passed here is replaced by SaveResultTool's own dialog in
					// onPreExecute.
					new SaveResultTool(ResultActivity.this, progressDialog, files).execute();
				}});
		
		saveDialog.setNeutralButton(R.string.publish_dialog_button_no, 
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}});
		
		saveDialog.setPositiveButton(R.string.publish_dialog_button_publish, 
			new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					saved = true;
					File publishFile = new File(videoFile);
					Tools.shareVideo(ResultActivity.this, publishFile.getName(), videoFile);
				}});
		
		AlertDialog dialog = saveDialog.create();
		dialog.show();
	}
}
