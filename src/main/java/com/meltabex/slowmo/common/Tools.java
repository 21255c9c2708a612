/*
 * Static helpers built around a "SlowMotionCamera" folder on external storage. getOutputDir makes
 * and returns that folder, and the file helpers use it to build numbered output names, copy files,
 * write PNG thumbnails, delete fixed temp files and count saved files against a six-file limit.
 * Sharing and gallery registration pass finished videos to the media scanner. waitDialogShow and
 * waitDialogClose work as a pair: the first pins the screen orientation and only the second
 * releases it. The remaining helpers format millisecond times, show a purchase prompt, and post
 * notifications on one low-importance channel that showNotify creates before posting.
 */
package com.meltabex.slowmo.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tools {

    /**
     * Channel id used both when the channel is created and when each notification is built, so the
     * two calls stay matched.
     */
    public static final String CHANNEL_ID="com.meltabex.slow_cam";
    public static final String CHANNEL_NAME="SlOW_MO CHANNEL";


    /**
     * Every path helper calls this again, so the folder is recreated if it is missing. mkdir makes
     * only the last folder level. The returned string ends with a separator, so callers append a
     * bare file name.
     */
    public static String getOutputDir() {
        String filePath = Environment.getExternalStorageDirectory().toString();
        File file = new File(filePath + File.separator + "SlowMotionCamera" + File.separator);
        if (!file.exists()) {
            file.mkdir();
        }
        return file + File.separator;
    }

    /**
     * ext is given without a dot and matched against the lower-cased name, so it must be lower
     * case. The number is one past the count of readable files with this prefix and extension,
     * e.g. three "slow" mp4 files give "slow_0004.mp4", or the next one that no file has yet.
     */
    public static String getOutputFileName(final String prefix, final String ext) {
        int count = 0;
        File file = new File(getOutputDir());
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory() && file.canRead() && file.getName().toLowerCase().endsWith(ext) && file.getName().startsWith(prefix);
            }
        });
        count = files.length;
        count++;
        // A deleted earlier file leaves the count on a number still in use, so skip the taken ones.
        while (new File(getOutputDir() + prefix + "_" + String.format("%04d", count) + "." + ext).exists())
            count++;
        String filename = prefix + "_";
        // Only the "temp" prefix gets epoch milliseconds inserted before the counter, which gives
        // names such as "temp_<millis>_0001.mp4".
        if(prefix.equals("temp")){
            filename += (new Date()).getTime()+"_";
        }

        // Zero-pad the counter to four digits
        if (count < 10) {
            filename += "000" + count + "." + ext;
        } else if (count >= 10 && count < 100) {
            filename += "00" + count + "." + ext;
        } else if (count >= 100 && count < 1000) {
            filename += "0" + count + "." + ext;
        }
        return getOutputDir() + filename;
    }

    public static void shareVideo(final Context context, final  String title, String path){
        // Scanning first lets the media store register the file. The send intent is built in the
        // callback because the content Uri it attaches is only handed over once the scan
        // completes.
        MediaScannerConnection.scanFile(context, new String[] { path }, null /*mimeTypes*/,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("video/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, title);
                        intent.putExtra(Intent.EXTRA_TITLE, title);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.str_share_this_video)));
                    }
                });

    }

    public static void saveThumbnail(String path, Bitmap bitmap){
        FileOutputStream fileOutputStream = null;
        try {
            // ".png" is appended to whatever path is given, so "clip.mp4" becomes "clip.mp4.png".
            // Errors are printed, not thrown, and the stream is closed in every case.
            fileOutputStream = new FileOutputStream(path+".png");
            // Writing the bitmap to the output stream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(fileOutputStream != null)
                    fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read reports end of stream; dst is created or overwritten. A
     * file copied onto itself is left as it is, since opening dst would empty it.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (src.getCanonicalFile().equals(dst.getCanonicalFile()))
            return;
        // Try-with-resources closes both streams even when a read or write throws, and the
        // exception still reaches the caller.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static ProgressDialog waitDialogShow(Activity activity){
        // Locks the activity to its current orientation so turning the device does not rotate it
        // while the dialog is up. Reverse portrait or reverse landscape is pinned to the plain
        // form.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.waiting));
        // The dialog cannot be cancelled, so it stays up until waitDialogClose is called with the
        // returned instance.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    public static void waitDialogClose(Activity activity, ProgressDialog progressDialog){
        if (progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Runs even when the dialog is already gone, so the lock set by waitDialogShow is always
        // handed back to the sensor.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * For example, 3723456 ms gives 1 h, 2 min, 3 s and 456 ms, so the result is "01:02:03.456".
     * Hours wrap at 24.
     */
    public static String convertTime(int tms) {
        // Convert total duration into time
        int milliseconds = ((tms % 1000));
        int seconds = (tms / 1000) % 60;
        int minutes = (tms / (1000 * 60)) % 60;
        int hours = (tms / (1000 * 60 * 60)) % 24;

        return String.format("%02d:%02d:%02d.%03d", hours,minutes,seconds,milliseconds);
    }

    public static  String getSeconds(int tms) {
        int milliseconds = (tms % 1000);
        // Seconds are not wrapped at 60, so 75250 ms gives "75.250".
        int seconds = (tms / 1000);
        return String.format("%02d.%03d", seconds, milliseconds);
    }
    /**
     * Removes three fixed-name files from the output folder. Absent files are skipped, and the
     * result of delete is ignored.
     */
    public static void  deleteTempFiles() {
        List<String> names = new ArrayList<String>();
        names.add(Tools.getOutputDir() + "speed_temp.mp4");
        names.add(Tools.getOutputDir() + "tempMp3.mp3");
        names.add(Tools.getOutputDir() + "watermark.png");

        for (String name : names) {
            File delFile = new File(name);
            if (delFile.exists()) {
                delFile.delete();
            }
        }
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // Returns the DATA column, a file path, of the first row the content resolver gives for
        // the Uri.
        String[] proj = { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME };
        Cursor cursor = context.getContentResolver().query(contentUri, proj,
                null, null, null);
        cursor.moveToFirst();
        String name = cursor.getString(cursor
                .getColumnIndex(proj[0]));
        cursor.close();
        return name;
    }

    public static void buyDialogShow(final Context context, int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String BuyAppUrl = "market://" + "details?id=com.meltabex.slowmo";
        builder.setTitle(R.string.buy_dialog_title);
        // An id from 0 to 3 picks the message text. Any other id leaves the dialog with only a
        // title and buttons.
        if (id == 0)
            builder.setMessage(R.string.buy_dialog_message_10_sec);
        else if (id == 1)
            builder.setMessage(R.string.buy_dialog_message_6_vid);
        else if (id == 3)
            builder.setMessage(R.string.buy_dialog_message_rem_watermark);
        else if (id == 2)
            builder.setMessage(R.string.buy_dialog_message_effect);
        builder.setPositiveButton(R.string.buy_dialog_button_go, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The market: scheme opens the store's details page for this package. Cancel has
                // no listener, so it only dismisses the dialog.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(BuyAppUrl));
                context.startActivity(i);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static boolean overLimitSixVideos() {
        File file = new File(getOutputDir());
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Counts every readable file in the output folder except names ending in "png".
                // Thumbnails are therefore left out, but any other file, temp files included,
                // counts. The method returns true once six or more are found.
                return !file.isDirectory() && file.canRead() && !file.getName().toLowerCase().endsWith("png");
            }
        });
        if (files.length >= 6) {
            return true;
        }
        return false;
    }

    public static void showNotify(Context context, PendingIntent contentIntent, int message) {
        // Build the notification

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel
            createChannels(context);
        }

        // The message argument is a string resource id. On Android O and later the channel is
        // created on each call before building, because a notification posted to a channel that
        // does not exist is not shown.
        NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(context,CHANNEL_ID);

        mBuilder.setSmallIcon( R.drawable.ic_notify);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(context.getString(message));
        // Auto-cancel removes the notification when it is tapped, and the tap launches
        // contentIntent. Every call posts under id 0, so a new notification replaces the previous
        // one.
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(false);
        mBuilder.setContentIntent(contentIntent);

        // Get the notification manager
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Issue the notification
        notificationManager.notify(0, mBuilder.build());
    }

    /**
     * Low importance posts without sound. Lights and vibration are off, and private lockscreen
     * visibility hides the content on a secure lock screen.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createChannels(Context context) {

        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

        // Configure the notification channel.
        androidChannel.enableLights(false);
        androidChannel.enableVibration(false);
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getNotificationManager(context).createNotificationChannel(androidChannel);

    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void addToGallery(String strVideoPath, Context context) {

        // sendBroadcast intent to scan file to update Gallery
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File videoFile = new File(strVideoPath);
        // The scan broadcast is sent only for a path that exists. A missing file is skipped
        // without notice.
        if (videoFile.exists()) {
            intent.setData(Uri.fromFile(videoFile));
            context.sendBroadcast(intent);
        }
    }

}
