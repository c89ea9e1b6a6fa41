package com.velverel.snowphotoeditor;

import android.os.AsyncTask;
import android.view.View;
import android.widget.SeekBar;

/**
 * Applies fillBitmap over the first filter's output as this seek bar moves.
 */
public class SecondFilterSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final SnowEditActivity activity;
    public final int firstValue;
    public final int secondValue;

    public class SecondFilterTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voidArr) {
            // Starts from resultBitmap, the latest composite (mask included). pendingIndex goes
            // where the first filter passes alpha.
            activity.saveBitmap = SecondFilterSeekListener.this.activity.screenLayersAt(SecondFilterSeekListener.this.activity.resultBitmap, SecondFilterSeekListener.this.activity.fillBitmap, SecondFilterSeekListener.this.firstValue, SecondFilterSeekListener.this.secondValue, SecondFilterSeekListener.this.activity.pendingIndex);
            return null;
        }


        @Override
        public void onPostExecute(Void voidR) {
            super.onPostExecute(voidR);
            activity.imageView.setImageBitmap(SecondFilterSeekListener.this.activity.saveBitmap);
            activity.buttonLoading.clearAnimation();
            activity.buttonLoading.setVisibility(View.GONE);
            // This is only a hint to the runtime; a collection is not guaranteed.
            System.gc();
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner is restarted for every task, without the activity.isLoadingNow check the
            // first filter uses.
            activity.buttonLoading.setVisibility(View.VISIBLE);
            activity.buttonLoading.startAnimation(SecondFilterSeekListener.this.activity.spinAnimation);
        }
    }

    public SecondFilterSeekListener(SnowEditActivity snowEditActivity, int i, int i2) {
        this.activity = snowEditActivity;
        this.firstValue = i;
        this.secondValue = i2;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Stored before execute, so queued tasks read the latest value when they run.
        activity.pendingIndex = i;
        new SecondFilterTask().execute(new Void[0]);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
