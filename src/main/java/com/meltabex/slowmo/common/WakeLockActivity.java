/*
 * Keeps the display on and bright while any subclass screen is resumed, using a wake lock tagged
 * with the activity's class name.
 */
package com.meltabex.slowmo.common;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

/**
 * Base of every screen: keeps the screen on while the screen is in front, with a wake lock taken
 * in onResume and let go in onPause.
 */
public class WakeLockActivity extends Activity {
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onResume() {
        super.onResume();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A new lock is made on every resume. The isHeld check in onPause makes releasing it safe
        // to attempt more than once.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "slowmo:" + getLocalClassName());
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
