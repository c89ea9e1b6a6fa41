/*
 * Robolectric tests of the share screen. Each one starts it with a JPEG written into the
 * external-storage folder named after the app and passed as a file URL in the "URL" extra. They
 * check the preview and ad label, the three share buttons, the rating dialog that is already
 * showing after startup, and the two menu items. setUp idles the main looper so that work posted
 * during startup has run before each test, and tearDown deletes the JPEG.
 */
package com.velverel.snowphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.CreationStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    public File saved;
    public ShareActivity activity;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The folder name comes from the app_name string resource, so this test and the screen use
        // the same path.
        File dir = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        dir.mkdirs();
        saved = new File(dir, "20261217_101500.jpg");
        // A 4:3 image of 2048×1536, large enough that the preview is expected to be shrunk to half
        // width or less.
        Bitmap bitmap = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 220, 255));
        try (FileOutputStream out = new FileOutputStream(saved)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The screen receives the path as a file URL string, the same form that the editor test
        // expects saving to send.
        Intent intent = new Intent(app, ShareActivity.class).putExtra("URL", "file://" + saved.getPath());
        activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        saved.delete();
    }

    @Test
    public void savedImageAndBannerShow() throws InterruptedException {
        Bitmap shown = MyCreationActivityTest.shownBitmap(activity.imageView);
        // The ratio must stay 4:3 within 0.01, and the width must be at most 1024, half of the
        // original 2048.
        assertEquals(4.0 / 3, (double) shown.getWidth() / shown.getHeight(), 0.01);
        assertTrue(shown.getWidth() <= 2048 / 2);

        LinearLayout ads = activity.findViewById(R.id.native_ad_container);
        assertEquals("Ad", ((TextView) ads.getChildAt(ads.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void shareButtonsSendThroughTheFileProviderOrToastWhenMissing() {
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(whatsapp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(whatsapp, filter);
        // With checking on, Robolectric refuses to start intents that no registered activity
        // handles, so the second button, whose app is not registered, can reach its not-installed
        // toast path.
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.whatsappButton.performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.velverel.snowphotoeditor.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/20261217_101500.jpg"));
        // The shared text is shareMessage, a newline, "Created By : " and then creatorName.
        assertEquals(CreationStore.shareMessage + "\nCreated By : " + CreationStore.creatorName, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.skypeButton.performClick();
        assertEquals("Skype doesn't installed", ShadowToast.getTextOfLatestToast());
        // Nothing may be started when the target app is missing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Checking is turned off again so the chooser intent can start without a matching
        // activity.
        shadowOf(activity.getApplication()).checkActivities(false);
        activity.shareMoreButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void ratingAtTheThresholdOpensTheStorePageAndUnderItOnlyCloses() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RatingBar stars = findRatingBar((ViewGroup) dialog.getWindow().getDecorView());
        LinearLayout layout = (LinearLayout) stars.getParent();
        // The Submit button is the last child of the layout that holds the stars, the order in
        // which DialogBuilder adds them.
        Button submit = (Button) layout.getChildAt(layout.getChildCount() - 1);

        // Three stars are expected to fall below the screen's threshold, so Submit only closes the
        // dialog and starts nothing.
        stars.setRating(3);
        submit.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Submit dismissed the dialog, so it is shown again for the second try.
        dialog.show();
        stars.setRating(5);
        submit.performClick();
        // Five stars reach the threshold and should open the store page through an ACTION_VIEW
        // intent.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.velverel.snowphotoeditor"), store.getData());
        assertFalse(dialog.isShowing());
    }

    /**
     * Searches depth first and returns the first RatingBar found, or null if the tree has none.
     */
    public static RatingBar findRatingBar(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof RatingBar) {
                return (RatingBar) group.getChildAt(i);
            }
            if (group.getChildAt(i) instanceof ViewGroup) {
                RatingBar found = findRatingBar((ViewGroup) group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void homeOpensMyCreationsAndUpCloses() {
        // The home menu item should open the creations screen and finish this one.
        shadowOf(activity).clickMenuItem(R.id.menu_home);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCreationActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second activity is built from the same intent, because the first is already finishing
        // and so cannot show that up also finishes.
        ShareActivity other = Robolectric.buildActivity(ShareActivity.class, activity.getIntent()).setup().get();
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertTrue(other.isFinishing());
    }
}
