/*
 * Shows the videos in the app's output folder as a checkable grid and lets the user open, delete,
 * share, bulk-save or import them. onResume rebuilds the whole screen through initUI, which wires
 * the listeners and reloads the file list from disk. If a processing job is running, onResume
 * instead jumps straight to the editor. The select flag and the grid's checked positions are the
 * shared state: item taps toggle checks while select is true, and buttonsVisible recomputes the
 * label and button look from the checked count after each change. Both survive recreation through
 * onSaveInstanceState and are reapplied once in initUI.
 */
package com.meltabex.slowmo.common;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.meltabex.slowmo.common.adapters.VideoAdapter;
import com.meltabex.slowmo.common.metadata.VideoLab;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Handles grid taps itself through OnItemClickListener, so checks change only where this class
 * calls setItemChecked.
 */
public class GalleryActivity extends WakeLockActivity implements AdapterView.OnItemClickListener {

    private static String TAG = GalleryActivity.class.getName();

    /**
     * True while the user is choosing videos: a tap then toggles a check instead of opening the
     * editor. It is saved and restored across recreation.
     */
    private boolean select = false;

    private ImageButton selectButton;

    private ImageView importButton;

    private ImageButton deleteButton;

    private GridView videoList;

    /**
     * Request code for the system video picker; onActivityResult acts only on results that carry
     * it.
     */
    private static int REQUEST_CODE_SELECT = 1;

    private TextView selectedTv;

    /**
     * Checked positions read from saved state in onCreate and held until initUI has a grid to
     * apply them to, then set back to null.
     */
    private SparseBooleanArray sparseBooleanArrayTemp;

    private VideoLab videoLab;

    /**
     * Set by the import task's onPreExecute and closed in its onPostExecute. It is also handed to
     * SaveResultTool as it stands at that moment, which is null until an import has shown a
     * dialog.
     */
    private ProgressDialog progressDialog;

    private CommonApp commonApp;

    /**
     * Analytics tracker from the application; every button and item click sends an Action event
     * through it.
     */
    private Tracker mTracker;

