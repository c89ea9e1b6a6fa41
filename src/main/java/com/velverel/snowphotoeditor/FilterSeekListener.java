package com.velverel.snowphotoeditor;

import android.os.AsyncTask;
import android.view.View;
import android.widget.SeekBar;

/**
 * Re-renders the first filter layer as the seek bar moves. firstValue and secondValue are fixed
 * per listener and passed straight to screenLayersAt.
 */
public class FilterSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SnowEditActivity activity;
    public final int firstValue;
    public final int secondValue;

    public class FilterTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voidArr) {
            // AsyncTask.execute runs tasks one at a time in submission order. Because alpha is
            // read when the task runs, a queued task may use a later progress value.
            activity.resultBitmap = SnowEditActivity.screenLayersAt(FilterSeekListener.this.activity, FilterSeekListener.this.activity.originalBitmap, FilterSeekListener.this.activity.workBitmap, FilterSeekListener.this.firstValue, FilterSeekListener.this.secondValue, FilterSeekListener.this.activity.alpha);
            // previewBitmap takes only non-null results, so it keeps the last good render that the
            // second filter builds on.
            if (FilterSeekListener.this.activity.resultBitmap != null) {
                FilterSeekListener.this.activity.previewBitmap = FilterSeekListener.this.activity.resultBitmap;
            }
            return null;
        }

        @Override
        public void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            activity.loading = false;
            activity.loadingButton.clearAnimation();
            activity.loadingButton.setVisibility(View.GONE);
            if (FilterSeekListener.this.activity.resultBitmap != null) {
                activity.mainImageView.setImageBitmap(activity.resultBitmap);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner is started only while activity.loading is false.
            if (!activity.loading) {
                activity.loadingButton.setVisibility(View.VISIBLE);
                activity.loadingButton.startAnimation(SnowEditActivity.getSpinAnimation(FilterSeekListener.this.activity));
            }
        }
    }

    public FilterSeekListener(SnowEditActivity snowEditActivity, int i, int i2) {
        this.activity = snowEditActivity;
        this.firstValue = i;
        this.secondValue = i2;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Every progress step queues a new render, so one drag can queue many.
        this.activity.alpha = i;
        new FilterTask().execute(new Void[0]);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
