/*
 * Runs ProcessService end to end with the host's ffmpeg and ffprobe. Each test either clicks
 * export in an editor built by openEditor or builds the service intent by hand, and then hands the
 * intent to onHandleIntent through handle. Completion is awaited with Device.waitFor. Results are
 * read from the broadcasts the app recorded (START, PROGRESS, FINISH, FAIL), from dialogs, toasts
 * and notifications, and by probing the output. Named pipes made with mkfifo and filled by feed
 * hold ffmpeg at its input, so the cancel and background cases can act while it runs. tearDown
 * kills any ffmpeg left over and waits until the app no longer reports processing.
 */
package com.meltabex.slowmo.common;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;

import static com.meltabex.slowmo.common.ProcessService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProcessServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The input path every test uses, created in the output dir by Device.video, mkfifo or
     * Files.writeString.
     */
    private final String video = Tools.getOutputDir() + "slowmotion_0001.mp4";
    /**
     * The default zone is saved at construction so tearDown can restore it after setUp changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Kept so a test can drive the editor's lifecycle after openEditor returns.
     */
    private ActivityController<VideoEditorActivity> editor;
    /**
     * Holds the instance from the latest handle call, so a STOP intent reaches the same service
     * that is processing.
     */
    private ProcessService service;

    @Before
    public void setUp() {
        Device.setUp();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00")); // a device clock not on UTC
        Device.players();
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        // No ffmpeg of a failed test may outlive it (e.g. one still waiting at the named pipe).
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
        // Waiting for the app's flag keeps the next test from starting while this one's processing
        // is still winding down.
        Device.waitFor(() -> !((CommonApp) app).isProcessing());
    }

    // Export in the editor runs ProcessService: broadcasts, progress dialog, slowed file, ResultActivity
    @Test
    public void exportSlowsVideoAndShowsResult() throws Exception {
        // A 3-second video opened in the editor. The 3 s idle lets the popup's delay pass before
        // it is checked.
        VideoEditorActivity activity = openEditor(Device.video(new File(video), 3).getAbsolutePath());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        activity.findViewById(R.id.slow50button).performClick();
        String output = export(activity);
        Device.waitFor(() -> broadcast(ACTION_FINISH) != null);
        assertNotNull(broadcast(ACTION_PROGRESS));
        // The container duration must lie within 0.3 s of 4.0, longer than the 3 s input because
        // part of it is slowed.
        assertEquals(4.0, Double.parseDouble(probe("format=duration", output)), 0.3);
        // The logged ffmpeg output must show a second input that is watermark.png.
        assertTrue(ShadowLog.getLogsForTag(ProcessService.class.getName()).stream()
                .anyMatch(l -> l.msg.contains("Input #1") && l.msg.contains("watermark.png")));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(output, result.getStringExtra("file"));
    }

    // Song replaces the audio; stretch clamped to 1..length-100; MAX estimate; PROGRESS in ms
    @Test
    public void songClampingAndProgress() throws Exception {
        // A 3-second input and a 10-second 1000 Hz sine song at 22050 Hz, the sample rate the
        // output is checked for below.
        Device.video(new File(video), 3);
        String song = Tools.getOutputDir() + "song.mp3";
        Device.ffmpeg("-f", "lavfi", "-i", "sine=frequency=1000:sample_rate=22050", "-t", "10", song);
        // MINPOS 0 and MAXPOS 2950 fall outside 1..2900 (length 3000 minus 100), so they are
        // expected to be clamped to 1 and 2900.
        Intent intent = new Intent(app, ProcessService.class)
                .putExtra(EXTRA_PARAM_CURRENT_VIDEO_FILE, video)
                .putExtra(EXTRA_PARAM_MINPOS, 0).putExtra(EXTRA_PARAM_MAXPOS, 2950)
                .putExtra(EXTRA_PARAM_VIDEO_LENGTH, 3000).putExtra(EXTRA_PARAM_AUDIO_SPEED, "0.5")
                .putExtra(EXTRA_PARAM_SONG_PATH, song);
        handle(intent);
        Device.waitFor(() -> broadcast(ACTION_FINISH) != null);
        String output = broadcast(ACTION_START).getStringExtra("outputVideoFile");
        // Only audio streams are probed, so a rate of 22050 shows the song's audio is in the
        // output.
        assertEquals("22050", probe("stream=sample_rate", output));
        int max = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (ACTION_PROGRESS.equals(i.getAction())) {
                // Every PROGRESS carries the same MAX. The stretch of 2900 - 1 = 2899 ms doubles
                // at speed 0.5 to 5798, so the estimate is 3000 - 2899 + 5798 = 5899.
                assertEquals(3000 - 2899 + 5798, i.getIntExtra("MAX", 0));
                max = Math.max(max, i.getIntExtra("PROGRESS", 0));
            }
        }
        // PROGRESS is in milliseconds of output, and the highest value must come within 100 of
        // 5890.
        assertEquals(5890, max, 100);
    }

    // The progress dialog's Cancel stops ffmpeg and removes the partial output
    @Test
    public void cancelRemovesPartialOutput() throws Exception {
        // The input becomes a named pipe, and ffmpeg blocks when it opens it until feed writes.
        run("mkfifo", video);
        // A 600 s stream keeps ffmpeg busy long past the cancel below.
        feed(600);
        VideoEditorActivity activity = openEditor(video);
        File output = new File(export(activity));
        // The output file appears once ffmpeg starts writing, so ffmpeg is mid-run when cancel is
        // pressed.
        Device.waitFor(output::exists);
        assertTrue(output.exists());
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the cancel handler, which starts the service again with STOP set to true.
        idle();
        Intent stop = shadowOf(activity).getNextStartedService();
        assertTrue(stop.getBooleanExtra("STOP", false));
        // Robolectric does not run started services, so the STOP intent is handed by hand to the
        // instance that is processing.
        service.onHandleIntent(stop);
        Device.waitFor(() -> !output.exists());
        assertFalse(output.exists());
        // A cancelled run must not broadcast FINISH.
        assertNull(broadcast(ACTION_FINISH));
    }

    // A file that is not a video gives ACTION_FAIL and the processing_filed toast; no tooltip after 3 uses
    @Test
    public void failureShowsToast() throws Exception {
        // Text written under the .mp4 name gives ffmpeg an input it cannot read.
        Files.writeString(new File(video).toPath(), "not a video");
        // An apply counter of 4 is past three uses, so no popup exists even after the 3 s idle.
        new Settings(app).setApplyCounter(4);
        VideoEditorActivity activity = openEditor(video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getLatestPopupWindow());
        export(activity);
        Device.waitFor(() -> broadcast(ACTION_FAIL) != null);
        assertEquals(app.getString(R.string.processing_filed), ShadowToast.getTextOfLatestToast());
    }

    // Hiding the progress dialog goes on in the background with notifications, "done" when hidden
    @Test
    public void hiddenEditorGetsNotifications() throws Exception {
        // The pipe has no writer yet, so ffmpeg waits and processing is still running when the
        // dialog is cancelled and the editor destroyed.
        run("mkfifo", video);
        VideoEditorActivity activity = openEditor(video);
        String output = export(activity);
        // Cancelling the dialog hides it rather than stopping ffmpeg: a processing toast and a
        // progress notification follow, and the editor finishes.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(app.getString(R.string.processing), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.processing_progress), text(notification()));
        assertTrue(activity.isFinishing());
        editor.pause().stop().destroy();
        // Only now is a 3-second stream written, letting ffmpeg finish with no editor alive.
        feed(3);
        Device.waitFor(() -> broadcast(ACTION_FINISH) != null);
        Notification done = notification();
        assertEquals(app.getString(R.string.processing_done), text(done));
        // The done notification's content intent carries the output path as "file", the same extra
        // ResultActivity is started with.
        assertEquals(output, shadowOf(done.contentIntent).getSavedIntent().getStringExtra("file"));
    }

    // The gallery's start of the editor, with the VideoView prepared as Android would.
    private VideoEditorActivity openEditor(String file) {
        editor = Robolectric.buildActivity(VideoEditorActivity.class, new Intent(app, VideoEditorActivity.class).putExtra("file", file)).setup();
        VideoView videoView = editor.get().findViewById(R.id.videoView);
        // Robolectric's VideoView plays no media, so the test sets a 3000 ms duration and calls
        // the prepared listener itself.
        shadowOf(videoView).setDuration(3000);
        shadowOf(videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
        return editor.get();
    }

    // Clicks export, runs the service it starts and returns the output file once the editor has it.
    private String export(VideoEditorActivity activity) {
        activity.findViewById(R.id.exportButton).performClick();
        // The export click only queues the service intent; handle is what runs it.
        handle(shadowOf(activity).getNextStartedService());
        idle();
        // START carries the output path under "outputVideoFile".
        return broadcast(ACTION_START).getStringExtra("outputVideoFile");
    }

    private void handle(Intent intent) {
        // Building through Robolectric runs onCreate, and onHandleIntent is then called on the
        // test thread.
        service = Robolectric.buildIntentService(ProcessService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with the action, or null. Broadcasts pile up for the whole
        // test, so repeats are not seen.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    private Notification notification() {
        // Both the progress and the done notification are read from id 0, so the done one replaces
        // the progress one.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    // Writes a stream of the given length into the video made a named pipe; ffmpeg waits for it there.
    private void feed(int seconds) throws Exception {
        // Writes MPEG-TS with test-pattern video and sine audio for the given number of seconds.
        // The output is discarded and the process is not awaited, so it runs alongside the test.
        new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi",
                "-i", "sine", "-t", "" + seconds, "-f", "mpegts", video).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String probe(String entry, String file) throws Exception {
        return run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", entry, "-of", "csv=p=0", file);
    }

    private static String run(String... command) throws Exception {
        // Runs a host command with empty stdin and returns its trimmed combined output. A nonzero
        // exit fails the test, with that output as the message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
