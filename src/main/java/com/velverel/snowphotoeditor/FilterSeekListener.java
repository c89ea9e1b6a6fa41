/*
 * Re-renders the first filter layer whenever the seek bar moves. Each progress change stores the
 * value in activity.alpha and starts a FilterTask. The task passes originalBitmap,
 * currentSrcBitmap, the offsets and alpha to activity.screenLayersAt off the UI thread and keeps
 * the result in activity.resultBitmap. On the UI thread it then shows that bitmap and hides the
 * spinner. All state lives in the shared SnowEditActivity, and SecondFilterSeekListener later
 * reads resultBitmap from it.
 */
package com.velverel.snowphotoeditor;

import android.os.AsyncTask;
import android.view.View;
import android.widget.SeekBar;

/**
 * Re-renders the first filter layer as the seek bar moves. xOffset and yOffset, fixed per
 * listener, centre the layer over the photo.
 */
public class FilterSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SnowEditActivity activity;
    public final int xOffset;
    public final int yOffset;

    public class FilterTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            // activity.alpha is read when the task runs, not when it was queued, so a task waiting
            // behind others draws with the newest progress.
            activity.resultBitmap = activity.screenLayersAt(activity.originalBitmap, activity.currentSrcBitmap, xOffset, yOffset, activity.alpha);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.isLoadingNow = false;
            activity.buttonLoading.clearAnimation();
            activity.buttonLoading.setVisibility(View.GONE);
            // A null result leaves the previous image on screen.
            if (activity.resultBitmap != null) {
                activity.imageView.setImageBitmap(activity.resultBitmap);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner is started only while activity.isLoadingNow is false.
            if (!activity.isLoadingNow) {
                activity.buttonLoading.setVisibility(View.VISIBLE);
                activity.buttonLoading.startAnimation(activity.spinAnimation);
            }
        }
    }

    public FilterSeekListener(SnowEditActivity activity, int xOffset, int yOffset) {
        this.activity = activity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.alpha = progress;
        new FilterTask().execute();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
