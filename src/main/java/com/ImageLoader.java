package com;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Shows an image file in an ImageView, decoded at the smallest power-of-two sample that still
 * covers the view (the screen, while the view has no size yet).
 */
public class ImageLoader {

    public final Context context;
    public String path;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String path) {
        this.path = path;
        return this;
    }

    public void into(ImageView imageView) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int target = Math.max(imageView.getWidth(), imageView.getHeight());
        if (target == 0) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            target = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (longer / (options.inSampleSize * 2) >= target) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
