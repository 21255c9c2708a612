package com.meltabex.slowmo.common;

import android.app.Activity;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meltabex.slowmo.common.metadata.Video;
import com.meltabex.slowmo.common.metadata.VideoLab;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static String TAG = CameraView.class.getCanonicalName();
    private Activity context;
    private SurfaceHolder mHolder;
    private Camera mCamera;
    private MediaRecorder mediaRecorder;
    private List<String> flashModes;
    private CommonApp commonApp;
    private Camera.Size myVideoSize;

    public CameraView(Activity context, Camera camera, CommonApp commonApp) {
        super(context);
        this.context = context;
        mCamera = camera;
        // Fixed portrait rotation until surfaceChanged recomputes it from the display rotation and
        // camera id.
        mCamera.setDisplayOrientation(90); // for Surface view

        Camera.Parameters p = mCamera.getParameters();
        try{
            p.setRecordingHint(true);
            List<Camera.Size> cameraSizes = p.getSupportedPreviewSizes();
            List<Camera.Size> videoCameraSizes = p.getSupportedVideoSizes();
            if (videoCameraSizes != null) {
                // Sorted largest first, so the loop below takes the widest size not over 1280.
                Collections.sort(videoCameraSizes, new CameraSizesComparator());
                // largest video size no wider than 1280; preview size is left as is if there is none
                for(Camera.Size videoSize:videoCameraSizes){
                    if (videoSize.width > 1280){
                        continue;
                    }
                    myVideoSize = videoSize;
                    // Preview uses the recording size so the preview frame matches what is
                    // recorded; prepareVideoRecorder passes myVideoSize to setVideoSize.
                    p.setPreviewSize(myVideoSize.width, myVideoSize.height);
                    break;
                }
            }else{
                // A null video size list means the camera records at preview sizes, so the first
                // listed preview size is taken; myVideoSize stays null.
                p.setPreviewSize(cameraSizes.get(0).width,cameraSizes.get(0).height);
            }

            List<String> supportedFocusModes = p.getSupportedFocusModes();
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // If this throws, none of the changes above take effect and the camera keeps its
            // earlier parameters.
            mCamera.setParameters(p);
        }
        catch (Exception e){
            Log.e(TAG, "set params error", e);
            // Reports the chosen video size, or "null" if none was chosen, with the preview size
            // the parameters hold.
            Answers.getInstance().logCustom(new CustomEvent("set params error")
                    .putCustomAttribute("videoSize", myVideoSize != null ? myVideoSize.width+","+myVideoSize.height : "null")
                    .putCustomAttribute("previewSize", p.getPreviewSize().width+","+p.getPreviewSize().height));
        }

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);

        // Read once; a null or empty list makes turnFlash do nothing.
        flashModes = mCamera.getParameters().getSupportedFlashModes();
        this.commonApp = commonApp;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            // Preview can only start once a surface exists, so it starts here and not in the
            // constructor.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "Camera error on surfaceCreated " + e.getMessage(), e);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mHolder.getSurface() == null){
            return;
        }
        // stop preview before making changes
        try {
            // Preview must be stopped before the orientation changes; a failure here is logged and
            // the restart below still runs.
            mCamera.stopPreview();
            mCamera.setDisplayOrientation(getCameraDisplayOrientation(commonApp.getCurrentCameraId()));
        } catch (Exception e){
            // e.g. tried to stop a non-existent preview
            Log.e(TAG, "Camera error on stopPreview in surfaceChanged " + e.getMessage(), e);
        }

        // start preview with new settings
        try {
            mCamera.setPreviewDisplay(mHolder);

            mCamera.startPreview();

        } catch (IOException e){
            Log.e(TAG, "Camera error on surfaceChanged " + e.getMessage(), e);
        }
    }

    /**
     * Returns the preview rotation for the current display rotation, e.g. back camera at 90 with
     * display at 90: (90 - 90 + 360) % 360 = 0; front camera at 270 with display at 0: (360 - 0 -
     * 270 + 360) % 360 = 90.
     */
    private int getCameraDisplayOrientation(int cameraId) { // need for Surface view
        Display display = context.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result=0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // A camera facing neither way gets 0.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            result = (info.orientation - degrees + 360) % 360;
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (360 - degrees - info.orientation+360) % 360;
        }
        return result;
    }

    private void updateFlash(int flashMode) {
        if (mCamera != null) {
            // Flash changes are ignored while a recorder holds the camera.
            if(mediaRecorder == null){
                Camera.Parameters param = mCamera.getParameters();
                // Any other value reapplies the parameters with flash unchanged.
                if(flashMode == Constants.FLASH_MODE_AUTO){
                    param.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                }
                else if(flashMode == Constants.FLASH_MODE_OFF){
                    param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                else if(flashMode == Constants.FLASH_MODE_TORCH){
                    param.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                }

                try {
                    mCamera.setParameters(param);
                }catch (Exception e){
                    Answers.getInstance().logCustom(new CustomEvent("set params error")
                            .putCustomAttribute("flashMode set", "" + flashMode)
                            .putCustomAttribute("flashMode current", "" + param.getFlashMode()));
                    Log.e(TAG, "set flash mode error, try set: "+flashMode+", current: "+param.getFlashMode(), e);
                }
            }
        }
    }

    public void turnFlash(int flashMode){
        if(flashModes != null && flashModes.size() != 0){
            updateFlash(flashMode);
        }
    }

    public boolean hasFrontCamera() {
        int nCameras = Camera.getNumberOfCameras();
        for(int cam_id=0; cam_id<nCameras; cam_id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo( cam_id, info );
            if ( Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing ){
                return true;
            }
        }

        return false;
    }

    public void startRecord(String path){
        // initialize video camera
        if (prepareVideoRecorder(path)) {
            // Camera is available and unlocked, MediaRecorder is prepared,
            // now you can start recording
            mediaRecorder.start();
        } else {
            // prepare didn't work, release the camera
            releaseMediaRecorder();
        }
    }

    public void stopRecord(){
        if(mediaRecorder != null){
            try{
                // stop throws when no valid data was recorded, e.g. right after start; the
                // recorder is released either way.
                mediaRecorder.stop();  // stop the recording
            }catch (RuntimeException e) {
                // don't do anything, just release the recorder for reuse
            }
            releaseMediaRecorder(); // release the MediaRecorder object
        }
    }

    private boolean prepareVideoRecorder(String path){
        // MediaRecorder can only use the camera after unlock; releaseMediaRecorder locks it again.
        mCamera.unlock();

        mediaRecorder = new MediaRecorder();
        // Step 1: Set unlocked camera to MediaRecorder
        mediaRecorder.setCamera(mCamera);
        // Step 2: Set sources
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        // Sources must be set before setProfile, which reads them.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        //need for SurfaceView camera
        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        // Portrait rotations (0, 180) give a 90 hint, landscape ones give 0.
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 90;
                break;
            case Surface.ROTATION_90:
                degrees = 0;
                break;
            case Surface.ROTATION_180:
                degrees = 90;
                break;
            case Surface.ROTATION_270:
                degrees = 0;
                break;
        }
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(commonApp.getCurrentCameraId(), info);
        // A 270 sensor in portrait turns the hint to 270, and the file is recorded in VideoLab as
        // face vertical under its output path.
        if (degrees == 90){
            if (info.orientation == 270){
                degrees += 180;
                Video video = new Video();
                video.setFaceVertical(true);
                video.setFileName(path);
                VideoLab.get(context).addVideo(video);
            }
        }

        mediaRecorder.setOrientationHint(degrees);

        // Step 3: Set a CamcorderProfile
        CamcorderProfile camcorderProfile = null;
        // The back camera uses the plain high-quality profile; other ids use the two-argument
        // overload.
        if (commonApp.getCurrentCameraId() == Constants.CAMERA_BACK_ID)
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        else
            camcorderProfile = CamcorderProfile.get(commonApp.getCurrentCameraId(), CamcorderProfile.QUALITY_HIGH);

        // Sets format, encoders, bitrates and frame size in one call; it must come after the
        // sources and before setOutputFile.
        mediaRecorder.setProfile(camcorderProfile);

        // Replaces the profile's frame size with the size chosen in the constructor, matching the
        // preview.
        if (myVideoSize != null)
            mediaRecorder.setVideoSize(myVideoSize.width, myVideoSize.height);

        // Step 4: Set output file
        mediaRecorder.setOutputFile(path);

        // Step 5: Prepare configured MediaRecorder
        try {
            // A prepare failure returns false, and startRecord releases the recorder.
            mediaRecorder.prepare();
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * Nulling the field lets stopRecord and updateFlash see that no recording is active; lock
     * hands the camera back to this view.
     */
    private void releaseMediaRecorder(){
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }
}
