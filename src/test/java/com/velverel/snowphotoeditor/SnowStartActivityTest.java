/*
 * Checks under Robolectric the activity the manifest launches. At start it opens an image chooser.
 * It hands a picked image to the editor, and it finishes when the pick is cancelled or returns OK
 * with no data. Each test builds the activity through launch() and then answers the chooser by
 * hand through its shadow. Nothing after the chooser runs until receiveResult is called.
 */
package com.velverel.snowphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnowStartActivityTest {

    public SnowStartActivity launch() {
        // The launch intent is resolved from the manifest's MAIN/LAUNCHER entry, so the next line
        // fails if another activity becomes the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velverel.snowphotoeditor");
        assertEquals(SnowStartActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume, so the chooser has already been started when this
        // returns.
        return Robolectric.buildActivity(SnowStartActivity.class, launch).setup().get();
    }

    @Test
    public void launcherOpensTheImageChooserAndHandsThePickToTheEditor() {
        SnowStartActivity activity = launch();
        ShadowActivity start = shadowOf(activity);
        ShadowActivity.IntentForResult chooser = start.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser carries the real pick request inside EXTRA_INTENT, so its action and MIME
        // type are read from there.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertEquals(1, chooser.requestCode);

        Uri photo = Uri.parse("file:///sdcard/DCIM/photo.jpg");
        // receiveResult finds the request code recorded for this started intent and delivers the
        // result through onActivityResult with it.
        start.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(photo));

        Intent edit = start.getNextStartedActivity();
        assertEquals(SnowEditActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is expected to read the picked image under the extra key "imageUri".
        assertEquals(photo, edit.getParcelableExtra("imageUri"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPickFinishes() {
        SnowStartActivity activity = launch();
        ShadowActivity start = shadowOf(activity);
        start.receiveResult(start.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // Drains every remaining started intent and allows only the chooser, so a cancel must
        // never open the editor.
        for (Intent started; (started = start.getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedPickToastsAndFinishes() {
        SnowStartActivity activity = launch();
        ShadowActivity start = shadowOf(activity);
        // RESULT_OK with a null data intent is the failure case, unlike the cancel above.
        start.receiveResult(start.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        // The toast text must match exactly, including the space before the exclamation mark.
        assertEquals("Try Other Image !", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
