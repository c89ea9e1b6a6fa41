package com.velverel.snowphotoeditor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric answers MediaStore.Images.Media.getBitmap with a blank 100x100 bitmap; this shadow
 * runs Android's own getBitmap instead, so the editor gets the photo's real pixels, as on a device.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowPhotoMedia {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver contentResolver, Uri uri) {
        return reflector(MediaReflector.class).getBitmap(contentResolver, uri);
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Direct
        Bitmap getBitmap(ContentResolver contentResolver, Uri uri);
    }
}
