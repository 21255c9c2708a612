/*
 * Holds the metadata of one video entry: its file name, an effect name, a min/max position pair,
 * an optional song path with a position, and an orientation flag. It converts to and from a
 * JSONObject. VideosJSONSerializer writes a list of these through toJSON and rebuilds each one
 * with the JSONObject constructor, so the key names in both methods must stay the same.
 */
package com.meltabex.slowmo.common.metadata;

import org.json.JSONException;
import org.json.JSONObject;

public class Video {
    private String fileName;
    private String effect;
    /**
     * Both positions start at -1 only for a Video built with the no-argument constructor; the JSON
     * constructor always overwrites them, since minPos and maxPos are required keys there.
     */
    private int minPos = -1;
    private int maxPos = -1;

    /**
     * May be null and is then left out of the JSON, while songPos is always written and always
     * required on reading.
     */
    private String songPath;
    private int songPos;

    private boolean faceVertical;

    /**
     * Leaves fileName null; it must be set before toJSON, because a missing fileName key makes the
     * JSON constructor throw when the list is loaded again.
     */
    public Video() {}


    /**
     * Every key is required but effect and songPath, which toJSON leaves out when they are null
     * and which then read back as null.
     */
    public Video(JSONObject json) throws JSONException {
        fileName = json.getString("fileName");
        effect = json.optString("effect", null);
        minPos = json.getInt("minPos");
        maxPos = json.getInt("maxPos");
        songPath = json.optString("songPath", null);
        songPos = json.getInt("songPos");
        faceVertical = json.getBoolean("faceVertical");
    }
    /**
     * JSONObject.put with a null value drops the key, so a null field is left out.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // VideosJSONSerializer later treats this value as a file path and drops the entry on load
        // if no file exists there.
        json.put("fileName", fileName);
        json.put("effect", effect);
        json.put("minPos", minPos);
        json.put("maxPos", maxPos);
        json.put("songPath", songPath);
        json.put("songPos", songPos);
        json.put("faceVertical", faceVertical);

        return json;
    }

    /*****************
     * Getter/Setter *
     ******************/
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public int getMinPos() {
        return minPos;
    }

    public void setMinPos(int minPos) {
        this.minPos = minPos;
    }

    public int getMaxPos() {
        return maxPos;
    }

    public void setMaxPos(int maxPos) {
        this.maxPos = maxPos;
    }

    public String getSongPath() {
        return songPath;
    }

    public void setSongPath(String songPath) {
        this.songPath = songPath;
    }

    public int getSongPos() {
        return songPos;
    }

    public void setSongPos(int songPos) {
        this.songPos = songPos;
    }

    public boolean isFaceVertical() {
        return faceVertical;
    }

    public void setFaceVertical(boolean faceVertical) {
        this.faceVertical = faceVertical;
    }

}
