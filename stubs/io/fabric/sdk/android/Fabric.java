/** Stand-in for Fabric: with() only logs the kits it is given. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /**
     * Starts no kit and returns nothing in this stub; Fabric.with initializes the kits and returns
     * the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
    }
}
