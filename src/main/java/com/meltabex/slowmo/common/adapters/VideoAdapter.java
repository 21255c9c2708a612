/*
 * Adapter for a grid of video file paths. getView inflates item_video only when there is no cell
 * to reuse and caches its views in a ViewHolder tag. It then fills in the file name and a
 * thumbnail: a saved <path>.png beside the video when one exists, otherwise one made from the
 * video itself. Both thumbnail loads run on the calling thread every time a cell is bound.
 */
package com.meltabex.slowmo.common.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltabex.slowmo.common.R;

import java.io.File;
import java.util.List;

/**
 * The gallery grid's cells over video paths: getItem is the path. A cell shows the video's
 * thumbnail and name; the grid marks a checked cell as activated, which its background shows.
 */
public class VideoAdapter extends ArrayAdapter<String> {
    /**
     * The context used to inflate cells, the same one passed to the super constructor.
     */
    private Context context;

    public VideoAdapter(Context context, List<String> objects) {
        super(context, R.layout.item_video, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // With no cell to reuse, a new one is inflated and tagged. A reused cell's tag is read
        // back as the ViewHolder set here.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_video, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String path = getItem(position);
        holder.fileName.setText(new File(path).getName());
        // Recordings have the <path>.png that Tools.saveThumbnail wrote; other videos get one
        // made from their frames.
        Bitmap bitmap;
        if (new File(path + ".png").exists()) {
            bitmap = BitmapFactory.decodeFile(path + ".png");
        } else {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        // Both loaders can return null, for example for an undecodable file. The image view is set
        // either way, so a reused cell never keeps an older video's picture.
        holder.thumbnail.setImageBitmap(bitmap);

        return convertView;
    }

    /**
     * Holds a cell's two views so that rebinding skips findViewById.
     */
    static class ViewHolder {
        ImageView thumbnail;
        TextView fileName;
    }
}
