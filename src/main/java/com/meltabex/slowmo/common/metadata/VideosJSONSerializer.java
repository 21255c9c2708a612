/*
 * Reads and writes a list of Video entries as one JSON array in a named file in the app's private
 * storage. saveVideos replaces the file's whole content with the serialized list. loadVideos
 * parses it back, drops entries whose fileName no longer names an existing file, and returns an
 * empty list when the file does not exist yet.
 */
package com.meltabex.slowmo.common.metadata;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class VideosJSONSerializer {
    private Context mContext;
    private String mFilename;

    public VideosJSONSerializer(Context c, String f) {
        mContext = c;
        mFilename = f;
    }

    public void saveVideos(List<Video> videos) throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (Video v : videos) {
            array.put(v.toJSON());
        }

        Writer writer = null;
        try {
            // MODE_PRIVATE truncates an existing file, so the new array replaces earlier content
            // instead of being appended.
            FileOutputStream out = mContext.openFileOutput(mFilename, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        }
        finally {
            if (writer != null) {
                // Closing flushes the writer's buffer; without it the array may not reach the
                // file.
                writer.close();
            }
        }
    }

    public ArrayList<Video> loadVideos() throws IOException, JSONException {
        ArrayList<Video> videos = new ArrayList<>();
        BufferedReader reader = null;

        try {
            FileInputStream in = mContext.openFileInput(mFilename);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();

            String line = null;
            // Line breaks are dropped, which the parser does not need because JSON whitespace
            // between tokens is optional.
            while ((line = reader.readLine()) != null) {
                jsonString.append(line);
            }
            // If the file holds something other than an array, the cast throws ClassCastException;
            // VideoLab catches any exception and starts empty.
            JSONArray array = (JSONArray) new JSONTokener(jsonString.toString()).nextValue();
            // Keep only videos whose file still exists
            for (int i = 0; i < array.length(); i++) {
                Video v = new Video(array.getJSONObject(i));
                // A relative fileName resolves against the process working directory, not the
                // app's private storage.
                if (new File(v.getFileName()).exists()) {
                    videos.add(v);
                }
            }
        } catch (FileNotFoundException e) {}
        finally {
            if (reader != null) {
                reader.close();
            }
        }

        return videos;
    }
}
