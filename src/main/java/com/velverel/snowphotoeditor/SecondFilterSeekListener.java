/*
 * Applies the second layer whenever this seek bar moves. Each progress change stores the value in
 * activity.fillAlpha and starts a SecondFilterTask. Off the UI thread, the task passes
 * activity.resultBitmap, fillBitmap, the offsets and fillAlpha to screenLayersAt and keeps the
 * result in saveBitmap, which it then shows on the UI thread. Every run starts again from
 * resultBitmap, not from the previous saveBitmap, so it relies on the first filter having produced
 * that bitmap.
 */
package com.velverel.snowphotoeditor;

import android.os.AsyncTask;
import android.view.View;
import android.widget.SeekBar;

/**
 * Applies fillBitmap over the first filter's output as this seek bar moves.
 */
public class SecondFilterSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SnowEditActivity activity;
    public final int xOffset;
    public final int yOffset;

    public class SecondFilterTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            // Starts from resultBitmap, the latest composite (mask included).
            activity.saveBitmap = activity.screenLayersAt(activity.resultBitmap, activity.fillBitmap, xOffset, yOffset, activity.fillAlpha);
            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isLoadingNow is left as it is here; only the first filter's task resets it.
            activity.imageView.setImageBitmap(activity.saveBitmap);
            activity.buttonLoading.clearAnimation();
            activity.buttonLoading.setVisibility(View.GONE);
            // Hints the runtime to collect the bitmaps left behind by earlier composites.
            System.gc();
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner is restarted for every task, without the activity.isLoadingNow check the
            // first filter uses.
            activity.buttonLoading.setVisibility(View.VISIBLE);
            activity.buttonLoading.startAnimation(activity.spinAnimation);
        }
    }

    public SecondFilterSeekListener(SnowEditActivity activity, int xOffset, int yOffset) {
        this.activity = activity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        activity.fillAlpha = progress;
        new SecondFilterTask().execute();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
