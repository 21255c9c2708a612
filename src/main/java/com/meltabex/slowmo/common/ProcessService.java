/*
 * Renders the slow-motion video as an IntentService: each intent either stops the running ffmpeg
 * job or builds a CommandBuilder command list and hands it to the ffmpeg library. onHandleIntent
 * reads the trim range, speed, song and orientation extras and passes them to videoProcess.
 * videoProcess adjusts the range, announces ACTION_START, writes the watermark image for the free
 * version, estimates outputDuration and starts execution. The shared handler then reports the job
 * through PROGRESS, FINISH and FAIL broadcasts, the app's processing flag and analytics events.
 * currentVideoFile holds the source path first, then the output path that onStop deletes and
 * onFinish passes to ResultActivity.
 */
package com.meltabex.slowmo.common;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meltabex.slowmo.common.metadata.Video;
import com.meltabex.slowmo.common.metadata.VideoLab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ProcessService extends IntentService {
	/**
	 * Broadcast actions sent to receivers; the extras that go with them are "outputVideoFile" on
	 * start, "error" on fail, and "PROGRESS" with "MAX" on progress.
	 */
	public static final String ACTION_START = "lab.apptopia.slowcam.action.ACTION_START";
	public static final String ACTION_FINISH = "lab.apptopia.slowcam.action.ACTION_FINISH";
	public static final String ACTION_FAIL = "lab.apptopia.slowcam.action.ACTION_FAIL";
	public static final String ACTION_PROGRESS = "lab.apptopia.slowcam.action.ACTION_PROGRESS";
	private static String TAG = ProcessService.class.getName();
	
	/**
	 * Keys for the request extras read in onHandleIntent; AUDIO_SPEED is a string that
	 * setOutputDuration parses as a double, and the song position and length go to splitMp3.
	 */
	public static final String EXTRA_PARAM_MINPOS = "lab.apptopia.slowcam.extra.EXTRA_MINPOS";
	public static final String EXTRA_PARAM_MAXPOS = "lab.apptopia.slowcam.extra.MAXPOS";
	public static final String EXTRA_PARAM_VIDEO_LENGTH = "lab.apptopia.slowcam.extra.VIDEO_LENGTH";
	public static final String EXTRA_PARAM_SONG_PATH = "lab.apptopia.slowcam.extra.SONG_PATH";
	public static final String EXTRA_PARAM_SELECTED_SONG_POSITION = "lab.apptopia.slowcam.extra.SELECTED_SONG_POSITION";
	public static final String EXTRA_PARAM_SONG_LENGTH = "lab.apptopia.slowcam.extra.SONG_LENGTH";
	public static final String EXTRA_PARAM_AUDIO_SPEED = "lab.apptopia.slowcam.extra.AUDIO_SPEED";
	public static final String EXTRA_PARAM_ORIENTATION_LANDSCAPE = "lab.apptopia.slowcam.extra.ORIENTATION_LANDSCAPE";
	public static final String EXTRA_PARAM_CURRENT_VIDEO_FILE = "lab.apptopia.slowcam.extra.CURRENT_VIDEO_FILE";
	
	/**
	 * Reassigned by loadFFMpegBinary at the start of every intent, including stop requests.
	 */
	private FFmpeg ffmpeg;
	private String currentVideoFile;
	private CommonApp commonApp;
	/**
	 * Estimated length of the result in the same units as the trim positions; sent as "MAX" with
	 * each progress broadcast.
	 */
	private int outputDuration = 0;
	private Tracker mTracker;
	

	public ProcessService() {
		super("ProcessService");
	}

	/**
	 * Fetches the library's instance and loads its binary; the thrown exception and the onFailure
	 * callback both end in the same toast, and neither changes the flow of onHandleIntent.
	 */
	private void loadFFMpegBinary() {
		 try {
	            ffmpeg = FFmpeg.getInstance(getApplicationContext());
	            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
	
	                @Override
	                public void onFailure() {
	                    showUnsupportedExceptionDialog();
	                }
	            });
	        } catch (FFmpegNotSupportedException e) {
	            showUnsupportedExceptionDialog();
	        }
	}
	
	 private void showUnsupportedExceptionDialog() {
	        // Also called on the service's worker thread, which has no Looper for a toast.
	        new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
	                Toast.makeText(ProcessService.this, R.string.device_not_supported_message, Toast.LENGTH_LONG).show();
	            }
	        });
	 }
	@Override
	protected void onHandleIntent(Intent intent) {
		// Refreshed on every intent before anything else, because the handler callbacks read
		// commonApp and mTracker.
		commonApp = (CommonApp)getApplication();
		mTracker = commonApp.getDefaultTracker();
		loadFFMpegBinary();
		if (intent != null) {
			// A "STOP" request kills the running ffmpeg job and clears the processing flag; all
			// other extras are ignored for it.
			if (intent.getBooleanExtra("STOP", false)) {
				Log.i(TAG, "Stop process");
				ffmpeg.killRunningProcesses();
				commonApp.setProcessing(false);
			} else {
				
				// Missing int extras default to 0; a minpos of 0 is raised to 1 in videoProcess.
				int minpos= intent.getIntExtra(EXTRA_PARAM_MINPOS, 0);
				int maxpos = intent.getIntExtra(EXTRA_PARAM_MAXPOS, 0);
				int length = intent.getIntExtra(EXTRA_PARAM_VIDEO_LENGTH, 0);
				currentVideoFile = intent.getStringExtra(EXTRA_PARAM_CURRENT_VIDEO_FILE);
				final String songPath = intent.getStringExtra(EXTRA_PARAM_SONG_PATH);
				final boolean isLandscape = intent.getBooleanExtra(EXTRA_PARAM_ORIENTATION_LANDSCAPE, false);
				final int songPosition = intent.getIntExtra(EXTRA_PARAM_SELECTED_SONG_POSITION,0);
				final int songLength = intent.getIntExtra(EXTRA_PARAM_SONG_LENGTH,0);
				final String audioSpeed = intent.getStringExtra(EXTRA_PARAM_AUDIO_SPEED);
				videoProcess(audioSpeed, minpos, maxpos, length, songPath, isLandscape, songPosition, songLength);
			}
		}

	}
	
	private void videoProcess(String audioSpeed, int minpos, int maxpos, int length, String songPath, boolean isLandscape, int songPosition, int songLength) {
			String outputFileName;
			final CommandBuilder cb = new CommandBuilder();
			// Keeps the slow segment off both ends of the clip: with length 10000 and maxpos 9950,
			// 10000 - 9950 = 50 is under 100, so maxpos becomes 9900; a minpos of 0 becomes 1.
			if (minpos  == 0) minpos = 1;
			if (maxpos == length || (length - maxpos < 100)) {maxpos = length - 100;}
			Log.i(TAG, "minpos="+minpos+" ("+Tools.getSeconds(minpos)+"), maxpos="+maxpos+"("+Tools.getSeconds(maxpos)+"), length="+length+"("+Tools.getSeconds(length)+")");
			String tempDir = Tools.getOutputDir();
			outputFileName = Tools.getOutputFileName("temp", "mp4");	
			String tempFileName = tempDir+"speed_temp.mp4";
			String watermarkFileName = tempDir+"watermark.png";
			
			VideoLab videoLab = VideoLab.get(this);
			Video video = videoLab.getVideoByFileName(currentVideoFile);
			
			// With a song, the speed change writes to speed_temp.mp4 and changeAudio combines that
			// file with the song into the output. A nonzero song position first cuts the song into
			// CommandBuilder.tempMp3, which then becomes the audio input. Without a song, the
			// speed change writes straight to the output.
			if (songPath != null) {
				// The last argument is true only when VideoLab has a record for the source file
				// and that record reports a vertical face.
				cb.changeSpeed(audioSpeed, currentVideoFile, tempFileName, minpos, maxpos, isLandscape, commonApp.isFreeVersion(), watermarkFileName, (video != null && video.isFaceVertical() == true));
				if (songPosition == 0) {
					cb.changeAudio(songPath, tempFileName, outputFileName);
				} else {
					cb.splitMp3(songPath, songPosition, songLength);
					cb.changeAudio(CommandBuilder.tempMp3, tempFileName, outputFileName);
				}
			} else {
				cb.changeSpeed(audioSpeed, currentVideoFile, outputFileName, minpos, maxpos, isLandscape, commonApp.isFreeVersion(), watermarkFileName, (video != null && video.isFaceVertical() == true));
			}
			// From here on currentVideoFile names the output, which the handler's onStop deletes
			// and onFinish hands to ResultActivity.
			currentVideoFile = outputFileName;
			// ACTION_START goes out before the watermark is written and before ffmpeg starts, so
			// receivers learn the output path early.
			Intent intent = new Intent();
			intent.setAction(ACTION_START);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("outputVideoFile", currentVideoFile);
			sendBroadcast(intent);
			
			// The watermark PNG is written only for the free version, to the same path the
			// changeSpeed command was given, and it has to exist before execFFmpegBinary runs.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
			File watermarkFile = new File(watermarkFileName);
			try {
				if (commonApp.isFreeVersion()) {
					try (FileOutputStream out = new FileOutputStream(watermarkFile)) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					}
				} 
				// calculate output video duration
				setOutputDuration(length, minpos, maxpos, audioSpeed);
				// run process
				execFFmpegBinary(cb.getCommandList());
			   
			} catch (IOException e) {
			    // The job is never started here; the failure broadcast carries the exception
			    // message and the processing flag is left as it was.
			    Log.e(TAG, "Create watermark file error",e);
			    Intent i = new Intent();
			    i.setAction(ACTION_FAIL);
			    i.addCategory(Intent.CATEGORY_DEFAULT);
			    i.putExtra("error", e.getLocalizedMessage());
			    sendBroadcast(i);
			}	
			
	}
	
	  /**
	   * If another command is already running, the exception is only logged, so no broadcast
	   * follows for this request.
	   */
	  private void execFFmpegBinary(final List<String[]> commands) {
	        try {
	            ffmpeg.execute(commands, handler);
	        } catch (FFmpegCommandAlreadyRunningException e) {
	            Log.e(TAG, e.getMessage(), e);
	        }
	    }
	
	/**
	 * One handler instance serves every job of this service; its callbacks read the fields set by
	 * the latest intent.
	 */
	private ExecuteBinaryResponseHandler handler = new ExecuteBinaryResponseHandler() {
		// Given the UTC zone in onStart, so that a clock value parsed on 1970-01-01 equals its
		// elapsed milliseconds.
		private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US); 
		@Override
        public void onFailure(String s) {
            Log.i(TAG, "FAILED with output : "+s);
            commonApp.setProcessing(false);
           Intent intent = new Intent();
            intent.setAction(ACTION_FAIL);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("error", s);
            sendBroadcast(intent);
            
            mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Action")
			.setAction("onFailure video process")
			.build());
            
            FlurryAgent.logEvent("onFailure video process");
        }
		
		@Override
	    public void onStop() {
			Tools.deleteTempFiles();
			commonApp.setProcessing(false);
			File targetFile = new File(currentVideoFile);
	    	if (targetFile.exists()) targetFile.delete();
	    	
	    	mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Action")
			.setAction("onStop video process")
			.build());
	    	
	    	FlurryAgent.logEvent("onStop video process");
	    }

	    @Override
	    public void onSuccess(String s) {
	        Log.i(TAG, "SUCCESS");
	        commonApp.setProcessing(false);
	        
	        mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Action")
			.setAction("onSuccess video process")
			.build());
	        
	        FlurryAgent.logEvent("onSuccess video process");
	    }

	    @Override
	    public void onProgress(String s) {
	        Log.i(TAG, "Processing: "+s);
	        String timeStamp = "";
	        int progress = 0;
	        try {
	        	if (s.contains("time=") && s.contains("bitrate=")) {
	        		// Takes ffmpeg's "time=... bitrate=" field as a clock value. For example,
	        		// "time=00:01:05.00 bitrate" gives 65000 ms. Lines without both markers, or
	        		// that fail to parse, still broadcast progress 0. ffmpeg prints hundredths, so a
	        		// trailing 0 makes them milliseconds.
	        		timeStamp = s.substring(s.indexOf("time=") + 5, s.indexOf(" bitrate"));
	        		timeStamp = "1970-01-01 " + timeStamp + "0";
	        		Date date = simpleDateFormat.parse(timeStamp);   
	        		progress = (int) date.getTime();
	        	}
	        } catch (Exception e) {
	        	Log.e(TAG, "Error calculate progress", e);
	        }
	        
	        Intent intent = new Intent();
	        intent.setAction(ACTION_PROGRESS);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra("PROGRESS", progress);
	        // MAX is the estimate from setOutputDuration, so the receiver can compare it with
	        // PROGRESS in the same units.
	        intent.putExtra("MAX", outputDuration);
	        sendBroadcast(intent);
	    }

	    @Override
	    public void onStart() {
	        Log.i(TAG, "VIDEO PROCESSING START");
	        // Without UTC, parsing would shift each progress value by the local zone offset.
	        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	        // Raises the flag that onFailure, onStop, onSuccess, onFinish and a STOP request clear
	        // again.
	        commonApp.setProcessing(true);
	        
	        mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Action")
			.setAction("onStart video process")
			.build());
	        
	        FlurryAgent.logEvent("onStart video process");
	    }

	    @Override
	    public void onFinish() {
	        commonApp.setProcessing(false);
	        Tools.deleteTempFiles();
	        // send result to BroadcastReceiver
	        Intent intent = new Intent();
	        intent.setAction(ACTION_FINISH);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        sendBroadcast(intent);
	        
	        // notify about the result if the editor is not visible
	        if (!commonApp.isEditorVisible()) {
	        
		        Intent notificationIntent = new Intent(ProcessService.this, ResultActivity.class);
		        notificationIntent.putExtra("file", currentVideoFile);
	        	// Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of an existing
	        	// matching pending intent, so the notification opens the latest file;
	        	// FLAG_ONE_SHOT lets it fire once.
	        	PendingIntent contentIntent = PendingIntent.getActivity(ProcessService.this, 0,
		                notificationIntent,
		                PendingIntent.FLAG_ONE_SHOT |
		                        PendingIntent.FLAG_UPDATE_CURRENT);	
	        	Tools.showNotify(ProcessService.this, contentIntent, R.string.processing_done);
	        }
	        
	        mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Action")
			.setAction("onFinish video process")
			.build());
	        
	        FlurryAgent.logEvent("onFinish video process");
	    }
	};
	
	/**
	 * Replaces the slow segment's length with its length divided by speed. For example, length
	 * 10000, minpos 1, maxpos 9900 and speed "0.5" give a segment of 9899 that becomes 19798, so
	 * 10000 - 9899 + 19798 = 19899.
	 */
	private void setOutputDuration(int length, int minpos, int maxpos, String audioSpeed) {
		int slowSegmentLength = maxpos - minpos;
		double speed = Double.parseDouble(audioSpeed);
		int newSlowSegmentLength = Double.valueOf(slowSegmentLength * (1 / speed)).intValue();
		outputDuration = length - slowSegmentLength + newSlowSegmentLength;
	}
	
	
}
