/*
 * Integer codes shared across the app; CameraView compares against the camera ids and maps the
 * three flash codes to Camera flash-mode strings.
 */
package com.meltabex.slowmo.common;

public class Constants {
    public static final int CAMERA_BACK_ID = 0;
    public static final int CAMERA_FRONT_ID = 1;

    public static final int FLASH_MODE_AUTO = 2;
    public static final int FLASH_MODE_OFF = 0;
    public static final int FLASH_MODE_TORCH = 1;

    public static final int LIMIT_10_SECONDS = 0;
    public static final int LIMIT_6_VIDEOS = 1;
    public static final int LIMIT_EFFECTS = 2;
    public static final int REMOVE_WATERMARK = 3;
}
