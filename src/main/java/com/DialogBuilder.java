/*
 * Groups a builder that lays out a rating dialog in code: a title, a five-star bar that moves in
 * whole stars, and a Submit button. The setters store a threshold, a colour resource and a
 * listener. build uses the colour when it creates the button, but the click handler reads
 * threshold and onSubmitListener only when Submit is pressed, so setter calls made after build
 * still change what an existing dialog does.
 */
package com;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class DialogBuilder {

    /**
     * Builds the rating dialog: five stars and a Submit button in the given colour. A rating at or
     * over the threshold is handed to the listener; either way Submit closes the dialog.
     */
    public static class Builder {

        public interface OnSubmitListener {
            /**
             * Receives the rating as text from String.valueOf on a float, so four stars arrive as
             * "4.0".
             */
            void onSubmit(String rating);
        }

        public final Context context;
        /**
         * Left at its default of 0, every rating, including no stars, reaches the threshold.
         */
        public float threshold;
        /**
         * build passes this to ContextCompat.getColor as a resource id, so it must name a real
         * colour resource before build is called.
         */
        public int color;
        public OnSubmitListener onSubmitListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setThreshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * color is a colour resource.
         */
        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setOnSubmitListener(OnSubmitListener onSubmitListener) {
            this.onSubmitListener = onSubmitListener;
            return this;
        }

        public Dialog build() {
            final Dialog dialog = new Dialog(context);
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            // 16 dp in pixels on all four sides, which is 48 px at a density of 3.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);

            TextView title = new TextView(context);
            title.setText("Rate this app");
            layout.addView(title);

            final RatingBar ratingBar = new RatingBar(context);
            ratingBar.setNumStars(5);
            // Whole-star steps keep ratings at 0, 1.0 and so on up to 5.0, so the threshold
            // compares against whole numbers only.
            ratingBar.setStepSize(1);
            layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Button submit = new Button(context);
            submit.setText("Submit");
            submit.setTextColor(Color.WHITE);
            submit.setBackgroundColor(ContextCompat.getColor(context, color));
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a threshold of 4, three stars close the dialog without a call, and five
                    // stars call onSubmit with "5.0".
                    if (ratingBar.getRating() >= threshold) {
                        onSubmitListener.onSubmit(String.valueOf(ratingBar.getRating()));
                    }
                    // Closes the dialog whether or not the rating reached the threshold.
                    dialog.dismiss();
                }
            });
            layout.addView(submit);

            dialog.setContentView(layout);
            return dialog;
        }
    }
}
