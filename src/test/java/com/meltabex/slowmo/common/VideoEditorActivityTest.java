/*
 * Drives VideoEditorActivity under Robolectric through its range bar, playback and effect buttons,
 * song chooser and export button, and checks the intent it starts for ProcessService. setUp resets
 * Device and creates the recording that open() then hands to a new editor. open() must run before
 * any helper that uses editor, videoView or bar. export reads back the next started service, and
 * dialogMessage reads the latest dialog. Two tests clear VideoLab's static videoLab field so that
 * the next VideoLab.get loads again from storage, as it would after a restart.
 */
package com.meltabex.slowmo.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.meltabex.slowmo.common.metadata.Video;
import com.meltabex.slowmo.common.metadata.VideoLab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoEditorActivityTest {
    /**
     * Video duration in ms given to the shadow VideoView; x() and range() scale against it.
     */
    private static final int LENGTH = 3000;
    private final Application app = RuntimeEnvironment.getApplication();
    private File file;
    private VideoEditorActivity editor;
    private VideoView videoView;
    private RangeSeekBar<Integer> bar;
    /**
     * The test takes the last entry as the player that the chooser's play button just created.
     */
    private List<MediaPlayer> players;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        players = Device.players();
        file = Device.video(new File(Tools.getOutputDir(), "slowmotion_1.slo"), 3);
    }

    // Opens the editor as the gallery does and prepares its video as Android would.
    private ActivityController<VideoEditorActivity> open() {
        Intent intent = new Intent(app, VideoEditorActivity.class).putExtra("file", file.getPath());
        ActivityController<VideoEditorActivity> controller =
                Robolectric.buildActivity(VideoEditorActivity.class, intent).setup();
        editor = controller.get();
        videoView = editor.findViewById(R.id.videoView);
        bar = editor.findViewById(R.id.rangeSeekBar);
        // The duration is set before onPrepared is called, so the editor sees 3000 ms when it
        // handles preparation.
        shadowOf(videoView).setDuration(LENGTH);
        // The shadow only keeps the listener, so the test fires it by hand with a bare
        // MediaPlayer.
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        return controller;
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
    }

    private void playTo(int ms) {
        videoView.seekTo(ms);
        // Running the main looper for 100 ms lets posted work run, such as the update that moves
        // the bar's position value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void touch(int action, float x) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and y is mid-height, so the touch lands on the
        // thumb row.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
    }

    private float x(int ms) {
        float r = 10 * app.getResources().getDisplayMetrics().density;
        // Maps a time to a pixel, leaving 10 dp at each end: at density 1 and width 620, x(1000) =
        // 10 + 1000·600/3000 = 210.
        return r + ms * (bar.getWidth() - 2 * r) / LENGTH;
    }

    private String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dismissing it makes a later call fail at isShowing when no new dialog appeared, since
        // getLatestDialog would return this same one.
        dialog.dismiss();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Clicks exportButton; returns the ProcessService intent, or null when none was started.
    private Intent export() {
        click(R.id.exportButton);
        // getNextStartedService takes the intent off Robolectric's list, so each call sees only
        // the service started by its own click.
        return shadowOf(editor).getNextStartedService();
    }

    private void range(int min, int max) {
        // Max goes to LENGTH first so the new min is never above the max at the moment it is set,
        // whatever range came before.
        bar.setSelectedMaxValue(LENGTH);
        bar.setSelectedMinValue(min);
        bar.setSelectedMaxValue(max);
    }

    // Play/pause, drag the min thumb, start/stop buttons, too short a stretch.
    @Test
    public void editRange() {
        open();
        // The editor opens on the middle third of the 3000 ms video.
        assertEquals(1000, (int) bar.getSelectedMinValue());
        assertEquals(2000, (int) bar.getSelectedMaxValue());
        int exactly = View.MeasureSpec.EXACTLY;
        // Fixes the bar at 620 by 40 px so that x() gives known pixels for the drag below.
        bar.measure(View.MeasureSpec.makeMeasureSpec(620, exactly), View.MeasureSpec.makeMeasureSpec(40, exactly));
        bar.layout(0, 0, 620, 40);
        touch(MotionEvent.ACTION_DOWN, x(1000));
        touch(MotionEvent.ACTION_MOVE, x(500));
        // Dragging the min thumb from 1000 to 500 ms also seeks the video there.
        touch(MotionEvent.ACTION_UP, x(500));
        assertEquals(500, (int) bar.getSelectedMinValue());
        assertEquals(500, videoView.getCurrentPosition());
        click(R.id.playStopButton);
        assertTrue(videoView.isPlaying());
        playTo(1200);
        assertEquals(1200, (int) bar.getSelectedPosValue());
        // Start and stop capture the play positions 1200 and 1250 as the new min and max.
        click(R.id.speedStartButton);
        playTo(1250);
        click(R.id.speedStopButton);
        click(R.id.playStopButton);
        assertFalse(videoView.isPlaying());
        assertEquals(1200, (int) bar.getSelectedMinValue());
        assertEquals(1250, (int) bar.getSelectedMaxValue());
        // A 50 ms stretch is refused: no service starts and wrong_range is shown.
        assertNull(export());
        assertEquals(app.getString(R.string.wrong_range), dialogMessage());
    }

    // Rule: validRange's boundaries as the exportButton sees them.
    @Test
    public void validRangeBoundaries() {
        open();
        // An empty range at the very end, and a 199 ms stretch, one short of the 200 ms accepted
        // below.
        int[][] wrong = {{LENGTH, LENGTH}, {1000, 1199}};
        for (int[] r : wrong) {
            range(r[0], r[1]);
            assertNull(r[0] + "-" + r[1], export());
            assertEquals(app.getString(R.string.wrong_range), dialogMessage());
        }
        range(1000, 1200);
        // 1000 to 1200 passes, and the max goes out in ms; the default 0 would fail the check.
        assertEquals(1200, export().getIntExtra(ProcessService.EXTRA_PARAM_MAXPOS, 0));
    }

    // Slow effect, fast effect locked in free and set in paid, watermark buy dialog.
    @Test
    public void chooseEffect() {
        open();
        TextView label = editor.findViewById(R.id.speedLabel);
        // 75% is the effect an unedited recording starts with.
        assertEquals("75%", label.getText().toString());
        click(R.id.selectSpeedButton);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.buttonsLayout).getVisibility());
        click(R.id.slow20button);
        assertEquals("20%", label.getText().toString());
        // Both checked values fit speed = 1 − label/100: 20% gives 0.8 here, and 50% gives 0.5 in
        // rememberedSettings.
        assertEquals("0.8", export().getStringExtra(ProcessService.EXTRA_PARAM_AUDIO_SPEED));
        click(R.id.fast1_5button);
        // In the free edition a fast effect only opens the buy dialog, and the chosen effect stays
        // at 20%.
        assertEquals(app.getString(R.string.buy_dialog_message_effect), dialogMessage());
        assertEquals("20%", label.getText().toString());
        click(R.id.removeWatermarkButton);
        assertEquals(app.getString(R.string.buy_dialog_message_rem_watermark), dialogMessage());
        ((CommonApp) app).setFreeVersion(false);
        // After the switch to paid, the same editor takes a fast effect without reopening.
        click(R.id.fast2_0button);
        assertEquals("x2.0", label.getText().toString());
        assertEquals("2.0", export().getStringExtra(ProcessService.EXTRA_PARAM_AUDIO_SPEED));
    }

    // Choose a song in AudioChooserActivity, preview it, set volume, use and remove it.
    @Test
    public void backgroundSong() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        String[] songs = {song(new File(music, "one.mp3")), song(new File(music, "two.mp3"))};
        // Device lists the two files as songs; song() has already given each a 3000 ms duration
        // for ShadowMediaPlayer.
        Device.mediaStore(songs);
        ActivityController<VideoEditorActivity> controller = open();
        click(R.id.songSelect);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(AudioChooserActivity.class.getName(), request.intent.getComponent().getClassName());
        // Robolectric does not launch the requested activity, so the test builds the chooser from
        // the same intent.
        Activity chooser = Robolectric.buildActivity(AudioChooserActivity.class, request.intent).setup().get();
        // Idling lets the chooser's posted work fill the song list.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chooser.findViewById(R.id.songList);
        assertEquals(2, list.getChildCount());
        // Rows follow the order the songs were listed in: one.mp3, then two.mp3.
        assertEquals("two.mp3", ((TextView) list.getChildAt(1).findViewById(R.id.fileName)).getText().toString());
        View play = list.getChildAt(0).findViewById(R.id.playStopButton);
        play.performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(songs[0]), shadowOf(player).getDataSource());
        assertEquals(R.drawable.button_pause, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertFalse(player.isPlaying());
        // A song played to its end shows play again.
        play.performClick();
        // Four seconds is past the 3000 ms duration, so the shadow player completes the song.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        play = list.getChildAt(0).findViewById(R.id.playStopButton);
        assertEquals(R.drawable.button_play, shadowOf(play.getBackground()).getCreatedFromResId());
        shadowOf(list).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The chooser's result is handed to the editor by hand, because the two activities are not
        // linked here.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // The song's seek bar and remove button show only once a song is set.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.songSeekBar).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.removeAudio).getVisibility());
        ((SeekBar) editor.findViewById(R.id.volumeLevel)).setProgress(3);
        // Progress 3 on volumeLevel sets the music stream volume to 3.
        assertEquals(3, ((AudioManager) app.getSystemService(AudioManager.class)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(songs[1], export().getStringExtra(ProcessService.EXTRA_PARAM_SONG_PATH));
        click(R.id.removeAudio);
        assertNull(export().getStringExtra(ProcessService.EXTRA_PARAM_SONG_PATH));
        // songPlayer is read by reflection so the test can check that destroying the editor
        // releases it.
        MediaPlayer songPlayer = ReflectionHelpers.getField(editor, "songPlayer");
        controller.pause().stop().destroy();
        // ShadowMediaPlayer moves to END when release is called.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(songPlayer).getState());
    }

    private static String song(File file) throws Exception {
        // Writes a 3-second 440 Hz sine tone with lavfi to the given path.
        Device.ffmpeg("-f", "lavfi", "-i", "sine=frequency=440", "-t", "3", file.getPath());
        // The shadow player cannot read real files, so the 3000 ms duration is registered here,
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return file.getPath();
    }

    // Effect, range, no song and the face-vertical flag come back after a restart.
    @Test
    public void rememberedSettings() throws Exception {
        File front = Device.video(new File(Tools.getOutputDir(), "slowmotion_2.slo"), 1);
        Video frontVideo = new Video();
        frontVideo.setFileName(front.getPath());
        frontVideo.setFaceVertical(true);
        // A second, face-vertical video; its flag must still be set after VideoLab reloads.
        VideoLab.get(app).addVideo(frontVideo);
        ActivityController<VideoEditorActivity> controller = open();
        click(R.id.selectSpeedButton);
        click(R.id.slow50button);
        range(500, 2500);
        // The editor goes all the way through destroy before VideoLab is reset.
        controller.pause().stop().destroy();
        // Clearing the singleton makes VideoLab.get build a new one from storage, as a new process
        // would.
        ReflectionHelpers.setStaticField(VideoLab.class, "videoLab", null);
        open();
        assertEquals("50%", ((TextView) editor.findViewById(R.id.speedLabel)).getText().toString());
        assertEquals(500, (int) bar.getSelectedMinValue());
        assertEquals(2500, (int) bar.getSelectedMaxValue());
        Intent processing = export();
        assertEquals("0.5", processing.getStringExtra(ProcessService.EXTRA_PARAM_AUDIO_SPEED));
        // No song was chosen before the restart, so none comes back.
        assertNull(processing.getStringExtra(ProcessService.EXTRA_PARAM_SONG_PATH));
        assertTrue(VideoLab.get(app).getVideoByFileName(front.getPath()).isFaceVertical());
    }

    // Rule: loading videos.json skips entries whose file no longer exists.
    @Test
    public void loadSkipsMissingFiles() throws Exception {
        File gone = Device.video(new File(Tools.getOutputDir(), "slowmotion_2.slo"), 1);
        for (File f : new File[]{file, gone}) {
            Video v = new Video();
            v.setFileName(f.getPath());
            VideoLab.get(app).addVideo(v);
        }
        // The file is deleted after its entry was saved, so the reload meets a stale entry.
        assertTrue(gone.delete());
        ReflectionHelpers.setStaticField(VideoLab.class, "videoLab", null);
        assertNotNull(VideoLab.get(app).getVideoByFileName(file.getPath()));
        assertNull(VideoLab.get(app).getVideoByFileName(gone.getPath()));
    }
}
