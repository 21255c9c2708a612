/*
 * Decides on each launch whether to ask for a store rating, keeping its counts in the private
 * preferences file "apprater". appLaunched adds one to the stored launch count, records the first
 * launch time and shows the dialog once both limits are reached. Rate and No go through answered,
 * which sets dontShowAgain so that later calls return at once. Later clears both counts, so the
 * whole wait starts over. Each choice is also sent as an analytics event through the given
 * Tracker.
 */
package com.meltabex.slowmo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Counts the launches and, once there have been enough of them over enough days, asks once to
 * rate the app on its store page.
 */
public class AppRater {
    /**
     * The prompt needs both limits: this many launches, counting the current one, and at least
     * DAYS_UNTIL_PROMPT whole days since the first recorded launch.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 5;
    private static final int DAYS_UNTIL_PROMPT = 3;

    /**
     * Called once per launch. After a Rate or No answer it returns before reading or writing any
     * count.
     */
    public static void appLaunched(Context context, Tracker tracker) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontShowAgain", false)) {
            return;
        }
        // The stored count plus this launch, so the very first launch stores 1.
        long launchCount = prefs.getLong("launchCount", 0) + 1;
        long firstLaunch = prefs.getLong("firstLaunch", 0);
        // 0 means no start time is stored, either because the app is new or because Later cleared
        // it, so this launch starts the wait.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong("launchCount", launchCount).putLong("firstLaunch", firstLaunch).apply();

        // With the first launch at time T, a fifth launch at T plus 2 days is too early. Any
        // launch from T plus 259,200,000 ms with a count of 5 or more shows the dialog, and it
        // shows again on every later launch until a button changes the stored state.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L) {
            showRateDialog(context, prefs, tracker);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs, final Tracker tracker) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_title);
        builder.setMessage(R.string.rate_message);
        builder.setPositiveButton(R.string.rate_button_rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is saved before the store page opens, so the question is treated as
                // answered from that tap on.
                answered(prefs, tracker, "rate app");
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.getPackageName())));
            }
        });
        builder.setNeutralButton(R.string.rate_button_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts the count over.
                prefs.edit().remove("launchCount").remove("firstLaunch").apply();
                // Later is not recorded as an answer: dontShowAgain stays false, and the launch
                // count and day wait both run again in full.
                tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("rate later").build());
            }
        });
        builder.setNegativeButton(R.string.rate_button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                answered(prefs, tracker, "rate no thanks");
            }
        });
        builder.show();
    }

    /**
     * Shared by Rate and No. It marks the question answered for good and sends the chosen action
     * as the event's action.
     */
    private static void answered(SharedPreferences prefs, Tracker tracker, String action) {
        prefs.edit().putBoolean("dontShowAgain", true).apply();
        tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
    }
}
