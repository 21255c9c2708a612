/*
 * Drives MainActivity through Robolectric. Each test launches it with Device.launch or its own
 * launch controller, taps views, moves the shadow system clock and runs main-looper tasks. It then
 * checks the recorder, camera, dialogs, toasts and started intents. Time-dependent tests must use
 * the tap and run helpers: tap moves the clock one second before clicking, and run moves it and
 * drains only the tasks that have come due. The rating tests launch several times and move the
 * clock by days, so both the launch-count and elapsed-days conditions of the rate prompt are
 * exercised.
 */
package com.meltabex.slowmo.common;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

// AppRater's System.currentTimeMillis follows Robolectric's clock only in an instrumented class.
@Config(instrumentedPackages = "com.meltabex.slowmo.common.AppRater")
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application Robolectric created. The tests cast it to CommonApp and expect a FreeApp, so
     * the test build must use a FreeApp application class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test and ahead of any launch, so whatever Device prepares is in place
        // when MainActivity is created.
        Device.setUp();
    }

    // Launch.
    @Test
    public void launchStartsAnalyticsAndPreview() {
        // Device.launch(true) is the granted path. The checks show that analytics came up during
        // start-up, since a tracker exists and a Flurry event records, and that a camera preview
        // was attached.
        MainActivity activity = Device.launch(true).get();
        assertTrue(app instanceof FreeApp);
        assertNotNull(((CommonApp) app).getDefaultTracker());
        assertEquals(FlurryEventRecordStatus.kFlurryEventRecorded, FlurryAgent.logEvent("test"));
        // The permissions are compared as sets, so their order in the request does not matter, but
        // a missing or extra permission fails.
        assertEquals(new HashSet<>(Arrays.asList(Device.PERMISSIONS)),
                new HashSet<>(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)));
        // The preview must be the first child of camera_view, and the flip test expects it to stay
        // the only one.
        assertTrue(((ViewGroup) activity.findViewById(R.id.camera_view)).getChildAt(0) instanceof CameraView);
    }

    // A denied and an empty permission answer both finish with a toast.
    @Test
    public void deniedOrEmptyPermissionAnswerFinishes() {
        // launch(false) is the denied case: the activity must finish and show the denial toast.
        assertTrue(Device.launch(false).get().isFinishing());
        assertEquals("Permissions denied", ShadowToast.getTextOfLatestToast());
        // The second case is a fresh launch answered with empty arrays, as Android does for an
        // interrupted request. It uses the request code the activity actually sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertTrue(activity.isFinishing());
        // A count of two means the empty answer toasts as well, rather than finishing silently.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Permissions denied", ShadowToast.getTextOfLatestToast());
    }

    // Record, timer, stop, thumbnail on the gallery button.
    @Test
    public void recordsAndShowsThumbnail() throws Exception {
        MainActivity activity = Device.launch(true).get();
        ImageView gallery = activity.findViewById(R.id.galleryButton);
        tap(activity, R.id.recordButton);
        // The live recorder is read by reflection from the CameraView, so the field name here must
        // match CameraView's.
        MediaRecorder recorder = ReflectionHelpers.getField(activity.getCameraView(), "mediaRecorder");
        // With no earlier videos, the first recording is expected as number 0001 with the .slo
        // extension.
        String path = Tools.getOutputDir() + "slowmotion_0001.slo";
        assertEquals(path, shadowOf(recorder).getOutputPath());
        // The gallery button stays disabled for as long as recording runs.
        assertFalse(gallery.isEnabled());
        // After 3000 ms of clock and the timer ticks that came due, the timer text reads 00:00:03.
        run(3000);
        assertEquals("00:00:03", ((TextView) activity.findViewById(R.id.timerTv)).getText().toString());
        // What the recorder would have written, and the frame Robolectric's retriever gives for it.
        Device.video(new File(path), 2);
        addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "320");
        addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "240");
        addMetadata(path, METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1000000 microseconds, half of the 2000 ms duration given
        // above, for the thumbnail step on stop to fetch.
        addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // The second press stops recording. The recorder must be released, the gallery re-enabled
        // with the thumbnail as its drawable, and a PNG written at path + ".png".
        tap(activity, R.id.recordButton);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(gallery.isEnabled());
        assertNotNull(((BitmapDrawable) gallery.getDrawable()).getBitmap());
        assertTrue(new File(path + ".png").length() > 0);
    }

    // Free: stop at 10 s with the buy dialog, gallery usable after; 6 videos: buy dialog instead.
    @Test
    public void freeLimitsTenSecondsAndSixVideos() throws Exception {
        MainActivity activity = Device.launch(true).get();
        // Recording starts after tap's one-second advance, so the 10 s limit is counted from this
        // click.
        tap(activity, R.id.recordButton);
        MediaRecorder recorder = ReflectionHelpers.getField(activity.getCameraView(), "mediaRecorder");
        // At 9 s the limit has not fired, so no dialog exists yet.
        run(9000);
        assertNull(ShadowDialog.getLatestDialog());
        // One more second reaches 10 s: the recorder is released and the buy dialog shows the
        // 10-second message.
        run(1000);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertDialog(R.string.buy_dialog_message_10_sec);
        View gallery = activity.findViewById(R.id.galleryButton);
        // Hitting the limit leaves the gallery usable, unlike a running recording.
        assertTrue(gallery.isEnabled());
        gallery.performClick();
        assertStarted(activity, GalleryActivity.class);
        // Creates slowmotion_0001 to 0006.slo. createNewFile returns false for an existing file,
        // so this also checks that the recording above left no file under those names. The "000"
        // prefix only fits i up to 9.
        for (int i = 1; i <= 6; i++) {
            assertTrue(new File(Tools.getOutputDir() + "slowmotion_000" + i + ".slo").createNewFile());
        }
        // With six videos present, a record press shows the 6-video dialog and creates no
        // recorder.
        tap(activity, R.id.recordButton);
        assertDialog(R.string.buy_dialog_message_6_vid);
        assertNull(ReflectionHelpers.getField(activity.getCameraView(), "mediaRecorder"));
    }

    // A recorder that fails to prepare is released instead of crashing the app.
    @Test
    @Config(shadows = UnpreparedRecorder.class)
    public void failedPrepareReleasesRecorder() {
        MainActivity activity = Device.launch(true).get();
        // prepare throws through the shadow below. A null field afterwards shows the recorder was
        // dropped rather than kept half-built.
        tap(activity, R.id.recordButton);
        assertNull(ReflectionHelpers.getField(activity.getCameraView(), "mediaRecorder"));
    }

    @Implements(MediaRecorder.class)
    public static class UnpreparedRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("prepare failed");
        }
    }

    // Flash menu, torch, auto, off.
    @Test
    public void flashButtonsApplyTheirModes() {
        MainActivity activity = Device.launch(true).get();
        // The camera is read by reflection so the checks see the parameters that were actually
        // applied.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        View flash = activity.findViewById(R.id.flashButton);
        // The first press only opens the flash menu with auto and off visible; no mode is checked
        // yet.
        flash.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashButtonAuto).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flashButtonOff).getVisibility());
        // A second press while the menu is open selects torch.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Each later choice reopens the menu first, then picks its button, and the mode is read
        // back from the camera.
        flash.performClick();
        activity.findViewById(R.id.flashButtonAuto).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
        flash.performClick();
        activity.findViewById(R.id.flashButtonOff).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    // Flip to the front camera and back.
    @Test
    public void flipSwitchesCameraAndRestartsPreview() {
        MainActivity activity = Device.launch(true).get();
        ViewGroup layout = activity.findViewById(R.id.camera_view);
        View back = layout.getChildAt(0);
        // After the flip, camera id 1 must be the last one opened. The old CameraView is replaced
        // by a new one that is still the single child.
        tap(activity, R.id.cameraFlipButton);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(1, layout.getChildCount());
        assertNotSame(back, layout.getChildAt(0));
        assertTrue(layout.getChildAt(0) instanceof CameraView);
        // Flipping again reopens camera id 0.
        tap(activity, R.id.cameraFlipButton);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    // The gallery button opens the gallery.
    @Test
    public void galleryButtonOpensGallery() {
        MainActivity activity = Device.launch(true).get();
        activity.findViewById(R.id.galleryButton).performClick();
        assertStarted(activity, GalleryActivity.class);
    }

    // Upgrade screen with its store link and close button; more-apps link.
    @Test
    public void upgradeAndMarketOpenTheirPages() {
        MainActivity activity = Device.launch(true).get();
        activity.findViewById(R.id.upgradeButton).performClick();
        // NagActivity is built from the intent MainActivity started, so it receives whatever
        // extras were put there.
        Intent nag = assertStarted(activity, NagActivity.class);
        Activity nagActivity = Robolectric.buildActivity(NagActivity.class, nag).setup().get();
        // Buy must start a VIEW intent for the app's store page, and close finishes the screen.
        nagActivity.findViewById(R.id.buyButton).performClick();
        assertView(shadowOf(nagActivity).getNextStartedActivity(), "market://details?id=com.meltabex.slowmo");
        nagActivity.findViewById(R.id.closeButton).performClick();
        assertTrue(nagActivity.isFinishing());
        // The more-apps button is checked against the main activity's own queue of started
        // activities.
        activity.findViewById(R.id.marketButton).performClick();
        assertView(shadowOf(activity).getNextStartedActivity(), "http://moreapps.example");
    }

    // Paid: no upgrade button.
    @Test
    public void paidHidesUpgrade() {
        ((CommonApp) app).setFreeVersion(false);
        // The flag is set on the application before launch. The button must be INVISIBLE, not
        // GONE.
        assertEquals(View.INVISIBLE, Device.launch(true).get().findViewById(R.id.upgradeButton).getVisibility());
    }

    // The fifth launch three days after the first asks to rate; after "No thanks" never again.
    @Test
    public void fifthLaunchAfterThreeDaysAsksToRateOnce() {
        // Permissions are granted first so the permission flow does not finish any of these
        // launches.
        shadowOf(app).grantPermissions(Device.PERMISSIONS);
        // Four full lifecycles on the first day are launches one to four.
        for (int i = 0; i < 4; i++) {
            launch().pause().stop().destroy();
        }
        // Three days after the first launch, the fifth launch meets both conditions and shows
        // rate_message.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        ActivityController<MainActivity> fifth = launch();
        assertDialog(R.string.rate_message);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets any work posted by the "No thanks" click run before the activity is destroyed.
        ShadowLooper.idleMainLooper();
        fifth.pause().stop().destroy();
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        // A sixth launch three more days later adds nothing: the first prompt stays the only
        // dialog ever shown.
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // The fifth launch on the first day, and a sixth two days later, don't ask.
    @Test
    public void tooEarlyLaunchesDoNotAskToRate() {
        shadowOf(app).grantPermissions(Device.PERMISSIONS);
        // Five launches on the first day reach the count but not the three days.
        for (int i = 0; i < 5; i++) {
            launch().pause().stop().destroy();
        }
        // Two days later the sixth launch is still short of three days, so no dialog is ever
        // shown.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        launch();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The app's own launcher intent, so the activity starts as it would from the home screen.
     */
    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Returns the controller after setup so callers can drive pause, stop and destroy. It grants
     * no permissions itself, which is why the rating tests grant them first.
     */
    private ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
    }

    // Taps past the app's 1000 ms double-tap guard.
    private static void tap(Activity activity, int id) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
    }

    // Runs the due tasks: idle() never ends while the timer reposts itself with no delay.
    private static void run(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The cap of 20 tasks stops a self-reposting task from looping forever. A test that needs
        // more than 20 due tasks in one call would see only part of the work.
        for (int i = 0; i < 20 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    private void assertDialog(int message) {
        // Reads the latest dialog shown anywhere, so call it right after the action that should
        // show one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    private static Intent assertStarted(Activity activity, Class<?> started) {
        // getNextStartedActivity takes the intent off the queue, so consecutive calls check
        // consecutive starts. The intent is returned so the started activity can be built from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(started.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertView(Intent intent, String uri) {
        // Both store and more-apps links are checked as VIEW intents with an exact data string.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }
}
