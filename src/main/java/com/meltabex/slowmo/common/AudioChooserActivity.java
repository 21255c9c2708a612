/*
 * Picker screen for a music file. onCreate reads the music paths from the media store once and
 * shows them through a SongAdapter. A tap returns the chosen path as the result and closes the
 * screen. The adapter handles playback, so onDestroy has it stop any music still playing,
 * whichever way the screen closed.
 */
package com.meltabex.slowmo.common;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltabex.slowmo.common.adapters.SongAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's music files; a tap returns the file's path in the extra "path".
 */
public class AudioChooserActivity extends WakeLockActivity implements AdapterView.OnItemClickListener {

    private SongAdapter songAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_chooser);
        songAdapter = new SongAdapter(this, getSongs());
        ListView songList = (ListView) findViewById(R.id.songList);
        songList.setAdapter(songAdapter);
        songList.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        songAdapter.stopMusic();
    }

    /**
     * The file paths that the media store holds for music.
     */
    private List<String> getSongs() {
        List<String> songs = new ArrayList<>();
        // Only the DATA column is requested, filtered to rows flagged as music. No sort order is
        // given, so the list keeps the provider's order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        // A null cursor leaves the list empty, and the screen then shows no rows.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                songs.add(cursor.getString(0));
            }
            cursor.close();
        }
        return songs;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent data = new Intent();
        // The position indexes the same list that getSongs built, so the extra holds that row's
        // file path.
        data.putExtra("path", songAdapter.getItem(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
