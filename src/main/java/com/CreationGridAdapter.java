/*
 * Feeds a grid with one image cell per path string in the list it is given, and Glide loads each
 * path into its cell. Cells are reused when the grid passes one back.
 */
package com;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The creations grid: one square thumbnail a saved image.
 */
public class CreationGridAdapter extends BaseAdapter {

    public final Context context;
    /**
     * The caller's list object itself, not a copy, so count and items follow any later change to
     * it.
     */
    public final List<String> list;

    public CreationGridAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only ImageViews are created here, so any recycled view can be cast. A new one is made
        // only when there is nothing to reuse.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // Cells are as wide as their column and 120 dp tall, and centre-crop fills that box
            // without distortion.
            int size = (int) (120 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // On a reused cell, Glide's into replaces the cell's earlier request, so an old image does
        // not land in the wrong position.
        Glide.with(context).load(list.get(position)).into(imageView);
        return imageView;
    }
}
