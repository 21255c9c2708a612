/*
 * Sorts camera sizes largest first: wider sizes come before narrower ones, and sizes of equal
 * width are ordered by greater height.
 */
package com.meltabex.slowmo.common;

import android.hardware.Camera;

import java.util.Comparator;

public class CameraSizesComparator implements Comparator<Camera.Size> {
    @Override
    public int compare(Camera.Size lhs, Camera.Size rhs) {
        if (lhs.width == rhs.width && lhs.height == rhs.height){
            return 0;
        }

        if (lhs.width < rhs.width){
            return 1;
        }

        if (lhs.width > rhs.width){
            return -1;
        }

        // Equal sizes were returned earlier, so the heights differ here; 1280x720 sorts before
        // 1280x480.
        if (lhs.width == rhs.width){
            if (lhs.height < rhs.height){
                return 1;
            }else {
                return -1;
            }
        }

        return 0;
    }
}
