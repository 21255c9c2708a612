/*
 * Robolectric tests of the gallery screen, working on real files in Tools.getOutputDir(). The file
 * helper makes each one with its own name as content and a chosen age. open idles the main looper
 * so posted loading finishes before the grid is read. The tests then act through the screen's
 * buttons and grid taps. Across the tests the import button does three jobs: with nothing selected
 * it starts a pick, with one video selected it shares it, and with several it saves them to
 * Movies.
 */
package com.meltabex.slowmo.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltabex.slowmo.common.metadata.Video;
import com.meltabex.slowmo.common.metadata.VideoLab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    /**
     * One fixed time base for the whole test, so ages given to file are exact offsets and the
     * order they set does not drift.
     */
    private final long now = System.currentTimeMillis();
    private File dir;
    private GalleryActivity activity;
    private GridView grid;

    @Before
    public void setUp() {
        Device.setUp();
        // The app's real output folder. Test files are written into it directly.
        dir = new File(Tools.getOutputDir());
    }

    // Gallery list, newest first with names and thumbnail, temp_ removed, a tap opens the editor
    @Test
    public void listsNewestFirstAndOpensEditor() throws Exception {
        // Ages in seconds set the modification times: newest 10, clip 20, old 30. The expected
        // order is therefore newest, clip, old.
        File old = file("slowmotion_0001.slo", 30);
        // The .png beside old is the thumbnail VideoAdapter loads. It is not listed itself, which
        // the count of 3 confirms.
        file("slowmotion_0001.slo.png", 30);
        File clip = file("clip.mp4", 20);
        File newest = file("slowmotion_0002.slo", 10);
        // A temp_ file is expected to be deleted by the gallery and left out of the grid.
        File temp = file("temp_1_0001.mp4", 0);
        open();
        File[] order = {newest, clip, old};
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(order[i].getPath(), grid.getAdapter().getItem(i));
            assertEquals(order[i].getName(), ((TextView) grid.getChildAt(i).findViewById(R.id.fileName)).getText());
        }
        // Cell 2 is old, whose thumbnail comes from its .png. Only a non-null bitmap is checked.
        ImageView thumbnail = grid.getChildAt(2).findViewById(R.id.thumbnail);
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        assertFalse(temp.exists());
        // Outside selection mode, a tap opens the editor with the tapped path in the file extra.
        tap(1);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(clip.getPath(), editor.getStringExtra("file"));
    }

    // Select and delete, checks counted and kept across a recreation, files and metadata removed
    @Test
    public void selectsAndDeletes() throws Exception {
        File a = file("slowmotion_0001.slo", 30);
        File aPng = file("slowmotion_0001.slo.png", 30);
        File b = file("slowmotion_0002.slo", 20);
        File c = file("slowmotion_0003.slo", 10);
        // Metadata is registered for b only, so deleting it must also remove its VideoLab record.
        Video video = new Video();
        video.setFileName(b.getPath());
        VideoLab.get(RuntimeEnvironment.getApplication()).addVideo(video);
        ActivityController<GalleryActivity> controller = open();
        // Enters selection mode and checks position 1. The tap on 2 then adds a second check.
        select(1);
        assertEquals("1 video selected", label());
        tap(2);
        assertEquals("2 videos selected", label());
        // recreate() gives a new activity, and the checks and the label are expected to come back
        // from saved state.
        open(controller.recreate());
        assertTrue(grid.isItemChecked(1) && grid.isItemChecked(2) && !grid.isItemChecked(0));
        assertEquals("2 videos selected", label());
        activity.findViewById(R.id.deleteButton).performClick();
        assertEquals("Delete 2 selected video(s)?", message());
        // Confirming starts the deletion. idle lets posted work finish before the files are
        // checked.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Newest first, the order is c, b, a (ages 10, 20, 30), so positions 1 and 2 are b and a.
        // a's .png goes with it, and c stays.
        assertFalse(a.exists() || aPng.exists() || b.exists());
        assertTrue(c.exists());
        assertNull(VideoLab.get(activity).getVideoByFileName(b.getPath()));
        assertEquals(1, grid.getAdapter().getCount());
        // A pause and resume is expected to clear every check.
        controller.pause().resume();
        assertEquals(0, grid.getCheckedItemCount());
    }

    // Import copies the picked video; an unreadable URI toasts; free with 6 videos: buy dialog
    @Test
    public void importsPickedVideo() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "holiday.mp4");
        // The source sits in the cache folder, and the fake media store returns its path for any
        // query, so content URI 7 resolves to it.
        Files.write(source.toPath(), "holiday".getBytes());
        Device.mediaStore(source.getPath());
        open();
        activity.findViewById(R.id.importButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(VIDEOS, pick.getData());
        // receiveResult delivers the pick's answer as if the picker had returned it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(VIDEOS, "7")));
        // The grid updates only after the copy completes, so waitFor drives the looper until the
        // new item shows.
        assertTrue(Device.waitFor(() -> grid.getAdapter().getCount() == 1));
        assertEquals("holiday", read(new File(dir, "holiday.mp4")));
        // An http URI is outside the media store and is expected to produce the cannot_import
        // toast.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://x/y.mp4")));
        assertEquals(activity.getString(R.string.cannot_import), ShadowToast.getTextOfLatestToast());
        // Five more files bring the total to six videos. Import then shows the buy dialog and
        // starts no pick intent.
        for (int i = 1; i <= 5; i++) {
            file("slowmotion_000" + i + ".slo", i);
        }
        activity.findViewById(R.id.importButton).performClick();
        assertEquals(activity.getString(R.string.buy_dialog_message_6_vid), message());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // Share one, the checked video is copied to speed_N.mp4 and offered through the chooser
    @Test
    @Config(shadows = Device.MediaScanner.class)
    public void sharesOneChecked() throws Exception {
        // Ages 10 and 0 put slowmotion_0002 at position 0 and slowmotion_0001 at position 1, which
        // is the one selected.
        file("slowmotion_0001.slo", 10);
        file("slowmotion_0002.slo", 0);
        open();
        select(1);
        activity.findViewById(R.id.importButton).performClick();
        // The copy keeps the bytes, with slowmotion replaced by speed and .slo by .mp4.
        assertEquals("slowmotion_0001.slo", read(new File(dir, "speed_0001.mp4")));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream URI is the one that Device.MediaScanner gave back for the copy.
        assertEquals(Uri.withAppendedPath(VIDEOS, "speed_0001.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // An imported mp4 keeps its name: it is shared as it is.
        file("clip.mp4", 30);
        // The earlier copy, speed_0001.mp4, is now listed too, so clip, the oldest of four files,
        // sits at position 3.
        open();
        select(3);
        activity.findViewById(R.id.importButton).performClick();
        assertEquals("clip.mp4", read(new File(dir, "clip.mp4")));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.withAppendedPath(VIDEOS, "clip.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Save several, copied into Movies as .mp4, handed to the media scanner, saved toast
    @Test
    public void savesSeveralToMovies() throws Exception {
        file("slowmotion_0001.slo", 10);
        file("clip.mp4", 0);
        // temp1.slo is expected to be saved as speed1.mp4, renamed like a slowmotion file.
        file("temp1.slo", 20);
        open();
        // All three positions are selected. With more than one checked, the button saves instead
        // of sharing.
        select(0, 1, 2);
        activity.findViewById(R.id.importButton).performClick();
        String saved = activity.getString(R.string.file_saved);
        assertTrue(Device.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast())));
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        File mp4 = new File(movies, "clip.mp4");
        File slo = new File(movies, "slowmotion_0001.mp4");
        File temp = new File(movies, "speed1.mp4");
        assertEquals("clip.mp4", read(mp4));
        assertEquals("slowmotion_0001.slo", read(slo));
        assertEquals("temp1.slo", read(temp));
        // Scan requests are read back from the broadcast intents and must follow grid order: clip
        // (age 0), slowmotion_0001 (10), temp1 (20).
        List<Uri> scanned = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
                .map(Intent::getData).collect(Collectors.toList());
        assertEquals(Arrays.asList(Uri.fromFile(mp4), Uri.fromFile(slo), Uri.fromFile(temp)), scanned);
    }

    /**
     * The content is the file's own name, so a copy can be traced to its source by reading it.
     * secondsAgo * 1000L is computed in long arithmetic.
     */
    private File file(String name, int secondsAgo) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(now - secondsAgo * 1000L);
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private ActivityController<GalleryActivity> open() {
        return open(Robolectric.buildActivity(GalleryActivity.class).setup());
    }

    /**
     * Idles first, so work the activity posted during start or recreation has run before the grid
     * is looked up.
     */
    private ActivityController<GalleryActivity> open(ActivityController<GalleryActivity> controller) {
        idle();
        activity = controller.get();
        grid = activity.findViewById(R.id.videoList);
        return controller;
    }

    /**
     * Clicks select once to enter selection mode, then taps each position.
     */
    private void select(int... positions) {
        activity.findViewById(R.id.selectButton).performClick();
        for (int position : positions) {
            tap(position);
        }
    }

    /**
     * The item id passed is the position. getChildAt counts visible cells, so positions match only
     * while the whole list is on screen.
     */
    private void tap(int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.selected)).getText().toString();
    }

    /**
     * The latest dialog Robolectric recorded, cast to the support AlertDialog that the delete
     * confirmation and buy dialog are read through.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
