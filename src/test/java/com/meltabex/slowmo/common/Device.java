/*
 * Shared test fixture that stands in for a phone. setUp clears the app's static singletons,
 * registers a back and a front camera with flash modes, and gives both a high-quality camcorder
 * profile. launch then starts MainActivity through the launcher intent and answers its permission
 * request. The other helpers build what a single test needs: real short MP4s made by running
 * ffmpeg, a hook on every MediaPlayer, a fake media-store provider, a media scanner shadow, and
 * waitFor, which drives the main looper while background work completes.
 */
package com.meltabex.slowmo.common;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.meltabex.slowmo.common.metadata.VideoLab;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device under Robolectric: a back and a front camera with flash, a camcorder profile, the
 * launcher start with its permission prompt, and short videos made with Debian's ffmpeg.
 */
class Device {
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    static void setUp() {
        // The app's singletons outlive a test in Robolectric's sandbox: each test starts without
        // them, as a new process would.
        ReflectionHelpers.setStaticField(VideoLab.class, "videoLab", null);
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // The back sensor is mounted at 90 degrees and the front at 270. Ids come from Constants,
        // so they match the ids the app opens.
        addCamera(Constants.CAMERA_BACK_ID, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Constants.CAMERA_FRONT_ID, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        // A 640 by 480 H.264 MP4 profile at 30 fps with AAC audio, built with
        // ShadowCamcorderProfile's parameter order.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(10, 30, MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.VideoEncoder.H264, 4000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1);
        // Both cameras report this same profile for QUALITY_HIGH.
        ShadowCamcorderProfile.addProfile(Constants.CAMERA_BACK_ID, CamcorderProfile.QUALITY_HIGH, profile);
        ShadowCamcorderProfile.addProfile(Constants.CAMERA_FRONT_ID, CamcorderProfile.QUALITY_HIGH, profile);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to set the flash modes its parameters report as supported,
        // then released again.
        Camera camera = Camera.open(id);
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();
    }

    /**
     * Starts the launcher activity as Android does and answers its permission prompt.
     */
    static ActivityController<MainActivity> launch(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the permission request
        // has already been made when it returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Every permission in the last request gets the same answer, GRANTED or DENIED, chosen by
        // grant.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        for (int i = 0; i < asked.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // Also granting in the shadow application keeps later permission checks in line with
            // the results passed in below.
            shadowOf(app).grantPermissions(asked);
        }
        // The results are fed back directly, using the request code of that same last request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
        return controller;
    }

    /**
     * Makes a video of test pattern with a tone, of the given length in seconds.
     */
    static File video(File file, int seconds) throws Exception {
        // mkdirs lets a test name a file in a folder that does not exist yet.
        file.getParentFile().mkdirs();
        // Both inputs come from ffmpeg's lavfi generators: a 320x240, 25 fps test pattern and a
        // 440 Hz sine. -t cuts the output to the given number of seconds.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=frequency=440",
                "-t", "" + seconds, "-pix_fmt", "yuv420p", "-f", "mp4", file.getAbsolutePath());
        return file;
    }

    /**
     * Runs Debian's ffmpeg with these arguments, overwriting its output.
     */
    static void ffmpeg(String... args) throws Exception {
        // -y lets ffmpeg overwrite an existing output instead of stopping to ask.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        command.addAll(Arrays.asList(args));
        // Merged output is thrown away in /dev/null, so the process never blocks on a full pipe.
        // This path needs a Unix-like system.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("/dev/null")).start();
        // waitFor blocks until ffmpeg exits. Any nonzero exit fails the calling test, with the
        // full command line in the message.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed: " + command);
        }
    }

    /**
     * Gives every new MediaPlayer an empty media info, so that one without a source (the editor's
     * song player) reports duration 0 as Android's does, where Robolectric's throws. Returns the
     * players as they are made.
     */
    static List<MediaPlayer> players() {
        final List<MediaPlayer> players = new ArrayList<>();
        // The listener replaces any earlier one and stays set for every player made later in the
        // test. The returned list fills as players are created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Writes the shadow's private mediaInfo field by reflection. Its length of 0 is what
            // getDuration then reports.
            ReflectionHelpers.setField(shadow, "mediaInfo", new ShadowMediaPlayer.MediaInfo(0, 0));
            players.add(player);
        });
        return players;
    }

    /**
     * Runs the main looper until the condition holds, for a minute at most, while work of other
     * threads (ffmpeg, copies) posts to it; returns the condition.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass runs what is queued on the main looper, then sleeps 50 ms so other threads can
        // post more. The loop stops once the condition holds or after 60,000 ms.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the loop runs anything posted during the last sleep, before the
        // final check.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * The device's media store: every query gives these file paths in its DATA column.
     */
    static void mediaStore(final String... paths) {
        // Registered under the media authority, so every media content URI in the test, video or
        // audio, reaches this provider.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            // Ignores the URI, columns, filter and order. Every query gets all the paths, one row
            // each, in the order they were given.
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
                for (String path : paths) {
                    cursor.addRow(new Object[]{path});
                }
                return cursor;
            }
            // The remaining methods are required by ContentProvider and do nothing.
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
    }

    /** The device's media scanner: answers each scanned file with its content URI. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, uri(path));
            }
        }

        /**
         * The videos content URI with the file name appended, so a path ending in speed_0001.mp4
         * gives that URI followed by speed_0001.mp4.
         */
        static Uri uri(String path) {
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File(path).getName());
        }
    }
}
