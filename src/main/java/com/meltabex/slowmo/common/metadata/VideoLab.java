/*
 * Keeps one process-wide in-memory list of Video entries, loaded once from videos.json through
 * VideosJSONSerializer. The whole list is written back after each add or delete.
 */
package com.meltabex.slowmo.common.metadata;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoLab {
    private static final String FILENAME = "videos.json";
    private ArrayList<Video> videos;
    private VideosJSONSerializer mSerializer;
    private static VideoLab videoLab;

    public static VideoLab get(Context c) {
        if (videoLab == null) {
            // The Context passed on later calls is ignored.
            videoLab = new VideoLab(c.getApplicationContext());
        }
        return videoLab;
    }

    private VideoLab(Context c) {
        mSerializer = new VideosJSONSerializer(c, FILENAME);

        try {
            videos = mSerializer.loadVideos();
        } catch (Exception e) {
            // Any load failure, such as malformed JSON, starts from an empty list, and the next
            // save then overwrites the file with only the newly added entries.
            videos = new ArrayList<>();
        }
    }

    public boolean saveVideos() {
        try {
            mSerializer.saveVideos(videos);
            return true;
        } catch (Exception e) {
            // Returns false instead of throwing, but addVideo and deleteVideo ignore this result.
            return false;
        }
    }

    public Video getVideoByFileName(String fileName) {
        for (Video video : videos) {
            if (video.getFileName().equals(fileName)) {
                return video;
            }
        }
        return null;
    }

    public void deleteVideo(String fileName) {
        Iterator<Video> iterator = videos.iterator();
        while(iterator.hasNext()) {
            Video v = iterator.next();
            if (v.getFileName().equals(fileName)) {
                iterator.remove();
                saveVideos();
                // Only the first entry with a matching name is removed, and nothing is saved when
                // there is no match.
                break;
            }
        }
    }

    public void addVideo(Video video) {
        videos.add(video);
        saveVideos();
    }
}
