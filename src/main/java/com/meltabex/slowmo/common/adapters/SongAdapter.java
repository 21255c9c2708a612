/*
 * Lists audio file paths as rows, each showing the file name and a play/stop button, and plays
 * them through one MediaPlayer shared by all rows. The play and playPosition fields record whether
 * a song is playing and for which row, and getView draws each row's icon from them. A click either
 * stops the playing row or releases the player and creates a new one for the clicked path.
 * stopMusic releases the player.
 */
package com.meltabex.slowmo.common.adapters;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meltabex.slowmo.common.R;

import java.io.File;
import java.util.List;

public class SongAdapter extends ArrayAdapter<String>
{
    private Context context;
    private MediaPlayer mp;
    private boolean play = false;
    /**
     * Row whose song the player holds. It is only meaningful while play is true.
     */
    private int playPosition;

    public SongAdapter(Context context, List<String> objects) {
        super(context, R.layout.item_audio, objects);
        this.context = context;
        // An empty player is made up front so the first click has one to release before the real
        // player is created.
        mp = new MediaPlayer();
        mp.setOnCompletionListener(completionListener);

    }

    /**
     * Set on every player, so a song that plays to its end turns its row back to the play icon.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // isPlaying is false after completion, so this clears play and redraws every row with
            // the play icon.
            play = mp.isPlaying();
            notifyDataSetChanged();
        }
    };


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.item_audio, null);
            holder = new ViewHolder();
            holder.playStopButton = (ImageButton) convertView
                    .findViewById(R.id.playStopButton);
            holder.fileName = (TextView) convertView
                    .findViewById(R.id.fileName);
            holder.play = false;

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        final String path = this.getItem(position);

        final File musicFile = new File(path);

        holder.fileName.setText(musicFile.getName());

        // Rows are recycled, so the icon is set each time from the shared state rather than kept
        // in the view.
        if (play && position == playPosition)
            holder.playStopButton.setBackgroundResource(R.drawable.button_pause);
        else
            holder.playStopButton.setBackgroundResource(R.drawable.button_play);

        holder.playStopButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mp != null) {
                    if (play && position == playPosition) {
                        play = false;
                        holder.playStopButton.setBackgroundResource(R.drawable.button_play);
                        mp.stop();
                    } else if (play && position != playPosition) {
                        mp.stop();
                        mp.release();
                        mp = MediaPlayer.create(context, Uri.parse(path));
                        mp.setOnCompletionListener(completionListener);
                        mp.start();
                        playPosition = position;
                        notifyDataSetChanged();
                    } else if (!play) {
                        play = true;

                        mp.release();
                        mp = MediaPlayer.create(context, Uri.parse(path));
                        mp.setOnCompletionListener(completionListener);
                        mp.start();
                        playPosition = position;
                        holder.playStopButton.setBackgroundResource(R.drawable.button_pause);
                    }
                }
                }


        });

        return convertView;
    }
        /**
         * Caches a row's child views in its tag so recycled rows skip findViewById.
         */
        static class ViewHolder{
        ImageButton playStopButton;
        TextView fileName;
        boolean play;
    };

    public void stopMusic(){
        if(mp != null)
            mp.release();
    }

}
