/*
 * Robolectric tests of the saved-creations screen. They write small single-colour PNGs into the
 * folder it reads, open it with read-storage permission granted or denied, and check the grid, the
 * empty placeholder, the permission request, and the full-image screen that a tap opens. setUp
 * clears the static CreationStore.imageList, which would otherwise carry paths over from earlier
 * tests. It also records every folder it has to create, so tearDown can delete just those folders
 * and the saved files.
 */
package com.velverel.snowphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CreationStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCreationActivityTest {

    /** The folder that MyCreationActivity reads; the test removes only what it made there. */
    public static final File FOLDER = new File("/mnt/sdcard/Just Snow");
    /**
     * Missing folders go in outermost first, and saved files are appended after them, so walking
     * the list backwards removes files before their folders.
     */
    public final List<File> made = new ArrayList<>();

    @Before
    public void setUp() {
        CreationStore.imageList.clear();
        // Climbs from FOLDER to the first folder that exists, putting each missing one at the
        // front. If only /mnt exists, made becomes [/mnt/sdcard, /mnt/sdcard/Just Snow].
        for (File dir = FOLDER; !dir.exists(); dir = dir.getParentFile()) {
            made.add(0, dir);
        }
        FOLDER.mkdirs();
    }

    @After
    public void tearDown() {
        // Runs in reverse, because File.delete does not remove a folder that still holds files.
        for (int i = made.size() - 1; i >= 0; i--) {
            made.get(i).delete();
        }
    }

    public void save(String name, int color) throws IOException {
        File file = new File(FOLDER, name);
        // A single-colour image, so any one pixel shows which file a view is displaying.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded pixel equals the Color constant exactly and
            // assertEquals can compare them.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        made.add(file);
    }

    public MyCreationActivity open(String permission) {
        // The grant is made before the activity is built, so it already applies during the whole
        // lifecycle that setup() drives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        // Runs work that the activity posted to the main looper during startup before the test
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Glide decodes off the main thread: the main looper runs until the image shows. */
    public static Bitmap shownBitmap(ImageView imageView) throws InterruptedException {
        // Tries at most 500 times at 10 ms each, about 5 seconds. If nothing shows by then, the
        // drawable is null and the next line fails the test with a NullPointerException.
        for (int i = 0; i < 500 && imageView.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    public static int shownColor(ImageView imageView) throws InterruptedException {
        // Any pixel would do for a single-colour image; (1, 1) lies inside even a centre-cropped
        // view.
        return shownBitmap(imageView).getPixel(1, 1);
    }

    @Test
    public void gridListsSavedImagesNewestFirstAndATapShowsOneFull() throws IOException, InterruptedException {
        // The second file's timestamp name is the later one, so the grid is expected to list it
        // first.
        save("20261201_100000.png", Color.RED);
        save("20261215_120000.png", Color.BLUE);
        // Not an image extension, so the expected count is 2.
        save("notes.txt", Color.BLACK);
        MyCreationActivity activity = open(Manifest.permission.READ_EXTERNAL_STORAGE);

        assertEquals(View.VISIBLE, activity.gridView.getVisibility());
        assertEquals(View.GONE, activity.emptyImageView.getVisibility());
        assertEquals(2, activity.gridView.getAdapter().getCount());
        assertTrue(CreationStore.imageList.get(0).endsWith("20261215_120000.png"));
        // Position 1 holds the older, red image.
        ImageView cell = (ImageView) activity.gridView.getChildAt(1);
        assertEquals(Color.RED, shownColor(cell));
        LinearLayout ads = activity.findViewById(R.id.native_ad_container);
        // The last child of the ad container is expected to be a text label reading "Ad".
        assertEquals("Ad", ((TextView) ads.getChildAt(ads.getChildCount() - 1)).getText().toString());

        // A tap at position 0 should send index 0 in the "img" extra, and the full screen should
        // then show the newest image, which is blue.
        activity.gridView.performItemClick(null, 0, 0);
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCreationFullImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(0, full.getIntExtra("img", -1));

        // Starts the full-image activity from the intent that was captured, as the system would.
        MyCreationFullImageActivity fullImage = Robolectric.buildActivity(MyCreationFullImageActivity.class, full).setup().get();
        assertEquals(Color.BLUE, shownColor(fullImage.imageView));
    }

    @Test
    public void noSavedImagesShowsThePlaceholder() {
        MyCreationActivity activity = open(Manifest.permission.READ_EXTERNAL_STORAGE);

        assertEquals(View.VISIBLE, activity.emptyImageView.getVisibility());
        assertEquals(View.GONE, activity.gridView.getVisibility());
    }

    @Test
    public void missingReadPermissionIsRequestedAndLoadsOnceGranted() throws IOException {
        save("20261201_100000.png", Color.RED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MyCreationActivity activity = Robolectric.buildActivity(MyCreationActivity.class).setup().get();

        // With permission denied, the screen must ask for read storage with request code 5 and
        // leave the list empty until an answer arrives.
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, CreationStore.imageList.size());

        // 0 is PackageManager.PERMISSION_GRANTED; the answer alone should load the one saved
        // image.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(1, CreationStore.imageList.size());
    }

    @Test
    public void deniedReadPermissionIsNotAskedAgainOnResume() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<MyCreationActivity> controller = Robolectric.buildActivity(MyCreationActivity.class).setup();
        MyCreationActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();

        // -1 is PackageManager.PERMISSION_DENIED. assertSame checks that pausing and resuming made
        // no new request object, so the screen did not ask again.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        controller.pause().resume();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.VISIBLE, activity.emptyImageView.getVisibility());

        // A cancelled request answers with empty arrays.
        activity.onRequestPermissionsResult(5, new String[0], new int[0]);
        // The same request object is still the last one, so an empty answer does not trigger a new
        // request either.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
