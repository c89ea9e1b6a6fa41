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
            activity.resultBitmap = FilterSeekListener.this.activity.screenLayersAt(FilterSeekListener.this.activity.originalBitmap, FilterSeekListener.this.activity.currentSrcBitmap, FilterSeekListener.this.firstValue, FilterSeekListener.this.secondValue, FilterSeekListener.this.activity.alpha);
            return null;
        }

        @Override
        public void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            activity.isLoadingNow = false;
            activity.buttonLoading.clearAnimation();
            activity.buttonLoading.setVisibility(View.GONE);
            if (FilterSeekListener.this.activity.resultBitmap != null) {
                activity.imageView.setImageBitmap(activity.resultBitmap);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner is started only while activity.isLoadingNow is false.
            if (!activity.isLoadingNow) {
                activity.buttonLoading.setVisibility(View.VISIBLE);
                activity.buttonLoading.startAnimation(FilterSeekListener.this.activity.spinAnimation);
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
