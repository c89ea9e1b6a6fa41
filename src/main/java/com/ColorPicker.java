/*
 * Builds a dialog fragment in which the user mixes an opaque colour on three sliders that run from
 * 0 to 255, then hands it back through a listener. The Builder copies the initial colour and
 * listener into a new picker. onCreateDialog splits color into red, green and blue to seed the
 * sliders, and each slider change calls showColor, which rebuilds color from all three sliders and
 * refreshes the swatch and value labels. OK reports whatever color holds when it is pressed.
 * showColor reads swatch, channelBars and channelValues, so it can run only after onCreateDialog
 * has created them.
 */
package com;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * An RGB colour picker: a slider each for red, green and blue that starts at the initial colour and
 * shows its value in decimal, a swatch of the colour, and OK, which hands the colour to the
 * listener. Cancel hands nothing.
 */
public class ColorPicker extends DialogFragment {

    /**
     * Holds the Builder's initial colour until showColor first runs inside onCreateDialog, and
     * from then on the slider colour. Color.rgb always sets full alpha, so an initial colour with
     * partial alpha comes back opaque.
     */
    public int color;
    public ColorPickerListener listener;
    public View swatch;
    /**
     * Index 0 is red, 1 is green and 2 is blue, the same order as names and values in
     * onCreateDialog and the arguments of Color.rgb in showColor.
     */
    public final SeekBar[] channelBars = new SeekBar[3];
    public final TextView[] channelValues = new TextView[3];

    public static class Builder {
        public int initialColor;
        public ColorPickerListener listener;

        public Builder initialColor(int color) {
            this.initialColor = color;
            return this;
        }

        /**
         * RGB is the one mode the picker has.
         */
        public Builder colorMode(ColorMode colorMode) {
            return this;
        }

        /**
         * The channel values always show in decimal.
         */
        public Builder indicatorMode(ColorFormat colorFormat) {
            return this;
        }

        public Builder onColorSelected(ColorPickerListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Makes a fresh picker from the values set so far. If initialColor was never set it is 0,
         * so all three sliders start at 0 and the first showColor turns color into opaque black.
         */
        public ColorPicker create() {
            ColorPicker picker = new ColorPicker();
            picker.color = initialColor;
            picker.listener = listener;
            return picker;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels. At a density of 2 this gives 32 px of padding, and the swatch
        // below is padding * 3 = 96 px tall.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);

        swatch = new View(getActivity());
        layout.addView(swatch, ViewGroup.LayoutParams.MATCH_PARENT, padding * 3);

        String[] names = {"R", "G", "B"};
        // Colour components are 0 to 255, so they fit the sliders' range directly. For example,
        // Color.rgb(200, 100, 0) seeds the bars with 200, 100 and 0.
        int[] values = {Color.red(color), Color.green(color), Color.blue(color)};
        for (int i = 0; i < 3; i++) {
            LinearLayout row = new LinearLayout(getActivity());
            TextView name = new TextView(getActivity());
            name.setText(names[i]);
            row.addView(name);
            channelBars[i] = new SeekBar(getActivity());
            channelBars[i].setMax(255);
            channelBars[i].setProgress(values[i]);
            // A width of 0 with weight 1 makes the bar take all the row width that the two labels
            // leave.
            row.addView(channelBars[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            channelValues[i] = new TextView(getActivity());
            // Keeps the value label at least two ems wide, so it does not collapse while empty and
            // the bar's share of the row changes less as the value gains digits.
            channelValues[i].setMinEms(2);
            row.addView(channelValues[i]);
            // The listener is attached after setProgress, so seeding a bar does not call showColor
            // while the later bars in channelBars are still null.
            channelBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    showColor();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(row);
        }
        // Fills in the value labels and swatch for the seeded colour. This needs all three bars to
        // exist, so it runs after the loop.
        showColor();

        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the colour from the last showColor, which matches the sliders
                        // because every progress change calls it.
                        listener.onColorSelected(color);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    /**
     * Reads the colour off the sliders into color, the swatch and the decimal values.
     */
    public void showColor() {
        color = Color.rgb(channelBars[0].getProgress(), channelBars[1].getProgress(), channelBars[2].getProgress());
        swatch.setBackgroundColor(color);
        for (int i = 0; i < 3; i++) {
            channelValues[i].setText(String.valueOf(channelBars[i].getProgress()));
        }
    }
}
