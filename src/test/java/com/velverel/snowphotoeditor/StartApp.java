/*
 * Runs the real start path from the launch intent to the editor without naming either activity in
 * code. It reads the launcher's class from the manifest and the editor's class from the intent the
 * launcher starts, so it follows whatever those two choose. Background tasks and main-looper posts
 * are forced to finish before the editor's decor view is drawn into a bitmap and saved.
 */
package com.velverel.snowphotoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, under Robolectric: the manifest's launch intent, the chooser
 * answered with the photo given as -Dphoto, the editor with its first effect, and a PNG of its
 * window under target/. Only the README's start command runs it (surefire skips this name).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = ShadowPhotoMedia.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so image loading finishes before the
        // looper is idled below.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Application app = RuntimeEnvironment.getApplication();
        // Granting storage permissions up front lets permission checks pass without a request
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity launcher = Robolectric.buildActivity(start, launch).setup().get();

        Intent chooser = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Without -Dphoto, getProperty returns null and new File(null) throws
        // NullPointerException.
        File photo = new File(System.getProperty("photo"));
        shadowOf(launcher).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent edit = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> editor = Class.forName(edit.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window so the decor view is laid out. Without it the view's width
        // and height stay zero and createBitmap throws.
        Activity activity = Robolectric.buildActivity(editor, edit).setup().visible().get();
        // Runs the tasks posted to the main looper, such as the ad stubs' onAdLoaded callbacks,
        // before the screen is captured.
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The configured display is 411 by 731 dp at xxhdpi (density 3), which is 1233 by 2193
        // pixels.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if target/ does not exist.
        File png = new File("target/editor.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Editor window: " + png);
    }
}
