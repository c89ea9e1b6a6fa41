/*
 * Robolectric tests of the snow editor. Each test writes a single-colour PNG into a temporary
 * folder, opens the editor on its file URI, and idles the main looper. It then checks the editor's
 * public bitmaps, fields and views after clicks on effect labels, colour swatches, masks, sliders,
 * menu items and the save button. setUp makes AsyncTask work run inline and grants write storage,
 * so saving is allowed unless a test denies it. ShadowPhotoMedia makes loading decode the file's
 * real pixels. Brightness is compared per pixel through lighter, which sums red, green and blue.
 */
package com.velverel.snowphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ColorPicker;
import com.CreationStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPhotoMedia.class)
public class SnowEditActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // AsyncTask background work then finishes inside execute on the test thread, and idling
        // the main looper delivers its results, so the tests need no waiting.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Granted before any activity is built, so the editor's permission check passes in every
        // test that does not deny it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public Uri photo(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A mid-tone colour, so a white overlay can lighten it and a mask or tint can visibly
        // change the result.
        bitmap.eraseColor(Color.rgb(60, 90, 120));
        // TemporaryFolder deletes the file after each test.
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    public static SnowEditActivity open(Intent intent) {
        // setup() drives create, start and resume, and idle then runs what they posted.
        SnowEditActivity activity = Robolectric.buildActivity(SnowEditActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    public SnowEditActivity open(int width, int height) throws IOException {
        return open(new Intent().putExtra("imageUri", photo(width, height)));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(View view) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // view is wired up.
        assertTrue(view.performClick());
        idle();
    }

    public static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Row-major copy with a stride equal to the width, so index i in two same-sized bitmaps
        // means the same pixel.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** How many pixels of a are lighter than the same pixel of b. */
    public static int lighter(Bitmap a, Bitmap b) {
        int[] pa = pixels(a);
        int[] pb = pixels(b);
        int count = 0;
        for (int i = 0; i < pa.length; i++) {
            // Compares channel sums. For example, (80, 100, 130) sums to 310 and beats (60, 90,
            // 120) at 270, so that pixel counts as lighter.
            if (Color.red(pa[i]) + Color.green(pa[i]) + Color.blue(pa[i]) > Color.red(pb[i]) + Color.green(pb[i]) + Color.blue(pb[i])) {
                count++;
            }
        }
        return count;
    }

    /**
     * At least one pixel got lighter and none got darker, which is what laying snow over the photo
     * should do.
     */
    public static void assertBrightens(Bitmap result, Bitmap photo) {
        assertTrue(lighter(result, photo) > 0);
        assertEquals(0, lighter(photo, result));
    }

    public static Bitmap shown(SnowEditActivity activity) {
        // Assumes the editor's image view holds a BitmapDrawable.
        return ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
    }

    @Test
    public void photoIsScaledAndTheFirstEffectLaidOverIt() throws IOException {
        SnowEditActivity activity = open(3000, 2000);

        // 3000×2000 is scaled so its longer side is 2048: the height becomes 2000 × 2048 / 3000 =
        // 1365.33, truncated to 1365.
        assertEquals(2048, activity.originalBitmap.getWidth());
        assertEquals(1365, activity.originalBitmap.getHeight());
        // The editor is expected to start on the effect named "s5".
        assertEquals("s5", activity.effectName);
        assertEquals(2048, activity.currentSrcBitmap.getWidth());
        assertBrightens(activity.resultBitmap, activity.originalBitmap);
        assertSame(activity.resultBitmap, shown(activity));

        LinearLayout ads = activity.findViewById(R.id.native_ad_container);
        assertEquals("Ad", ((TextView) ads.getChildAt(ads.getChildCount() - 1)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.txtLoading).getVisibility());

        // A square 2100×2100 photo becomes 2048 on both sides.
        assertEquals(2048, open(2100, 2100).originalBitmap.getHeight());
    }

    @Test
    public void photoSharedFromAnotherAppIsOpened() throws IOException {
        // A photo shared from another app arrives as EXTRA_STREAM on an ACTION_SEND intent. At 300
        // wide it is under 2048, so its size is kept.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo(300, 200));
        SnowEditActivity activity = open(send);

        assertEquals(300, activity.originalBitmap.getWidth());
        assertBrightens(activity.resultBitmap, activity.originalBitmap);
    }

    @Test
    public void unreadablePhotoShowsTheFailureText() throws IOException {
        // An empty file with an image name cannot be decoded, so the failure text should show and
        // no original bitmap should exist.
        File notAnImage = folder.newFile("notes.jpg");
        SnowEditActivity activity = open(new Intent().putExtra("imageUri", Uri.fromFile(notAnImage)));

        assertEquals(View.VISIBLE, activity.textView2.getVisibility());
        assertTrue(activity.textView2.getText().toString().startsWith("Failed to upload photo."));
        assertEquals(null, activity.originalBitmap);
    }

    @Test
    public void photoPastThreeToOneIsRefused() throws IOException {
        // 700 / 200 = 3.5, above the 3:1 limit, so the editor should show a toast and finish.
        SnowEditActivity activity = open(700, 200);

        assertEquals("The aspect ratio is not supported!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void everyEffectLabelLoadsItsDrawable() throws IOException {
        // A small photo keeps the 54 effect renders below quick.
        SnowEditActivity activity = open(120, 90);
        Bitmap first = activity.resultBitmap;
        TextView[] labels = {
                activity.tx1, activity.tx2, activity.tx3, activity.tx4, activity.tx5, activity.tx6, activity.tx7,
                activity.tx8, activity.tx9, activity.tx10, activity.tx11, activity.tx12, activity.tx13, activity.tx14,
                activity.tx15, activity.tx16, activity.tx17, activity.tx18, activity.tx19, activity.tx20, activity.tx21,
                activity.tx22, activity.tx23, activity.tx24, activity.tx25, activity.tx26, activity.q1, activity.q2,
                activity.q11, activity.q12, activity.q13, activity.q14, activity.q15, activity.q16, activity.tu1,
                activity.tu2, activity.tu3, activity.tu4, activity.tu5, activity.tu6, activity.tu7, activity.tu8,
                activity.tu9, activity.tu10, activity.tu11, activity.tu12, activity.up1, activity.up2, activity.up3,
                activity.up4, activity.up5, activity.up6, activity.up7, activity.up8};
        // Each label must set a non-zero base drawable, load that same one, brighten the photo and
        // show the new result.
        for (TextView label : labels) {
            click(label);
            assertNotEquals(0, activity.baseDrawableId);
            assertEquals(activity.baseDrawableId, activity.loadedBaseId);
            assertBrightens(activity.resultBitmap, activity.originalBitmap);
            assertSame(activity.resultBitmap, shown(activity));
        }
        // After the loop the last label is current, and its result must differ from the first
        // effect's.
        assertEquals("up8", activity.effectName);
        assertFalse(activity.resultBitmap.sameAs(first));
    }

    @Test
    public void strengthSliderRendersTheLayerAtItsAlpha() throws IOException {
        SnowEditActivity activity = open(300, 200);
        Bitmap full = activity.resultBitmap;

        // setProgress fires the slider's listener as a user drag would, and idle delivers the
        // re-render.
        activity.seekBar.setProgress(60);
        idle();

        assertEquals(60, activity.alpha);
        assertBrightens(activity.resultBitmap, activity.originalBitmap);
        // The full-strength result must be lighter than the alpha-60 one without being darker
        // anywhere, so the lower alpha lies between the photo and the full layer.
        assertBrightens(full, activity.resultBitmap);
        assertSame(activity.resultBitmap, shown(activity));
    }

    @Test
    public void paletteColourDarkensTheLayerAndCol0ResetsIt() throws IOException {
        SnowEditActivity activity = open(300, 200);
        click(activity.buttonColor);
        assertEquals(View.VISIBLE, activity.colorPanel.getVisibility());

        click(activity.colorP2);

        // red.png is a field of #D50000: DARKEN leaves no green or blue in the layer.
        for (int pixel : pixels(activity.currentSrcBitmap)) {
            assertEquals(0, Color.green(pixel));
            assertEquals(0, Color.blue(pixel));
        }
        // DARKEN cannot raise any channel, so no layer pixel may be lighter than the untinted
        // effect.
        assertTrue(lighter(activity.currentSrcBitmap, activity.originalEffectBitmap) == 0);
        assertSame(activity.resultBitmap, shown(activity));

        click(activity.colorP0);
        // colorP0 must restore the layer exactly to the untinted effect.
        assertTrue(activity.originalEffectBitmap.sameAs(activity.currentSrcBitmap));

        click(activity.buttonColorParams);
        assertEquals(View.GONE, activity.colorPanel.getVisibility());
        // Closing the panel must leave the editor not busy.
        assertFalse(activity.isBusy);
    }

    @Test
    public void customColourFromThePickerTintsTheLayer() throws IOException {
        SnowEditActivity activity = open(300, 200);
        click(activity.addColorButton);

        // The picker is found by the "ChromaDialog" tag. The blue bar starting at 255 shows that
        // the editor seeds it with a colour whose blue is full.
        ColorPicker picker = (ColorPicker) activity.getSupportFragmentManager().findFragmentByTag("ChromaDialog");
        assertEquals(255, picker.channelBars[2].getProgress());
        // Each setProgress triggers showColor, so the value label already reads "100" before OK is
        // pressed.
        picker.channelBars[0].setProgress(200);
        picker.channelBars[1].setProgress(100);
        picker.channelBars[2].setProgress(0);
        assertEquals("100", picker.channelValues[1].getText().toString());
        ((AlertDialog) picker.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();

        // After OK the editor is expected to record lastEffect 99 and keep the exact colour the
        // sliders made.
        assertEquals(99, activity.lastEffect);
        assertEquals(Color.rgb(200, 100, 0), activity.overlayColor);
        boolean tinted = false;
        for (int pixel : pixels(activity.currentSrcBitmap)) {
            // Every pixel must stay within the tint, with red at most 200, green at most 100 and
            // blue 0, and at least one pixel must equal it, so the tint is really applied.
            assertTrue(Color.red(pixel) <= 200 && Color.green(pixel) <= 100 && Color.blue(pixel) == 0);
            tinted |= Color.red(pixel) == 200 && Color.green(pixel) == 100;
        }
        assertTrue(tinted);
    }

    @Test
    public void rotateTurnsTheLayerAQuarterEachPress() throws IOException {
        SnowEditActivity activity = open(300, 200);
        Bitmap layer = activity.currentSrcBitmap;
        Bitmap result = activity.resultBitmap;

        // One press turns the layer 90 degrees and changes both the layer and the shown result.
        click(activity.colorRotate);
        assertEquals(90, activity.rotation);
        assertFalse(activity.currentSrcBitmap.sameAs(layer));
        assertFalse(activity.resultBitmap.sameAs(result));
        assertSame(activity.resultBitmap, shown(activity));

        // The plain colour keeps the turn, so the next presses go on from it.
        Bitmap turned = activity.currentSrcBitmap;
        click(activity.buttonColor);
        click(activity.colorP0);
        assertTrue(activity.currentSrcBitmap.sameAs(turned));
        click(activity.buttonColorParams);

        click(activity.colorRotate);
        // Three more presses take the turn from 90 through 180 and 270 to 360, so the layer must
        // match its start again.
        click(activity.colorRotate);
        click(activity.colorRotate);
        assertTrue(activity.currentSrcBitmap.sameAs(layer));
    }

    @Test
    public void maskMultipliesTheLayerAndMa0DropsIt() throws IOException {
        SnowEditActivity activity = open(300, 200);
        Bitmap unmasked = activity.resultBitmap;
        click(activity.buttonMask);
        assertEquals(View.VISIBLE, activity.maskPanel.getVisibility());

        // A mask only multiplies the result, so it may darken but never lighten. Choosing one also
        // reveals the size panel and the rotate button.
        click(activity.ma1);
        Bitmap medium = activity.resultBitmap;
        assertTrue(lighter(unmasked, medium) > 0);
        assertEquals(0, lighter(medium, unmasked));
        assertEquals(View.VISIBLE, activity.sizePanel.getVisibility());
        assertEquals(View.VISIBLE, activity.maskRotate.getVisibility());

        click(activity.mz3);
        // mz3 is expected to load the drawable named "mask1l", which getIdentifier resolves by
        // name, and the larger mask must lighten pixels the medium one covered.
        assertEquals(activity.getResources().getIdentifier("mask1l", "drawable", activity.getPackageName()), activity.loadedMaskId);
        assertTrue(lighter(activity.resultBitmap, medium) > 0);

        Bitmap large = activity.resultBitmap;
        click(activity.maskRotate);
        assertFalse(activity.resultBitmap.sameAs(large));

        click(activity.ma4);
        // ma4 hides the rotate button.
        assertEquals(View.GONE, activity.maskRotate.getVisibility());

        click(activity.ma0);
        // ma0 must bring back the very bitmap object from before masking, not a copy, and show it.
        assertSame(unmasked, activity.resultBitmap);
        assertSame(unmasked, shown(activity));

        click(activity.maskOk);
        assertEquals(View.GONE, activity.maskPanel.getVisibility());
        // OK closes the panel and locks the mask.
        assertTrue(activity.maskLocked);
    }

    @Test
    public void moreRowsShowAfterTheAdAndOnlyOnline() throws IOException {
        SnowEditActivity activity = open(300, 200);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network is saved so it can be restored for the online half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the editor counts as offline, so both "more" buttons should show
        // a toast and keep their extra rows hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity.moreEffects);
        click(activity.moreColor);
        assertEquals("Start Internet Connection !..", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.tx17.getVisibility());
        assertEquals(View.GONE, activity.colorP7.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(activity.moreEffects);
        click(activity.moreColor);
        assertEquals(View.VISIBLE, activity.tx17.getVisibility());
        assertEquals(View.VISIBLE, activity.up8.getVisibility());
        assertEquals(View.VISIBLE, activity.colorP20.getVisibility());
        assertEquals(View.GONE, activity.moreColor.getVisibility());
        // The progress dialog must be dismissed and cleared once the rows are shown.
        assertEquals(null, CreationStore.progressDialog);

        // A second editor shows that the tuning rows open even offline and at once, with no idle.
        SnowEditActivity other = open(300, 200);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        other.moreTuning.performClick();
        assertEquals(View.VISIBLE, other.q16.getVisibility());
    }

    @Test
    public void newLayerTakesTheResultAndRestoreGoesBack() throws IOException {
        SnowEditActivity activity = open(300, 200);
        Bitmap result = activity.resultBitmap;

        // A new layer makes the current result the new original, the same object, and shows the
        // toast "Layer 2".
        shadowOf(activity).clickMenuItem(R.id.action_layer);
        assertSame(result, activity.originalBitmap);
        assertEquals("Layer 2", ShadowToast.getTextOfLatestToast());

        click(activity.tx3);
        assertBrightens(activity.resultBitmap, result);
        shadowOf(activity).clickMenuItem(R.id.action_layer);
        // After another effect, asking for a new layer again is expected to show "Loading..." and
        // leave the original unchanged.
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());
        assertSame(result, activity.originalBitmap);

        shadowOf(activity).clickMenuItem(R.id.action_restore);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Restore original image?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the restore dialog puts back the backup original, shows it and clears
        // newLayer.
        assertSame(activity.originalBackupBitmap, activity.originalBitmap);
        assertSame(activity.originalBackupBitmap, shown(activity));
        assertFalse(activity.newLayer);
    }

    @Test
    public void saveShowsTheFillThenWritesTheJpegAndOpensShare() throws IOException {
        SnowEditActivity activity = open(300, 200);
        // A red tint and a mask are set first, so saving must start from the tinted, masked
        // result.
        click(activity.buttonColor);
        click(activity.colorP2);
        click(activity.buttonColorParams);
        click(activity.buttonMask);
        click(activity.ma2);
        click(activity.maskOk);
        Bitmap masked = activity.resultBitmap;

        // The first save press only shows the fill slider and takes the current result as
        // saveBitmap; the second press writes.
        click(activity.fab);
        assertEquals(View.VISIBLE, activity.sizeSeekbar.getVisibility());
        assertSame(masked, activity.saveBitmap);

        // Progress 200 adds the fill, which must brighten the image and be shown.
        activity.sizeSeekbar.setProgress(200);
        idle();
        assertBrightens(activity.saveBitmap, masked);
        assertSame(activity.saveBitmap, shown(activity));
        // The fill is coloured red like the effect: it raises red alone.
        int[] filled = pixels(activity.saveBitmap);
        int[] before = pixels(masked);
        for (int i = 0; i < filled.length; i++) {
            assertEquals(Color.green(before[i]), Color.green(filled[i]));
            assertEquals(Color.blue(before[i]), Color.blue(filled[i]));
        }

        // The second press writes a single JPEG named as eight digits, an underscore and six
        // digits, at the photo's full 300×200 size.
        click(activity.fab);
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        String[] saved = dir.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].matches("\\d{8}_\\d{6}\\.jpg"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size into options and decodes no pixels.
        BitmapFactory.decodeFile(new File(dir, saved[0]).getPath(), options);
        assertEquals(300, options.outWidth);
        assertEquals(200, options.outHeight);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen receives the saved path as a file URL, and the editor finishes.
        assertEquals("file://" + new File(dir, saved[0]).getPath(), share.getStringExtra("URL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressingThePhotoShowsTheOriginalUntilRelease() throws IOException {
        SnowEditActivity activity = open(300, 200);
        long now = SystemClock.uptimeMillis();

        // Both events use the same time. Pressing shows the original in imageView1 and releasing
        // hides it.
        activity.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, activity.imageView1.getVisibility());
        activity.imageView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(View.GONE, activity.imageView1.getVisibility());
    }

    @Test
    public void backAsksBeforeLeaving() throws IOException {
        SnowEditActivity activity = open(300, 200);
        activity.onBackPressed();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Do you want to exit without saving image ?", dialog.getMessage().toString());
        // Back only asks; the editor finishes once the positive button is pressed.
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedStoragePermissionShowsNeedPermissions() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SnowEditActivity activity = open(300, 200);

        // A denied write permission is expected to lead to request code 0, permissionState 1 and
        // an explanation dialog, and to keep the save button hidden.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(1, activity.permissionState);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You can`t save images. Enable permissions is Settings!", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.fab.isShown());

        // Closing the colour and mask panels must not bring the save button back.
        click(activity.buttonColor);
        click(activity.buttonColorParams);
        assertFalse(activity.fab.isShown());
        click(activity.buttonMask);
        click(activity.maskOk);
        assertFalse(activity.fab.isShown());
    }

    @Test
    public void failedWriteStaysInTheEditorToTryAgain() throws IOException {
        SnowEditActivity activity = open(300, 200);
        File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        // A plain file takes the save folder's path, so the write fails and the editor must stay
        // with the fill slider showing.
        assertTrue(dir.createNewFile());
        click(activity.fab);
        click(activity.fab);

        assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.sizeSeekbar.getVisibility());

        assertTrue(dir.delete());
        // With the blocking file gone and the slider already showing, a single press writes the
        // image and finishes.
        click(activity.fab);
        assertEquals(1, dir.list().length);
        assertTrue(activity.isFinishing());
    }
}