    /**
     * Only restores state and fetches shared objects. Views are looked up in initUI on each
     * resume, so videoList and the buttons are still null when this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Set Full Screen after Title.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before setContentView or Android throws, which is why
        // the title is hidden at the very top.
        setContentView(R.layout.activity_gallery);
        // Only a recreated activity has saved state; the checks restored here are applied later by
        // initUI, once the grid exists.
        if (savedInstanceState != null) {
            select = savedInstanceState.getBoolean("select");
            sparseBooleanArrayTemp = (SparseBooleanArray) savedInstanceState.getParcelable("sparseBooleanArray");
        }

        commonApp = (CommonApp)getApplication();

        // Obtain the shared Tracker instance.
        mTracker = commonApp.getDefaultTracker();
        mTracker.setScreenName("GalleryActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // call VideoLab singleton
        videoLab = VideoLab.get(GalleryActivity.this);
    }

    /**
     * Relies on videoList having been set by initUI in onResume. The checked positions are wrapped
     * in SparseBooleanArrayParcelable so the Bundle can hold them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("select", select);
        SparseBooleanArray sparseBooleanArray = videoList.getCheckedItemPositions();

        SparseBooleanArrayParcelable sparseBooleanArrayParcelable = new SparseBooleanArrayParcelable(sparseBooleanArray);
        outState.putParcelable("sparseBooleanArray", sparseBooleanArrayParcelable);
    }

    /**
     * Runs on every return to the gallery, so listeners and the grid are rebuilt from disk each
     * time, picking up files written by other screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // delete the temp files
        Tools.deleteTempFiles();
        initUI();
        // while still processing, go directly to the video being processed
        if(commonApp.isProcessing()) {
            // Passes the file being processed under the same "file" extra that onItemClick uses to
            // open a video.
            Intent intent = new Intent(this, VideoEditorActivity.class);
            intent.putExtra("file", commonApp.getInFile());
            startActivity(intent);
        } else {
            // delete the temp_ mp4 files from the output folder
            File outputDir = new File(Tools.getOutputDir());
            // Removes only readable plain files whose name starts with temp_ and ends in mp4
            // (extension matched case-insensitively); getVideoFiles hides the same prefix from the
            // grid.
            File[] files = outputDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isDirectory() && file.canRead() && file.getName().toLowerCase().endsWith("mp4") && file.getName().startsWith("temp_");
                }
            });
            for (File file : files) {
                // remove the temp video file
                file.delete();
            }
        }
    }

    /**
     * Looks up views, sets listeners and builds a fresh adapter on every call, so the select flag
     * and any restored checks decide how the buttons first look.
     */
    private void initUI() {
        selectButton = (ImageButton) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning select off also unchecks every item. Turning it on changes only the
                // flag, the button and the label, and leaves existing checks alone.
                if(select) {
                    clearSelection();
                } else {
                    select = true;
                    selectButton.setBackgroundResource(R.drawable.button_more_active);
                    selectedTv.setText(R.string.select_videos);
                }

                /*
                Hit
                 */
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("selectButton click")
                        .build());
            }
        });
        // Reflects a flag that is still set or was restored, since initUI runs again on each
        // resume.
        if (select) {
            selectButton.setBackgroundResource(R.drawable.button_more_active);
        } else {
            selectButton.setBackgroundResource(R.drawable.button_more_not_active);
        }

        deleteButton = (ImageButton)findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getSelectedFiles also unchecks every item it returns, so the grid has no checks
                // from here on, whether the dialog is confirmed or cancelled, and the label and
                // buttons show that. The final list keeps the paths for the OK handler.
                final List<String> list = getSelectedFiles();
                buttonsVisible();
                // An empty selection skips the dialog; the analytics event below is sent either
                // way.
                if(list.size() > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                    builder.setTitle(R.string.dialog_delete_title);
                    // The count fills the message's format placeholder, e.g. three checked videos
                    // give the message with 3.
                    builder.setMessage(String.format(getString(R.string.dialog_delete_message), list.size()));
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Log.i(TAG, String.valueOf(list));
                            for(String filePath : list) {
                                File file = new File(filePath);
                                if (file.exists()) {
                                    file.delete();
                                }


                                // delete the photo preview
                                File photoFile = new File(filePath + ".png");
                                if(photoFile.exists()) {
                                    photoFile.delete();

                                }

                                // delete the video meta data
                                videoLab.deleteVideo(filePath);

                                // let the media scanner know about the removed preview
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(photoFile)));
                            }
                            // After all deletions the grid gets a new adapter over a fresh
                            // listing, then clearSelection leaves select mode and resets the
                            // buttons.
                            VideoAdapter adapter = new VideoAdapter(GalleryActivity.this, getVideoFiles());
                            videoList.setAdapter(adapter);
                            clearSelection();
                        }});
                    // Cancel deletes nothing. Select mode stays on, because clearSelection is only
                    // called from the OK handler.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }});
                    AlertDialog dialog = builder.create();
                    dialog.setCancelable(true);
                    dialog.show();
                }

                /*
                Hit
                 */
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("deleteButton click")
                        .build());
            }
        });

        ImageButton mainScreenButton = (ImageButton)findViewById(R.id.mainScreenButton);
        mainScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /*
                Hit
                 */
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("mainScreenButton click")
                        .build());
                GalleryActivity.this.finish();
            }
        });

        importButton = (ImageView) findViewById(R.id.importButton);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button's job depends on the checked count. With 0 checked it imports a new
                // video, or shows the buy dialog when the free version is over its limit. With 1
                // it shares a copy, and with 2 or more it hands the files to SaveResultTool.
                if (videoList.getCheckedItemCount() == 0) {

                    if (Tools.overLimitSixVideos() && commonApp.isFreeVersion()){
                        Tools.buyDialogShow(GalleryActivity.this, 1);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, REQUEST_CODE_SELECT);
                    }
                }
                else if (videoList.getCheckedItemCount() == 1) {
                    // getSelectedFiles unchecks the item as it reads it, so it is called only once
                    // here.
                    String file = getSelectedFiles().get(0);
                    try {
                        // copy the file to an mp4 named copy for sharing
                        File inputFile = new File(file);
                        // Both replacements act on the full path, directory names included: .slo
                        // becomes .mp4 and slowmotion becomes speed, e.g. /x/slowmotion_1.slo
                        // gives /x/speed_1.mp4.
                        File outputFile = new File(file.replace(".slo", ".mp4").replace("slowmotion", "speed"));
                        Tools.copyFile(inputFile, outputFile);
                        Tools.shareVideo(GalleryActivity.this, outputFile.getName(), outputFile.getAbsolutePath());
                    }  catch (Exception e) {
                        Toast.makeText(GalleryActivity.this, R.string.file_saved_error, Toast.LENGTH_LONG).show();
                    }
                    // Runs whether or not the copy and share succeeded.
                    clearSelection();
                }
                else {
                    List<String> list = getSelectedFiles();
                    // The list is collected before the task starts, so clearing the selection
                    // right afterwards does not change what SaveResultTool receives.
                    SaveResultTool toolAsync = new SaveResultTool(GalleryActivity.this, progressDialog, list);
                    toolAsync.execute();
                    clearSelection();
                }

                /*
                Hit
                 */
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Action")
                        .setAction("importButton click")
                        .build());
            }
        });

        videoList = (GridView) findViewById(R.id.videoList);
        final VideoAdapter adapter = new VideoAdapter(this, getVideoFiles());
        videoList.setAdapter(adapter);
        // Multiple modal choice makes the grid keep a check state per position, which
        // getCheckedItemPositions and getCheckedItemCount read.
        videoList.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        videoList.setOnItemClickListener(this);

        // onCreateActionMode returns false, which aborts any action mode, so no contextual bar
        // appears; the remaining callbacks only log.
        videoList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {
                Log.i(TAG, "onDestroyActionMode " + actionMode);
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode actionMode, int i, long l, boolean b) {
                Log.i(TAG, "onItemCheckedStateChanged " + i + " " + b);
            }
        });

        selectedTv = (TextView) findViewById(R.id.selected);
        if (sparseBooleanArrayTemp != null) {
            // Each saved key is reapplied with its stored value. Positions refer to the listing
            // order, so they line up with the same files only if the folder is unchanged since
            // saving.
            for (int i = 0; i < sparseBooleanArrayTemp.size(); ++i) {
                videoList.setItemChecked(sparseBooleanArrayTemp.keyAt(i), sparseBooleanArrayTemp.get(sparseBooleanArrayTemp.keyAt(i)));
            }
            buttonsVisible();
            // Restored once, so a later resume does not bring back checks the user has cleared.
            sparseBooleanArrayTemp = null;
        }
    }

    /**
     * Unchecks every position the grid reports, then resets the flag, the button and the label. It
     * is called after delete, share and bulk save, and when the user leaves select mode.
     */
    private void clearSelection() {
        select = false;
        selectButton.setBackgroundResource(R.drawable.button_more_not_active);
        SparseBooleanArray selectedItems = videoList.getCheckedItemPositions();
        for(int i = 0; i < selectedItems.size(); i++) {
            videoList.setItemChecked(selectedItems.keyAt(i), false);
        }

        buttonsVisible();
    }

    /**
     * Returns the absolute paths of readable .slo and .mp4 files in the output folder, with
     * extensions matched case-insensitively and temp_ files skipped. The paths are ordered by
     * FilesComparator and feed each VideoAdapter built in this class.
     */
    private List<String> getVideoFiles() {
        List<String> list = new ArrayList<>();

        //all files in dir
        File outputDir = new File(Tools.getOutputDir());
        File[] files = outputDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory() && file.canRead() && (file.getName().toLowerCase().endsWith("slo") ||  file.getName().toLowerCase().endsWith("mp4")) && !file.getName().startsWith("temp_");
            }
        });

        Arrays.sort(files, new FilesComparator());

        for (File file : files) {
            list.add(file.getAbsolutePath());
        }

        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // In select mode a tap flips that position's check; otherwise the tapped path opens in the
        // editor.
        if (select) {
            videoList.setItemChecked(position, !isItemChecked(position));
        } else {
            String fileName = (String) adapterView.getItemAtPosition(position);
            Intent intent = new Intent(this, VideoEditorActivity.class);
            intent.putExtra("file", fileName);
            startActivity(intent);
        }
        // Runs after either branch so the label and buttons follow the new count.
        buttonsVisible();

        /*
        Hit
         */
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("onItemClick click")
                .build());
    }

    // the visibility of buttons depend on how many items are checked
    private void buttonsVisible() {
        // at least is one item checked
        if (videoList.getCheckedItemCount() > 0) {
            selectedTv.setText(String.format(getString(R.string.videos_selected), videoList.getCheckedItemCount()));
            deleteButton.setVisibility(View.VISIBLE);
            // Exactly one check switches the import button to its export look and overwrites the
            // plural label just set with the singular one. For example, 1 gives video_selected
            // with 1, and 4 keeps videos_selected with 4.
            if (videoList.getCheckedItemCount() == 1) {
                importButton.setBackgroundResource(R.drawable.button_export);
                selectedTv.setText(String.format(getString(R.string.video_selected), videoList.getCheckedItemCount()));
            } else {
                importButton.setBackgroundResource(R.drawable.button_import_2);
            }
        } else {
            // With nothing checked the label is blanked and delete is hidden; INVISIBLE keeps its
            // space in the layout.
            selectedTv.setText(null);
            deleteButton.setVisibility(View.INVISIBLE);
            importButton.setBackgroundResource(R.drawable.button_import);
        }
    }

    /**
     * A position that was never checked is absent from the array, and get then returns false.
     */
    private boolean isItemChecked(int position) {
        SparseBooleanArray selectedItems = videoList.getCheckedItemPositions();
        return selectedItems.get(position);
    }

    /**
     * Collects the paths of positions whose value is true, skipping keys already set to false, and
     * unchecks each one as it goes. A caller therefore gets the selection only once and should
     * refresh the buttons afterwards.
     */
    private List<String> getSelectedFiles() {
        List<String> list = new ArrayList<>();
        SparseBooleanArray selectedItems = videoList.getCheckedItemPositions();
        for(int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.valueAt(i)) {
                String path = (String)videoList.getItemAtPosition(selectedItems.keyAt(i));
                videoList.setItemChecked(selectedItems.keyAt(i), false);
                list.add(path);
            }
        }

        return list;
    }

    /**
     * Resolves the picked video to a file path, copies it into the output folder under the same
     * name in the background, and then refreshes the grid.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_CODE_SELECT) {
                String filePath = null;
                // content Uris go through Tools.getRealPathFromURI and file:/ Uris give their path
                // directly. Any other scheme leaves filePath null, and new File(null) then throws,
                // which lands in the catch below with the import error toast.
                if(data.getData().toString().startsWith("content")) {
                    filePath = Tools.getRealPathFromURI(this, data.getData());
                } else if(data.getData().toString().startsWith("file:/")) {
                    filePath = data.getData().getPath();
                }
                try {
                    final File file = new File(filePath);
                    // The name is joined straight onto Tools.getOutputDir() with no separator
                    // added, e.g. /out/ and clip.mp4 give /out/clip.mp4.
                    final File newFile = new File(Tools.getOutputDir() + file.getName());

                    // The two files reach doInBackground as files[0] (source) and files[1]
                    // (target), in the order given to execute.
                    new AsyncTask<File, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            progressDialog = Tools.waitDialogShow(GalleryActivity.this);
                        }

                        @Override
                        protected Void doInBackground(File... files) {
                            //Copy the file to the new location.
                            try {
                                Tools.copyFile(files[0], files[1]);
                            } catch (IOException e) {
                                // A failed copy is logged and shown. onPostExecute still reloads the
                                // list and closes the dialog.
                                Log.e(TAG, "error copy file", e);
                                // doInBackground runs off the main thread, so the toast is posted
                                // to the UI thread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(GalleryActivity.this, R.string.cannot_import, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // The grid is rebuilt from disk, so a successful copy appears as a new
                            // item before the progress dialog closes.
                            List<String> videoFiles = getVideoFiles();
                            VideoAdapter videoAdapter = new VideoAdapter(GalleryActivity.this, videoFiles);
                            videoList.setAdapter(videoAdapter);
                            Tools.waitDialogClose(GalleryActivity.this, progressDialog);
                        }
                    }.execute(file, newFile);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.cannot_import, Toast.LENGTH_LONG).show();
                    Log.e(TAG, " error import file", e);
                }
            }
        }
    }

}
