/*
 * Copies result files into the public Movies directory on a background thread, shows a wait dialog
 * while it works and a toast with the outcome. Each copy is renamed when needed and then added to
 * the gallery.
 */
package com.meltabex.slowmo.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SaveResultTool extends AsyncTask<Void, Void, Boolean> {
	
	private static String TAG = SaveResultTool.class.getName();
	
	private Activity context;
	/**
	 * Whatever the constructor receives is overwritten in onPreExecute with the dialog that
	 * onPostExecute later closes.
	 */
	private ProgressDialog progressDialog;
	private List<String> files;
	
	public SaveResultTool(Activity context, ProgressDialog progressDialog, List<String>  files) {
		this.context = context;
		this.progressDialog  = progressDialog;
		this.files = files;
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = Tools.waitDialogShow(context);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			File extDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			for (String file : files) {
				File fileFrom = new File(file);
				File fileTo = new File(extDir.getAbsolutePath() + "/" + fileFrom.getName());
				String newFile = fileTo.getAbsolutePath();
				Tools.copyFile(fileFrom, fileTo);
				// Copies are renamed step by step: temp_1.slo is copied as temp_1.slo, renamed to
				// temp_1.mp4 and then to speed_1.mp4, and the final path is what reaches the
				// gallery.
				if (!fileFrom.getName().toLowerCase().endsWith("mp4")) {
					newFile = fileTo.getAbsolutePath().replace(".slo", ".mp4");
					File newFileTo = new File(newFile);
					fileTo.renameTo(newFileTo);
					// The "temp" rename below starts from the renamed copy.
					fileTo = newFileTo;
				}
				if (fileFrom.getName().startsWith("temp")) {
					newFile = fileTo.getAbsolutePath().replace("temp", "speed");
					File newFileTo = new File(newFile);
					fileTo.renameTo(newFileTo);
				}
				// add to android gallery
				Tools.addToGallery(newFile, context);
			}
			
			// True only if every file was copied; the first IOException stops the loop, and copies
			// made before it stay in place.
			return true;
		} catch (IOException e) {
			Log.e(TAG,  "error copy file", e);
		}
		
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Tools.waitDialogClose(context, progressDialog);
		if (result) {
			Toast.makeText(context, R.string.file_saved, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, R.string.file_saved_error, Toast.LENGTH_LONG).show();
		}
		
	}


}
