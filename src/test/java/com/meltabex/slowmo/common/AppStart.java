/*
 * Single smoke test of a cold start under Robolectric. Device.setUp installs the fake cameras and
 * profiles, and Device.launch starts the launcher activity and grants its permission request. The
 * test then checks that camera_view's first child is a CameraView. The printed lines show the
 * Application class, the resumed activity and the last opened camera id in the test output.
 */
package com.meltabex.slowmo.common;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertTrue;

/**
 * The app's start under Robolectric: the manifest's Application, the launcher activity, the
 * permission prompt granted, and the device's cameras. Run alone with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Device.setUp();
        Activity activity = Device.launch(true).get();
        ViewGroup cameraView = (ViewGroup) activity.findViewById(R.id.camera_view);
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("Activity shown: " + activity.getClass().getName() + " (resumed)");
        System.out.println("Camera opened: " + ShadowCamera.getLastOpenedCameraId() + ", preview in camera_view: "
                + cameraView.getChildAt(0).getClass().getSimpleName());
        // Only the type of camera_view's first child is asserted. The printouts above cannot fail
        // the test.
        assertTrue(cameraView.getChildAt(0) instanceof CameraView);
    }
}
