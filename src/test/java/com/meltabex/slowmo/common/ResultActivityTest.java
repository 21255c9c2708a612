/*
 * Opens ResultActivity on a real 3-second video in the output dir, with its VideoView prepared by
 * hand. It then checks the playback controls and both ways out: leaving asks about saving, and
 * Save copies the file into Movies, while export shares the file once the media scan is done. The
 * dialog helper checks the latest AlertDialog's message before either test presses a button.
 */
package com.meltabex.slowmo.common;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File video;
    private ResultActivity activity;
    private VideoView videoView;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The temp_ name lets the save test check that the copy only swaps that prefix for speed_.
        video = Device.video(new File(Tools.getOutputDir(), "temp_1700000000000_0001.mp4"), 3);
        activity = Robolectric.buildActivity(ResultActivity.class,
                new Intent(app, ResultActivity.class).putExtra("file", video.getAbsolutePath())).setup().get();
        videoView = activity.findViewById(R.id.videoView);
        // Robolectric's VideoView plays no media; the 3000 ms duration and the prepared callback
        // let the activity set up its seek bar and start playing.
        shadowOf(videoView).setDuration(3000);
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
    }

    // Plays, pauses and seeks; leaving unsaved asks save / no / publish, Save copies into Movies as speed_
    @Test
    public void playSeekAndSaveOnLeaving() throws Exception {
        assertTrue(videoView.isPlaying());
        // The same button toggles playback off and on.
        activity.findViewById(R.id.playStopButton).performClick();
        assertFalse(videoView.isPlaying());
        activity.findViewById(R.id.playStopButton).performClick();
        assertTrue(videoView.isPlaying());
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(3000, seekBar.getMax());
        // fromUser is true, as a drag would report, and the video is expected to seek to 1500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals(1500, videoView.getCurrentPosition());
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Movies must exist before saving, since the copy is written there.
        movies.mkdirs();
        activity.onBackPressed();
        AlertDialog dialog = dialog(R.string.publish_dialog_message);
        // The neutral button reads "No", and the negative one is the Save pressed next.
        assertEquals("No", dialog.getButton(BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        // The copy finishes off the main thread. Up to 600 rounds of 50 ms (30 s) idle the looper
        // until the saved toast appears.
        for (int i = 0; i < 600 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(app.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(video.length(), new File(movies, "speed_1700000000000_0001.mp4").length());
        // Once the file is saved, back finishes without asking again.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Export asks with export_dialog_message; Share opens the chooser once the media scan is done
    @Test
    @Config(shadows = Device.MediaScanner.class)
    public void exportShares() {
        activity.findViewById(R.id.exportButton).performClick();
        // Positive means Share. The idle lets the scan's result start the chooser.
        dialog(R.string.export_dialog_message).getButton(BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream must be the URI the shadow scanner gives for the file.
        assertEquals(Device.MediaScanner.uri(video.getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private AlertDialog dialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is compared as a String because the TextView returns a CharSequence.
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }
}
