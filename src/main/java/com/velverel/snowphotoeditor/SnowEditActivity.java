package com.velverel.snowphotoeditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ColorFormat;
import com.ColorMode;
import com.ColorPicker;
import com.ColorPickerListener;
import com.CreationStore;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.facebook.ads.RewardedVideoAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SnowEditActivity extends AppCompatActivity {

  /** Bitmaps **/
  public Bitmap originalBitmapLessSize;
  /**
   * Current effect drawable, decoded and scaled to a square whose side is the photo's longer edge.
   * BaseLayerTask later overwrites it with the fill drawable.
   */
  public Bitmap effectBitmap;
  /**
   * Square colour-gradient drawable for the chosen palette entry, darkened against the effect
   * layer. ColorEffectTask sets it to null when palette entry 0 removes the colour.
   */
  public Bitmap newOverlay;
  /**
   * Effect layer after darkening with newOverlay or tinting with overlayColor, before it is
   * screened over the photo.
   */
  public Bitmap currentBitmapOverlay;
  /**
   * Fill layer computed by BaseLayerTask from the fill drawable and the current colour choice, in
   * the same way the effect layer is coloured.
   */
  public Bitmap fillBitmap;
  /**
   * The effect layer that is currently composited: plain, coloured or rotated. Mask tasks multiply
   * their mask against it, and RotateImageTask rotates it.
   */
  public Bitmap currentSrcBitmap;
  /**
   * The unrotated, uncoloured effect square from LoadBaseTask. Colour and rotation are rebuilt
   * from it, so repeated edits do not compound on each other.
   */
  public Bitmap originalEffectBitmap;
  /**
   * Snapshot of resultBitmap taken when the fill step is ready. SaveImageTask compresses exactly
   * this bitmap.
   */
  public Bitmap saveBitmap;
  /**
   * Scaled mask drawable for the selected mask shape and size. RotateMaskTask replaces it with a
   * rotated copy, and maskOk releases it.
   */
  public Bitmap maskMoreBitmap;
  /**
   * Photo shown under every composite. It starts as the downscaled photo, and the layer action
   * replaces it with resultBitmap.
   */
  public Bitmap originalBitmap;
  /**
   * Photo plus effect composite before any mask is applied. ma0 shows it again, which drops the
   * mask.
   */
  public Bitmap currentBitmapResult;
  /**
   * Latest displayed composite, including any mask. The layer action and the fill step read it.
   */
  public Bitmap resultBitmap;
  /**
   * Scratch field that holds the most recent rotated copy of an effect layer.
   */
  public Bitmap currentBitmap;
  /**
   * First downscaled photo, kept so the restore action can return to it after layers were added.
   */
  public Bitmap originalBackupBitmap;
  /**
   * Effect layer multiplied by the mask. It is rebuilt on every mask load or mask rotation and
   * cleared by maskOk.
   */
  public Bitmap currentBitmapMask;

  /** Views **/
  public ImageButton addColorButton;
  /**
   * Palette buttons shown from the start. They set lastEffect to 0 through 6, where 0 removes the
   * colour.
   */
  public ImageButton colorP0, colorP1, colorP2, colorP3, colorP4, colorP5, colorP6;
  /**
   * Extra palette row, hidden until showMoreColors runs. It sets lastEffect to 10 through 16.
   */
  public ImageButton colorP7, colorP8, colorP9, colorP10, colorP11, colorP12, colorP13;
  /**
   * Second extra palette row, also hidden until showMoreColors runs. It sets lastEffect to 20
   * through 26.
   */
  public ImageButton colorP14, colorP15, colorP16, colorP17, colorP18, colorP19, colorP20;
  /**
   * Confirm button of the colour panel. It leaves colour mode and sets colorLocked, so palette
   * clicks stop starting tasks.
   */
  public ImageButton buttonColorParams;
  /**
   * Busy indicator. Each task starts spinAnimation on it in onPreExecute and clears it in
   * onPostExecute.
   */
  public ImageButton buttonLoading;
  /**
   * ma0 removes the mask by showing currentBitmapResult again. ma1 to ma5 select mask shapes 1 to
   * 5, loaded first in their medium variant.
   */
  public ImageButton ma0, ma1, ma2, ma3, ma4, ma5;
  /**
   * Size buttons mz1, mz2 and mz3 reload the selected mask with the resource suffix s, m or l.
   */
  public ImageButton mz1, mz2, mz3;
  public ImageButton buttonMask;
  public ImageButton maskOk;
  /**
   * Rotates the effect layer by 90 degrees through RotateImageTask.
   */
  public ImageButton colorRotate;
  /**
   * Rotates the mask by 90 degrees through RotateMaskTask. LoadMaskTask hides it for masks 4 and
   * 5.
   */
  public ImageButton maskRotate;
  public ImageButton buttonColor;
  /**
   * Hidden by BaseLayerTask, together with the other editing controls, once saving begins.
   */
  public ImageButton slideLeft;
  public LinearLayout colorPanel;
  public LinearLayout maskPanel;
  /**
   * Shown in place of mainPanel when the spinner is at position 9. It is also what enableControls
   * and disableControls toggle when secondPanelMode is true.
   */
  public LinearLayout secondPanel;
  /**
   * Holds the mask size buttons. It becomes visible only after a mask loaded and composited
   * successfully.
   */
  public LinearLayout sizePanel;
  public HorizontalScrollView mainPanel;
  /**
   * Effect strength control handled by FilterSeekListener. It stays disabled while the colour or
   * mask panel is open and until an effect has loaded.
   */
  public SeekBar seekBar;
  /**
   * Its visibility marks the fill step: once BaseLayerTask shows it, the next fab press saves
   * instead of preparing the fill again.
   */
  public SeekBar sizeSeekbar;
  /**
   * Filter category picker filled from R.array.filter. Only positions 0 and 9 change the panels.
   */
  public Spinner spinner;
  public FloatingActionButton fab;
  /**
   * Shows the current composite. Its touch listener consumes every event and swaps imageView1 in
   * and out on press and release.
   */
  public ImageView imageView;
  /**
   * Stacked copy of the untouched photo. It is visible only while a finger is down on imageView.
   */
  public ImageView imageView1;

  public TextView colorLoad;
  public TextView moreColor;
  public TextView txLoad;
  public TextView textView2;
  public TextView moreEffects;
  public TextView moreTuning;
  /**
   * Status label for the save flow. It shows FILL, SAVING... or SAVED and stays hidden until
   * BaseLayerTask reveals it.
   */
  public TextView tx0;
  /**
   * tx1 to tx16 are always-visible effect buttons for ids 1 to 16. tx17 to tx26 on the next line
   * are extra ones for ids 17 to 26, hidden until showMoreEffects runs.
   */
  public TextView tx1, tx2, tx3, tx4, tx5, tx6, tx7, tx8, tx9, tx10, tx11, tx12, tx13, tx14, tx15, tx16;
  public TextView tx17, tx18, tx19, tx20, tx21, tx22, tx23, tx24, tx25, tx26;
  /**
   * Effect buttons for ids 37 and 44. They are always visible and drawn in textColor.
   */
  public TextView q1, q2;
  /**
   * Extra effect buttons for ids 111 to 116, hidden until showMoreEffects runs.
   */
  public TextView q11, q12, q13, q14, q15, q16;
  /**
   * Always-visible effect buttons for ids 201 to 212.
   */
  public TextView tu1, tu2, tu3, tu4, tu5, tu6, tu7, tu8, tu9, tu10, tu11, tu12;
  /**
   * Extra effect buttons for ids 251 to 258, hidden until showMoreEffects runs.
   */
  public TextView up1, up2, up3, up4, up5, up6, up7, up8;

  /** State **/
  public int loadedMaskId;
  /**
   * Drawable id of the colour gradient, resolved from colorEffectName with getIdentifier.
   * getIdentifier gives 0 when the name is not found.
   */
  public int colorDrawableId;
  /**
   * Drawable id of the mask to load, set by the shape and size buttons before LoadMaskTask runs.
   */
  public int maskDrawableId;
  /**
   * Drawable id of the selected effect, set by selectEffect and read by LoadBaseTask.
   */
  public int baseDrawableId;
  /**
   * Current colour choice: 0 means no colour, 1 to 6, 10 to 16 and 20 to 26 are palette gradients,
   * and 99 is the picked custom colour. LoadBaseTask and BaseLayerTask reuse it, so the colour
   * carries over when the effect changes.
   */
  public int lastEffect = 0;
  /**
   * Number shown in the layer toast before it is incremented, so the first added layer reads Layer
   * 2. Restore resets it to 2.
   */
  public int numOfLayer = 2;
  /**
   * Paint alpha for every screen composite, from 0 to 255. At 255 the effect layer blends at full
   * strength.
   */
  public int alpha = 255;
  /**
   * Strength of the fill layer, from seekBar2.
   */
  public int fillAlpha;
  /**
   * Selected mask shape, 1 to 5, or 0 before any mask was picked. The size buttons switch on it,
   * and mask ids 4 and 5 get no rotate button.
   */
  public int maskID = 0;
  /**
   * Custom colour applied by tintBitmap and used as the picker's starting colour.
   */
  public int overlayColor = Color.CYAN;
  /**
   * 0 while storage writing is not known to be denied, 1 once it is. At 1 the fab is not shown,
   * and selectEffect offers to open the app settings.
   */
  public int permissionState = 0;
  /**
   * Total rotation of the effect in degrees. It grows by 90 on each RotateImageTask, so three
   * presses give 270, and selectEffect resets it to 0.
   */
  public int rotation = 0;
  /**
   * Last spinner position, set in onItemSelected.
   */
  public int filter;
  /**
   * Save progress marker: BaseLayerTask sets 2 when the fill step is ready, and SaveImageTask sets
   * 3 after a successful write.
   */
  public int saveState;
  /**
   * Id of the last colour gradient that decoded successfully. It is compared with colorDrawableId
   * to decide on the failure toast.
   */
  public int loadedColorId;
  /**
   * Id of the last effect drawable that decoded successfully. It is compared with baseDrawableId
   * to decide on the failure toast.
   */
  public int loadedBaseId;
  /**
   * Width of originalBitmap as captured in onCreate. Every task gets it when constructed and uses
   * it to size square layers.
   */
  public int imageWidth;
  /**
   * Height of originalBitmap as captured in onCreate, paired with imageWidth to pick the longer
   * edge.
   */
  public int imageHeight;
  /**
   * While false, palette clicks start ColorEffectTask. buttonColor clears it and the colour
   * confirm button sets it.
   */
  public boolean colorLocked;
  /**
   * While false, mask shape, size and rotate clicks start tasks. buttonMask clears it and maskOk
   * sets it.
   */
  public boolean maskLocked;
  /**
   * When true, all colours and effects are revealed and the layer action is not limited to one
   * extra layer. The unlock dialog sets it.
   */
  public boolean proVersion;
  /**
   * Read by the layer action. When true, it shows the unlock dialog instead of a Loading toast.
   */
  public boolean displayAds;
  /**
   * Set by selectEffect and cleared when LoadBaseTask finishes. While true, the layer action
   * returns without doing anything.
   */
  public boolean isLoadingNow;
  /**
   * Visibility of menu item 0, applied in onCreateOptionsMenu after invalidateOptionsMenu.
   */
  public boolean showFirstMenuItem = false;
  /**
   * Visibility of menu item 1, applied in onCreateOptionsMenu after invalidateOptionsMenu.
   */
  public boolean showSecondMenuItem = false;
  /**
   * True while the colour panel is open. Effect buttons ignore clicks while it is set, and
   * RotateImageTask and LoadBaseTask clear it when they finish.
   */
  public boolean isBusy = false;
  /**
   * Set when a layer has been added and cleared by restore. Without proVersion it blocks adding
   * another layer.
   */
  public boolean newLayer;
  /**
   * Set by RotateImageTask. It tells the colour code to rotate originalEffectBitmap by rotation
   * before colouring, because that bitmap itself is never rotated.
   */
  public Boolean rotateForEffect = Boolean.FALSE;
  /**
   * When true, enableControls and disableControls only show or hide secondPanel and leave the
   * effect buttons unchanged.
   */
  public Boolean secondPanelMode = Boolean.FALSE;
  /**
   * Drawable name that selectEffect resolves into baseDrawableId.
   */
  public String effectName;
  /**
   * Timestamped name built on each fab press.
   */
  public String saveFilename;
  /**
   * Hex accent colour for the extra effect buttons and the "more" prompts, parsed with
   * Color.parseColor on each use.
   */
  public String base = "#2196F3";
  /**
   * Hex default text colour for the standard effect buttons. selectEffect resets them to it before
   * it marks the chosen one in black.
   */
  public String textColor = "#757575";
  /**
   * Resource name of the colour gradient picked from lastEffect in ColorEffectTask.
   */
  public String colorEffectName;
  public String selectedUri;
  public SharedPreferences preferences;
  public NativeBannerAd nativeBannerAd;
  public RewardedVideoAd rewardedVideoAd;
  public Animation spinAnimation;
  /**
   * Source of the photo: the share stream extra if there is one, otherwise the imageUri extra.
   */
  public Uri imageUri = null;

  /**
   * Returns a new bitmap turned by degrees, with bilinear filtering. A null bitmap passes through
   * as null, which lets RotateMaskTask run before any mask exists. Turning a square such as
   * 2048x2048 by 90 keeps it 2048x2048, so the centring offsets still fit.
   */
  public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
    if (bitmap == null) {
      return null;
    }
    // postRotate turns about the origin. createBitmap then shifts the rotated bounds back to start
    // at 0,0, so no pixels are lost.
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }

  /**
   * Creates the native banner from the ad unit string resource and attaches a listener that fills
   * native_ad_container once an ad arrives. onCreate calls it last, and onDestroy destroys
   * nativeBannerAd.
   */
  public final void loadNativeBannerAd() {
    nativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.fb_native_banner));

    nativeBannerAd.setAdListener(new NativeAdListener() {
      @Override
      public void onMediaDownloaded(Ad ad) {
      }

      @Override
      public void onError(Ad ad, AdError error) {
        // The try guards the lookups in case either label is absent from the layout. On an ad
        // error both the loading and failure labels are hidden, so the container stays empty.
        try {
          findViewById(R.id.txtLoading).setVisibility(View.GONE);
          findViewById(R.id.loadFailed).setVisibility(View.GONE);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      @Override
      public void onAdLoaded(Ad ad) {
        // An invalidated ad is not rendered and the loading label stays visible.
        if (ad.isAdInvalidated()) {
          return;
        }
        try {
          findViewById(R.id.txtLoading).setVisibility(View.GONE);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Renders the banner in the fixed 100 height template and appends it to the container each
        // time an ad loads.
        View adView = NativeBannerAdView.render(SnowEditActivity.this, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100);
        LinearLayout nativeAdContainer = findViewById(R.id.native_ad_container);
        nativeAdContainer.addView(adView);
      }

      @Override
      public void onAdClicked(Ad ad) {
      }

      @Override
      public void onLoggingImpression(Ad ad) {
      }
    });
    nativeBannerAd.loadAd();
  }

  /**
   * Hides the moreColor prompt and reveals the 14 extra palette buttons. The ad callbacks and
   * updateInitialView for proVersion call it.
   */
  public void showMoreColors() {
    moreColor.setVisibility(View.GONE);
    colorP7.setVisibility(View.VISIBLE);
    colorP14.setVisibility(View.VISIBLE);
    colorP8.setVisibility(View.VISIBLE);
    colorP15.setVisibility(View.VISIBLE);
    colorP9.setVisibility(View.VISIBLE);
    colorP16.setVisibility(View.VISIBLE);
    colorP10.setVisibility(View.VISIBLE);
    colorP17.setVisibility(View.VISIBLE);
    colorP11.setVisibility(View.VISIBLE);
    colorP18.setVisibility(View.VISIBLE);
    colorP12.setVisibility(View.VISIBLE);
    colorP19.setVisibility(View.VISIBLE);
    colorP13.setVisibility(View.VISIBLE);
    colorP20.setVisibility(View.VISIBLE);
  }

  /**
   * Returns a copy of b1 with b2 drawn over it in DARKEN mode. For opaque pixels each channel
   * keeps the darker value: b1 (200,200,200) and b2 (50,100,250) give (50,100,200). This is how a
   * colour gradient takes over the light parts of an effect layer.
   */
  public final Bitmap darkenBitmaps(Bitmap b1, Bitmap b2)
  {
    Bitmap bmOverlay;
    try
    {
      // b1 sets the output size and config. If the allocation runs out of memory, the retry uses
      // RGB_565, which needs half the bytes of ARGB_8888 and has no alpha.
      bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
    }
    catch (OutOfMemoryError e)
    {
      bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), Bitmap.Config.RGB_565);
    }
    catch (Exception e)
    {
      // Any other failure, such as a null b1 whose getWidth throws, returns null. b2 is drawn
      // outside the try, so it must be non-null.
      return null;
    }

    Canvas canvas = new Canvas(bmOverlay);
    // The first draw copies b1 unchanged, and the DARKEN paint only affects the second draw.
    canvas.drawBitmap(b1, 0, 0, null);
    Paint paint = new Paint();
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
    canvas.drawBitmap(b2, 0, 0, paint);
    return bmOverlay;
  }

  /**
   * Returns a copy of b with the whole canvas darkened toward overlayColor. With the default cyan
   * (0,255,255), a pixel (200,200,200) becomes (0,200,200). Fully transparent pixels of b take the
   * overlay colour, because DARKEN over an empty destination keeps the source.
   */
  public final Bitmap tintBitmap(Bitmap b)
  {
    Bitmap bmOverlay;
    try
    {
      // Same allocation rule as darkenBitmaps: b's size and config, falling back to RGB_565 on
      // out-of-memory, or returning null on other exceptions.
      bmOverlay = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
    }
    catch (OutOfMemoryError e)
    {
      bmOverlay = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.RGB_565);
    }
    catch (Exception e)
    {
      return null;
    }

    Canvas canvas = new Canvas(bmOverlay);
    canvas.drawBitmap(b, 0, 0, null);
    // drawColor covers the full bitmap, so the tint is uniform and needs no second bitmap.
    // Changing overlayColor only affects later calls.
    canvas.drawColor(overlayColor, PorterDuff.Mode.DARKEN);
    return bmOverlay;
  }

  //Add overlay with screen effect
  public final Bitmap screenLayersAt(Bitmap b1, Bitmap b2, int xOffset, int yOffset, int a)
  {
    Bitmap bmOverlay;
    try
    {
      // The output takes b1's size, so any part of b2 that falls outside b1 at a negative offset
      // is clipped. For a 2048x1536 photo with yOffset -256, the top and bottom 256 rows of the
      // 2048 square are cut.
      bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
    }
    catch (OutOfMemoryError e)
    {
      bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), Bitmap.Config.RGB_565);
    }
    catch (Exception e)
    {
      return null;
    }

    Canvas canvas = new Canvas(bmOverlay);
    canvas.drawBitmap(b1, 0, 0, null);
    Paint paint = new Paint();
    // SCREEN computes 1-(1-a)(1-b) per channel. Black in the effect leaves the photo unchanged and
    // white gives white, so 0.5 over 0.5 gives 0.75.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    // The paint alpha scales how much of b2 is screened in: 0 leaves b1 as it is and 255 applies
    // b2 fully.
    paint.setAlpha(a);
    // Unlike screenLayersSafe, a failure while drawing b2 is not caught here and propagates to the
    // calling task.
    canvas.drawBitmap(b2, xOffset, yOffset, paint);
    return bmOverlay;
  }

  /**
   * Returns a copy of b1 multiplied channel by channel with b2, both drawn at 0,0. White in b2
   * keeps b1, black makes it black, and 0.8 times 0.5 gives 0.4. The mask tasks use it to cut the
   * effect layer with a mask of the same square size.
   */
  public final Bitmap multiplyLayers(Bitmap b1, Bitmap b2)
  {
    Bitmap bmOverlay;
    try
    {
      // b1 decides the size and config. The RGB_565 fallback halves memory on out-of-memory, and
      // other exceptions return null.
      bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
    }
    catch (OutOfMemoryError e)
    {
      bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), Bitmap.Config.RGB_565);
    }
    catch (Exception e)
    {
      return null;
    }

    Canvas canvas = new Canvas(bmOverlay);
    canvas.drawBitmap(b1, 0, 0, null);
    Paint paint = new Paint();
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
    canvas.drawBitmap(b2, 0, 0, paint);
    return bmOverlay;
  }

  /**
   * Same screen composite as screenLayersAt, except that an exception while drawing b2 is printed
   * and swallowed. A null b2 therefore yields an unaltered copy of b1 instead of an error.
   */
  public final Bitmap screenLayersSafe(Bitmap b1, Bitmap b2, int xOffset, int yOffset, int a) {
    Bitmap bmOverlay;
    try {
      // Allocation follows the same pattern as the other blend helpers: b1's config first, then
      // RGB_565 after out-of-memory, and null for other exceptions.
      bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
    } catch (OutOfMemoryError e) {
      bmOverlay = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), Bitmap.Config.RGB_565);
    } catch (Exception e) {
      return null;
    }
    Canvas canvas = new Canvas(bmOverlay);
    canvas.drawBitmap(b1, 0, 0, null);
    Paint paint = new Paint();
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
    paint.setAlpha(a);
    // Only the overlay draw is guarded. The b1 copy above has already been made, so the caller
    // still gets a photo-sized bitmap.
    try {
      canvas.drawBitmap(b2, xOffset, yOffset, paint);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return bmOverlay;
  }

  /**
   * Downscales only when the longer edge reaches limit, keeping the aspect ratio. For example,
   * 4000x3000 with limit 2048 gives 2048x1536, 3000x4000 gives 1536x2048, and 4000x4000 gives
   * 2048x2048. When no scaling happens, the same instance is returned and not a copy.
   */
  public Bitmap scaleToLimit(Bitmap bitmap, int limit) {
    // Width over height as a float. The narrow side is computed from it and truncated by the int
    // cast.
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    float aspect = (float) width / height;

    // Landscape branch. The strict less-than means a width exactly at limit is still passed to
    // createScaledBitmap, for example 2048x1000 gives 2048x1000.
    if (width > height) {
      if (width < limit) return bitmap;

      // The height is limit over aspect. For 4000x3000 the aspect is 1.333, so 2048/1.333
      // truncates to 1536.
      return Bitmap.createScaledBitmap(bitmap, limit, (int) (limit / aspect), true);
    }
    // Portrait and square images scale only when the height reaches limit. 1000x1500 stays as it
    // is, and 3000x4000 becomes 1536 (2048*0.75) by 2048.
    return height >= width && height >= limit
        ? Bitmap.createScaledBitmap(bitmap, (int) (limit * aspect), limit, true) : bitmap;
  }

  /**
   * Used when the mask panel opens. Disabled buttons deliver no clicks, so no effect load can
   * replace currentSrcBitmap while a mask is being edited; the effect buttons check isBusy, and
   * buttonMask does not set it. enableControls reverses this when maskOk is pressed.
   */
  public void disableControls()
  {
    // In secondPanelMode only secondPanel is hidden and the effect buttons keep their enabled
    // state.
    if (secondPanelMode) {
      secondPanel.setVisibility(View.GONE);
      return;
    }
    tx1.setEnabled(false);
    tx2.setEnabled(false);
    tx3.setEnabled(false);
    tx4.setEnabled(false);
    tx5.setEnabled(false);
    tx6.setEnabled(false);
    tx7.setEnabled(false);
    tx8.setEnabled(false);
    tx9.setEnabled(false);
    tx10.setEnabled(false);
    tx11.setEnabled(false);
    tx12.setEnabled(false);
    tx13.setEnabled(false);
    tx14.setEnabled(false);
    tx15.setEnabled(false);
    tx16.setEnabled(false);
    q1.setEnabled(false);
    q2.setEnabled(false);
    tx17.setEnabled(false);
    tx18.setEnabled(false);
    tx19.setEnabled(false);
    tx20.setEnabled(false);
    tx21.setEnabled(false);
    tx22.setEnabled(false);
    tx23.setEnabled(false);
    tx24.setEnabled(false);
    tx25.setEnabled(false);
    tx26.setEnabled(false);
    q11.setEnabled(false);
    q12.setEnabled(false);
    q13.setEnabled(false);
    q14.setEnabled(false);
    q15.setEnabled(false);
    q16.setEnabled(false);
    tu1.setEnabled(false);
    tu2.setEnabled(false);
    tu3.setEnabled(false);
    tu4.setEnabled(false);
    tu5.setEnabled(false);
    tu6.setEnabled(false);
    tu7.setEnabled(false);
    tu8.setEnabled(false);
    tu9.setEnabled(false);
    tu10.setEnabled(false);
    tu11.setEnabled(false);
    tu12.setEnabled(false);
    up1.setEnabled(false);
    up2.setEnabled(false);
    up3.setEnabled(false);
    up4.setEnabled(false);
    up5.setEnabled(false);
    up6.setEnabled(false);
    up7.setEnabled(false);
    up8.setEnabled(false);
  }

  // Decodes a drawable, retrying with a larger sample size on out-of-memory (up to 4)
  public final Bitmap decodeResourceSampled(int id, int scale)
  {
    // inSampleSize n decodes at 1/n of the width and height, and the decoder rounds values that
    // are not powers of two down. Retries therefore work at 1, 2, 2 and 4: a 2000-pixel drawable
    // becomes 2000, 1000, 1000 and finally 500 wide.
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = scale;

    try
    {
      // Decodes through the application context's resources. A missing resource, including id 0
      // from a failed getIdentifier, ends as null rather than an error.
      return BitmapFactory.decodeResource(getApplicationContext().getResources(), id, options);
    } catch (OutOfMemoryError e){
      // Recursion adds 1 to the scale on each out-of-memory error, so there are at most four
      // decode attempts, and null is returned after the attempt at 4.
      if (scale != 4)
        return decodeResourceSampled(id, scale + 1);
      return null;
    } catch (Exception e){
      return null;
    }
  }

  public void loadPreferenceFlags() {
    // Binds preferences to this activity's private preference file. SaveImageTask calls this on
    // its background thread after the write.
    preferences = getPreferences(MODE_PRIVATE);
    preferences.getBoolean("saved_rate2", false);
    preferences.getBoolean("saved_follow", false);
    preferences.getBoolean("saved_insta", false);
  }

  /**
   * Hides the moreTuning and moreEffects prompts and reveals the 24 extra effect buttons. The ad
   * callbacks, moreTuning, the unlock dialog and updateInitialView for proVersion call it.
   */
  public void showMoreEffects()
  {
    moreTuning.setVisibility(View.GONE);
    moreEffects.setVisibility(View.GONE);
    tx17.setVisibility(View.VISIBLE);
    tx18.setVisibility(View.VISIBLE);
    tx19.setVisibility(View.VISIBLE);
    tx20.setVisibility(View.VISIBLE);
    tx21.setVisibility(View.VISIBLE);
    tx22.setVisibility(View.VISIBLE);
    tx23.setVisibility(View.VISIBLE);
    tx24.setVisibility(View.VISIBLE);
    tx25.setVisibility(View.VISIBLE);
    tx26.setVisibility(View.VISIBLE);
    q11.setVisibility(View.VISIBLE);
    q12.setVisibility(View.VISIBLE);
    q13.setVisibility(View.VISIBLE);
    q14.setVisibility(View.VISIBLE);
    q15.setVisibility(View.VISIBLE);
    q16.setVisibility(View.VISIBLE);
    up1.setVisibility(View.VISIBLE);
    up2.setVisibility(View.VISIBLE);
    up3.setVisibility(View.VISIBLE);
    up4.setVisibility(View.VISIBLE);
    up5.setVisibility(View.VISIBLE);
    up6.setVisibility(View.VISIBLE);
    up7.setVisibility(View.VISIBLE);
    up8.setVisibility(View.VISIBLE);
  }

  //Filters
  public void selectEffect(int id)
  {
    // isLoadingNow stays true until LoadBaseTask finishes. After selectEffect(999) from the layer
    // or restore action, no task is started, so the layer action stays inert until an effect
    // button runs LoadBaseTask.
    isLoadingNow = true;
    // A new effect starts unrotated, so the colour code stops re-rotating originalEffectBitmap
    // until RotateImageTask is used again.
    rotateForEffect = Boolean.FALSE;
    rotation = 0;

    // Every label returns to the light typeface first, so that only the selected label is restyled
    // after the switch below.
    tx1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx2.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx3.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx4.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx5.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx6.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx7.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx8.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx9.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx10.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx11.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx12.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx13.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx14.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx15.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx16.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    q1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    q2.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    tx17.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx18.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx19.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx20.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx21.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx22.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx23.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx24.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx25.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tx26.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    q11.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    q12.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    q13.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    q14.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    q15.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    q16.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    tu1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu2.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu3.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu4.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu5.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu6.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu7.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu8.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu9.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu10.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu11.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    tu12.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    up1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    up2.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    up3.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    up4.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    up5.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    up6.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    up7.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    up8.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    // Standard buttons go back to textColor and extra buttons to base. Only the chosen label is
    // then set to black.
    tx1.setTextColor(Color.parseColor(textColor));
    tx2.setTextColor(Color.parseColor(textColor));
    tx3.setTextColor(Color.parseColor(textColor));
    tx4.setTextColor(Color.parseColor(textColor));
    tx5.setTextColor(Color.parseColor(textColor));
    tx6.setTextColor(Color.parseColor(textColor));
    tx7.setTextColor(Color.parseColor(textColor));
    tx8.setTextColor(Color.parseColor(textColor));
    tx9.setTextColor(Color.parseColor(textColor));
    tx10.setTextColor(Color.parseColor(textColor));
    tx11.setTextColor(Color.parseColor(textColor));
    tx12.setTextColor(Color.parseColor(textColor));
    tx13.setTextColor(Color.parseColor(textColor));
    tx14.setTextColor(Color.parseColor(textColor));
    tx15.setTextColor(Color.parseColor(textColor));
    tx16.setTextColor(Color.parseColor(textColor));

    q1.setTextColor(Color.parseColor(textColor));
    q2.setTextColor(Color.parseColor(textColor));

    tu1.setTextColor(Color.parseColor(textColor));
    tu2.setTextColor(Color.parseColor(textColor));
    tu3.setTextColor(Color.parseColor(textColor));
    tu4.setTextColor(Color.parseColor(textColor));
    tu5.setTextColor(Color.parseColor(textColor));
    tu6.setTextColor(Color.parseColor(textColor));
    tu7.setTextColor(Color.parseColor(textColor));
    tu8.setTextColor(Color.parseColor(textColor));
    tu9.setTextColor(Color.parseColor(textColor));
    tu10.setTextColor(Color.parseColor(textColor));
    tu11.setTextColor(Color.parseColor(textColor));
    tu12.setTextColor(Color.parseColor(textColor));

    tx17.setTextColor(Color.parseColor(base));
    tx18.setTextColor(Color.parseColor(base));
    tx19.setTextColor(Color.parseColor(base));
    tx20.setTextColor(Color.parseColor(base));
    tx21.setTextColor(Color.parseColor(base));
    tx22.setTextColor(Color.parseColor(base));
    tx23.setTextColor(Color.parseColor(base));
    tx24.setTextColor(Color.parseColor(base));
    tx25.setTextColor(Color.parseColor(base));
    tx26.setTextColor(Color.parseColor(base));

    q11.setTextColor(Color.parseColor(base));
    q12.setTextColor(Color.parseColor(base));
    q13.setTextColor(Color.parseColor(base));
    q14.setTextColor(Color.parseColor(base));
    q15.setTextColor(Color.parseColor(base));
    q16.setTextColor(Color.parseColor(base));

    up1.setTextColor(Color.parseColor(base));
    up2.setTextColor(Color.parseColor(base));
    up3.setTextColor(Color.parseColor(base));
    up4.setTextColor(Color.parseColor(base));
    up5.setTextColor(Color.parseColor(base));
    up6.setTextColor(Color.parseColor(base));
    up7.setTextColor(Color.parseColor(base));
    up8.setTextColor(Color.parseColor(base));

    // With proVersion the colour and mask buttons are shown for any id, and the fab only when
    // storage permission is not denied.
    if(proVersion)
    {
      if(permissionState == 0)fab.show();
      buttonColor.setVisibility(View.VISIBLE);
      buttonMask.setVisibility(View.VISIBLE);
    }
    else
    {
      // For the free ids listed here (1 to 16, 37, 44, 201 to 212 and 999) the colour and mask
      // buttons appear even when permission is denied. For the extra ids they appear only when
      // permissionState is 0.
      if (id == 1 || id == 2 || id == 3 || id == 4 || id == 5 ||id == 6 || id == 7 || id == 8 || id == 9 || id == 10
          || id == 11 || id == 12 || id == 13 || id == 14 || id == 15 || id == 16 ||id == 999
          || id == 37 || id == 44 || id == 201 || id == 202 || id == 203 || id == 204 || id == 205 ||
          id == 206 || id == 207 || id == 208 || id == 209 || id == 210 || id == 211 || id == 212 )
      {
        if(permissionState == 0)fab.show();
        buttonColor.setVisibility(View.VISIBLE);
        buttonMask.setVisibility(View.VISIBLE);
      }
      else
      {
        if(permissionState == 0)
        {
          fab.show();
          buttonMask.setVisibility(View.VISIBLE);
          buttonColor.setVisibility(View.VISIBLE);
        }
      }
    }

    // Both menu items are made visible even for id 999. The layer and restore actions then hide
    // them again and call invalidateOptionsMenu themselves.
    showSecondMenuItem = true;
    showFirstMenuItem = true;
    invalidateOptionsMenu();

    // Shown each time an effect is selected while permission is denied. Enable opens this app's
    // details screen in settings and finishes the activity, so the photo has to be opened again.
    if(permissionState == 1)
    {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle("Need permissions");
      dialog.setMessage("You can`t save images. Enable permissions is Settings!");
      dialog.setCancelable(false);
      dialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          Intent intent = new Intent();
          intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
          // FLAG_ACTIVITY_NEW_TASK is required because the settings screen is started from the
          // application context rather than from the activity.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
          intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
          getApplicationContext().startActivity(intent);
          Toast.makeText(getApplicationContext(),"Add photo again",Toast.LENGTH_LONG).show();
          finish();
        }
      });
      dialog.setNegativeButton("No", null);
      dialog.show();
    }

    TextView selectedView;
    // Maps each button id to a drawable name and its label. The names do not follow the ids in
    // order (id 1 gives s5). Unknown ids, including 999, return here, so baseDrawableId keeps the
    // previous effect.
    switch (id)
    {
      case 1: effectName = "s5"; selectedView = tx1; break;
      case 2: effectName = "s1"; selectedView = tx2; break;
      case 3: effectName = "s6"; selectedView = tx3; break;
      case 4: effectName = "s2"; selectedView = tx4; break;
      case 5: effectName = "s8"; selectedView = tx5; break;
      case 6: effectName = "s3"; selectedView = tx6; break;
      case 7: effectName = "s10"; selectedView = tx7; break;
      case 8: effectName = "s4"; selectedView = tx8; break;
      case 9: effectName = "s13"; selectedView = tx9; break;
      case 10: effectName = "s7"; selectedView = tx10; break;
      case 11: effectName = "s14"; selectedView = tx11; break;
      case 12: effectName = "s9"; selectedView = tx12; break;
      case 13: effectName = "s15"; selectedView = tx13; break;
      case 14: effectName = "s11"; selectedView = tx14; break;
      case 15: effectName = "s16"; selectedView = tx15; break;
      case 16: effectName = "s12"; selectedView = tx16; break;

      case 17: effectName = "sp1"; selectedView = tx17; break;
      case 18: effectName = "sp2"; selectedView = tx18; break;
      case 19: effectName = "sp3"; selectedView = tx19; break;
      case 20: effectName = "sp4"; selectedView = tx20; break;
      case 21: effectName = "sp5"; selectedView = tx21; break;
      case 22: effectName = "sp6"; selectedView = tx22; break;
      case 23: effectName = "sp7"; selectedView = tx23; break;
      case 24: effectName = "sp8"; selectedView = tx24; break;
      case 25: effectName = "sp9"; selectedView = tx25; break;
      case 26: effectName = "sp10"; selectedView = tx26; break;

      case 37: effectName = "q1"; selectedView = q1; break;
      case 44: effectName = "q2"; selectedView = q2; break;

      case 111: effectName = "q11"; selectedView = q11; break;
      case 112: effectName = "q12"; selectedView = q12; break;
      case 113: effectName = "q13"; selectedView = q13; break;
      case 114: effectName = "q14"; selectedView = q14; break;
      case 115: effectName = "q15"; selectedView = q15; break;
      case 116: effectName = "q16"; selectedView = q16; break;

      case 201: effectName = "u1"; selectedView = tu1; break;
      case 202: effectName = "u2"; selectedView = tu2; break;
      case 203: effectName = "u3"; selectedView = tu3; break;
      case 204: effectName = "u4"; selectedView = tu4; break;
      case 205: effectName = "u5"; selectedView = tu5; break;
      case 206: effectName = "u6"; selectedView = tu6; break;
      case 207: effectName = "u7"; selectedView = tu7; break;
      case 208: effectName = "u8"; selectedView = tu8; break;
      case 209: effectName = "u9"; selectedView = tu9; break;
      case 210: effectName = "u10"; selectedView = tu10; break;
      case 211: effectName = "u11"; selectedView = tu11; break;
      case 212: effectName = "u12"; selectedView = tu12; break;

      case 251: effectName = "up1"; selectedView = up1; break;
      case 252: effectName = "up2"; selectedView = up2; break;
      case 253: effectName = "up3"; selectedView = up3; break;
      case 254: effectName = "up4"; selectedView = up4; break;
      case 255: effectName = "up5"; selectedView = up5; break;
      case 256: effectName = "up6"; selectedView = up6; break;
      case 257: effectName = "up7"; selectedView = up7; break;
      case 258: effectName = "up8"; selectedView = up8; break;

      default:
        return;
    }
    // Black marks the selected effect, until the next call resets all labels.
    selectedView.setTextColor(Color.parseColor("#000000"));
    selectedView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    // getIdentifier returns 0 when no drawable has that name. LoadBaseTask then gets a null decode
    // and shows its failure path.
    baseDrawableId = getApplicationContext().getResources().getIdentifier(effectName, "drawable", getApplicationContext().getPackageName());
  }

  public void setOverlayColor(int color) {
    overlayColor = color;
  }

  /**
   * Mirror of disableControls, called by maskOk. In secondPanelMode only secondPanel is shown
   * again.
   */
  public void enableControls()
  {
    if (secondPanelMode) {
      secondPanel.setVisibility(View.VISIBLE);
      return;
    }
    tx1.setEnabled(true);
    tx2.setEnabled(true);
    tx3.setEnabled(true);
    tx4.setEnabled(true);
    tx5.setEnabled(true);
    tx6.setEnabled(true);
    tx7.setEnabled(true);
    tx8.setEnabled(true);
    tx9.setEnabled(true);
    tx10.setEnabled(true);
    tx11.setEnabled(true);
    tx12.setEnabled(true);
    tx13.setEnabled(true);
    tx14.setEnabled(true);
    tx15.setEnabled(true);
    tx16.setEnabled(true);
    q1.setEnabled(true);
    q2.setEnabled(true);
    tx17.setEnabled(true);
    tx18.setEnabled(true);
    tx19.setEnabled(true);
    tx20.setEnabled(true);
    tx21.setEnabled(true);
    tx22.setEnabled(true);
    tx23.setEnabled(true);
    tx24.setEnabled(true);
    tx25.setEnabled(true);
    tx26.setEnabled(true);
    q11.setEnabled(true);
    q12.setEnabled(true);
    q13.setEnabled(true);
    q14.setEnabled(true);
    q15.setEnabled(true);
    q16.setEnabled(true);
    tu1.setEnabled(true);
    tu2.setEnabled(true);
    tu3.setEnabled(true);
    tu4.setEnabled(true);
    tu5.setEnabled(true);
    tu6.setEnabled(true);
    tu7.setEnabled(true);
    tu8.setEnabled(true);
    tu9.setEnabled(true);
    tu10.setEnabled(true);
    tu11.setEnabled(true);
    tu12.setEnabled(true);
    up1.setEnabled(true);
    up2.setEnabled(true);
    up3.setEnabled(true);
    up4.setEnabled(true);
    up5.setEnabled(true);
    up6.setEnabled(true);
    up7.setEnabled(true);
    up8.setEnabled(true);
  }

  /**
   * Hides the two loading labels. With proVersion everything is revealed at once; otherwise the
   * three "more" prompts appear, and they reveal the extra rows after an ad or, for moreTuning,
   * directly.
   */
  public void updateInitialView() {
    colorLoad.setVisibility(View.GONE);
    txLoad.setVisibility(View.GONE);

    if(proVersion)
    {
      showMoreColors();
      showMoreEffects();
      return;
    }
    moreColor.setVisibility(View.VISIBLE);
    moreEffects.setVisibility(View.VISIBLE);
    moreTuning.setVisibility(View.VISIBLE);
  }

  @Override
  public void onBackPressed()
  {
    // Back asks for confirmation before finishing. No finishes nothing and only dismisses the
    // dialog.
    new android.app.AlertDialog.Builder(this)
        .setMessage("Do you want to exit without saving image ?")
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            finish();
          }
        })
        .setNegativeButton(android.R.string.no, null)
        .show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_snow);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // The fab stays hidden until selectEffect shows it. LoadBaseTask hides it again if the effect
    // fails to load.
    fab = findViewById(R.id.fab);
    fab.hide();

    // The request with code 0 is made only when no rationale is due. Either way permissionState
    // becomes 1 straight away while permission is denied, and onRequestPermissionsResult resets it
    // to 0 if the user grants it.
    int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
      }
      if (permissionCheck == PackageManager.PERMISSION_DENIED) {
        fab.hide();
        permissionState = 1;
      }
    }

    // One animation instance, passed to every task and started and cleared on buttonLoading.
    spinAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_center);

    tx0 = this.findViewById(R.id.tx0);

    tx1 = this.findViewById(R.id.tx1);
    tx2 = this.findViewById(R.id.tx2);
    tx3 = this.findViewById(R.id.tx3);
    tx4 = this.findViewById(R.id.tx4);
    tx5 = this.findViewById(R.id.tx5);
    tx6 = this.findViewById(R.id.tx6);
    tx7 = this.findViewById(R.id.tx7);
    tx8 = this.findViewById(R.id.tx8);
    tx9 = this.findViewById(R.id.tx9);
    tx10 = this.findViewById(R.id.tx10);
    tx11 = this.findViewById(R.id.tx11);
    tx12 = this.findViewById(R.id.tx12);
    tx13 = this.findViewById(R.id.tx13);
    tx14 = this.findViewById(R.id.tx14);
    tx15 = this.findViewById(R.id.tx15);
    tx16 = this.findViewById(R.id.tx16);

    q1 = this.findViewById(R.id.q1);
    q2 = this.findViewById(R.id.q2);

    tu1 = this.findViewById(R.id.tu1);
    tu2 = this.findViewById(R.id.tu2);
    tu3 = this.findViewById(R.id.tu3);
    tu4 = this.findViewById(R.id.tu4);
    tu5 = this.findViewById(R.id.tu5);
    tu6 = this.findViewById(R.id.tu6);
    tu7 = this.findViewById(R.id.tu7);
    tu8 = this.findViewById(R.id.tu8);
    tu9 = this.findViewById(R.id.tu9);
    tu10 = this.findViewById(R.id.tu10);
    tu11 = this.findViewById(R.id.tu11);
    tu12 = this.findViewById(R.id.tu12);

    up1 = this.findViewById(R.id.up1);
    up2 = this.findViewById(R.id.up2);
    up3 = this.findViewById(R.id.up3);
    up4 = this.findViewById(R.id.up4);
    up5 = this.findViewById(R.id.up5);
    up6 = this.findViewById(R.id.up6);
    up7 = this.findViewById(R.id.up7);
    up8 = this.findViewById(R.id.up8);

    textView2 = this.findViewById(R.id.textView2);
    moreColor = findViewById(R.id.colorMore);
    moreEffects = findViewById(R.id.txMore);
    moreTuning = findViewById(R.id.tuMore);

    tx17 = this.findViewById(R.id.tx17);
    tx18 = this.findViewById(R.id.tx18);
    tx19 = this.findViewById(R.id.tx19);
    tx20 = this.findViewById(R.id.tx20);
    tx21 = this.findViewById(R.id.tx21);
    tx22 = this.findViewById(R.id.tx22);
    tx23 = this.findViewById(R.id.tx23);
    tx24 = this.findViewById(R.id.tx24);
    tx25 = this.findViewById(R.id.tx25);
    tx26 = this.findViewById(R.id.tx26);

    q11 = this.findViewById(R.id.q11);
    q12 = this.findViewById(R.id.q12);
    q13 = this.findViewById(R.id.q13);
    q14 = this.findViewById(R.id.q14);
    q15 = this.findViewById(R.id.q15);
    q16 = this.findViewById(R.id.q16);

    txLoad = this.findViewById(R.id.txLoad);
    colorLoad = this.findViewById(R.id.colorLoad);

    // tx0 starts black, while effect labels use textColor or base, matching the styling that
    // selectEffect reapplies.
    tx0.setTextColor(Color.parseColor("#000000"));
    tx1.setTextColor(Color.parseColor(textColor));
    tx2.setTextColor(Color.parseColor(textColor));
    tx3.setTextColor(Color.parseColor(textColor));
    tx4.setTextColor(Color.parseColor(textColor));
    tx5.setTextColor(Color.parseColor(textColor));
    tx6.setTextColor(Color.parseColor(textColor));
    tx7.setTextColor(Color.parseColor(textColor));
    tx8.setTextColor(Color.parseColor(textColor));
    tx9.setTextColor(Color.parseColor(textColor));
    tx10.setTextColor(Color.parseColor(textColor));
    tx11.setTextColor(Color.parseColor(textColor));
    tx12.setTextColor(Color.parseColor(textColor));
    tx13.setTextColor(Color.parseColor(textColor));
    tx14.setTextColor(Color.parseColor(textColor));
    tx15.setTextColor(Color.parseColor(textColor));
    tx16.setTextColor(Color.parseColor(textColor));

    q1.setTextColor(Color.parseColor(textColor));
    q2.setTextColor(Color.parseColor(textColor));

    moreColor.setTextColor(Color.parseColor("#ffffff"));

    tu1.setTextColor(Color.parseColor(textColor));
    tu2.setTextColor(Color.parseColor(textColor));
    tu3.setTextColor(Color.parseColor(textColor));
    tu4.setTextColor(Color.parseColor(textColor));
    tu5.setTextColor(Color.parseColor(textColor));
    tu6.setTextColor(Color.parseColor(textColor));
    tu7.setTextColor(Color.parseColor(textColor));
    tu8.setTextColor(Color.parseColor(textColor));
    tu9.setTextColor(Color.parseColor(textColor));
    tu10.setTextColor(Color.parseColor(textColor));
    tu11.setTextColor(Color.parseColor(textColor));
    tu12.setTextColor(Color.parseColor(textColor));

    tx17.setTextColor(Color.parseColor(base));
    tx18.setTextColor(Color.parseColor(base));
    tx19.setTextColor(Color.parseColor(base));
    tx20.setTextColor(Color.parseColor(base));
    tx21.setTextColor(Color.parseColor(base));
    tx22.setTextColor(Color.parseColor(base));
    tx23.setTextColor(Color.parseColor(base));
    tx24.setTextColor(Color.parseColor(base));
    tx25.setTextColor(Color.parseColor(base));
    tx26.setTextColor(Color.parseColor(base));

    q11.setTextColor(Color.parseColor(base));
    q12.setTextColor(Color.parseColor(base));
    q13.setTextColor(Color.parseColor(base));
    q14.setTextColor(Color.parseColor(base));
    q15.setTextColor(Color.parseColor(base));
    q16.setTextColor(Color.parseColor(base));

    up1.setTextColor(Color.parseColor(base));
    up2.setTextColor(Color.parseColor(base));
    up3.setTextColor(Color.parseColor(base));
    up4.setTextColor(Color.parseColor(base));
    up5.setTextColor(Color.parseColor(base));
    up6.setTextColor(Color.parseColor(base));
    up7.setTextColor(Color.parseColor(base));
    up8.setTextColor(Color.parseColor(base));

    moreEffects.setTextColor(Color.parseColor(base));
    moreTuning.setTextColor(Color.parseColor(base));

    txLoad.setTextColor(Color.parseColor(base));

    colorPanel = this.findViewById(R.id.colorPanel);

    buttonColorParams = this.findViewById(R.id.buttonColorOk);

    addColorButton = this.findViewById(R.id.add_col);

    colorP0 = findViewById(R.id.col0);
    colorP1 = findViewById(R.id.col1);
    colorP2 = findViewById(R.id.col2);
    colorP3 = findViewById(R.id.col3);
    colorP4 = findViewById(R.id.col4);
    colorP5 = findViewById(R.id.col5);
    colorP6 = findViewById(R.id.col6);

    colorP7 = findViewById(R.id.col0a);
    colorP8 = findViewById(R.id.col1a);
    colorP9 = findViewById(R.id.col2a);
    colorP10 = findViewById(R.id.col3a);
    colorP11 = findViewById(R.id.col4a);
    colorP12 = findViewById(R.id.col5a);
    colorP13 = findViewById(R.id.col6a);

    colorP14 = findViewById(R.id.col0b);
    colorP15 = findViewById(R.id.col1b);
    colorP16 = findViewById(R.id.col2b);
    colorP17 = findViewById(R.id.col3b);
    colorP18 = findViewById(R.id.col4b);
    colorP19 = findViewById(R.id.col5b);
    colorP20 = findViewById(R.id.col6b);

    spinner = findViewById(R.id.spinner);
    mainPanel = findViewById(R.id.mainPanel);
    secondPanel = findViewById(R.id.secondPanel);
    sizePanel = findViewById(R.id.sizePanel);
    maskPanel = findViewById(R.id.maskPanel);
    colorRotate = this.findViewById(R.id.buttonRotation);
    buttonColor = findViewById(R.id.buttonColor);
    buttonLoading = findViewById(R.id.Loading);
    buttonMask = findViewById(R.id.buttonMask);
    maskRotate = this.findViewById(R.id.buttonRotMask);
    maskOk = this.findViewById(R.id.buttonMaskOk);

    slideLeft = this.findViewById(R.id.slidePrev);

    ma0 = findViewById(R.id.ma0);
    ma1 = findViewById(R.id.ma1);
    ma2 = findViewById(R.id.ma2);
    ma3 = findViewById(R.id.ma3);
    ma4 = findViewById(R.id.ma4);
    ma5 = findViewById(R.id.ma5);

    mz1 = findViewById(R.id.mz1);
    mz2 = findViewById(R.id.mz2);
    mz3 = findViewById(R.id.mz3);

    // Extra palette and effect rows start hidden. updateInitialView runs after this, so for
    // proVersion it reveals them again.
    secondPanel.setVisibility(View.GONE);
    textView2.setVisibility(View.GONE);
    colorP7.setVisibility(View.GONE);
    colorP8.setVisibility(View.GONE);
    colorP9.setVisibility(View.GONE);
    colorP10.setVisibility(View.GONE);
    colorP11.setVisibility(View.GONE);
    colorP12.setVisibility(View.GONE);
    colorP13.setVisibility(View.GONE);

    colorP14.setVisibility(View.GONE);
    colorP15.setVisibility(View.GONE);
    colorP16.setVisibility(View.GONE);
    colorP17.setVisibility(View.GONE);
    colorP18.setVisibility(View.GONE);
    colorP19.setVisibility(View.GONE);
    colorP20.setVisibility(View.GONE);

    tx17.setVisibility(View.GONE);
    tx18.setVisibility(View.GONE);
    tx19.setVisibility(View.GONE);
    tx20.setVisibility(View.GONE);
    tx21.setVisibility(View.GONE);
    tx22.setVisibility(View.GONE);
    tx23.setVisibility(View.GONE);
    tx24.setVisibility(View.GONE);
    tx25.setVisibility(View.GONE);
    tx26.setVisibility(View.GONE);

    q11.setVisibility(View.GONE);
    q12.setVisibility(View.GONE);
    q13.setVisibility(View.GONE);
    q14.setVisibility(View.GONE);
    q15.setVisibility(View.GONE);
    q16.setVisibility(View.GONE);

    up1.setVisibility(View.GONE);
    up2.setVisibility(View.GONE);
    up3.setVisibility(View.GONE);
    up4.setVisibility(View.GONE);
    up5.setVisibility(View.GONE);
    up6.setVisibility(View.GONE);
    up7.setVisibility(View.GONE);
    up8.setVisibility(View.GONE);

    moreEffects.setVisibility(View.GONE);
    moreTuning.setVisibility(View.GONE);
    moreColor.setVisibility(View.GONE);

    // Create an ArrayAdapter using the string array and a default spinner layout
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
        R.array.filter, R.layout.spinner_layout);
    // Specify the layout to use when the list of choices appears
    adapter.setDropDownViewResource(R.layout.spinner_layout);
    // Apply the adapter to the spinner
    spinner.setAdapter(adapter);

    // Must follow the hiding above: it decides whether the "more" prompts or the full extra rows
    // end up visible.
    updateInitialView();

    sizePanel.setVisibility(View.GONE);
    tx0.setVisibility(View.GONE);
    buttonLoading.setVisibility(View.GONE);
    buttonMask.setVisibility(View.GONE);
    colorPanel.setVisibility(View.GONE);
    maskPanel.setVisibility(View.GONE);
    colorRotate.setVisibility(View.GONE);
    buttonColor.setVisibility(View.GONE);
    maskOk.setVisibility(View.GONE);
    buttonColorParams.setVisibility(View.GONE);
    maskRotate.setVisibility(View.GONE);

    seekBar = findViewById(R.id.seekBar);
    // Disabled until LoadBaseTask produces a composite, so the strength control cannot act before
    // an effect exists.
    seekBar.setEnabled(false);

    sizeSeekbar = findViewById(R.id.seekBar2);
    sizeSeekbar.setVisibility(View.GONE);

    // A share intent supplies the photo through EXTRA_STREAM. The editor's own launch path uses
    // the imageUri extra instead.
    Intent intent = getIntent();
    Uri streamUri = intent.getParcelableExtra("android.intent.extra.STREAM");
    if (streamUri != null) {
      imageUri = streamUri;
    } else {
      imageUri = intent.getParcelableExtra("imageUri");
    }

    try {
      // Decodes the photo at full resolution. File and IO errors are only printed, and they leave
      // the field null for the check below.
      originalBitmapLessSize = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // On a failed decode the activity shows only the message and returns before any listener, task
    // or banner is set up.
    if (originalBitmapLessSize == null) {
      textView2.setVisibility(View.VISIBLE);
      textView2.setText("Failed to upload photo.\nJust open gallery and\nsend photo to Just Snow ;)");
      return;
    }

    // Caps the longer edge at 2048 pixels. Dropping the full-size field afterwards means only the
    // scaled copy stays referenced there.
    originalBitmap = scaleToLimit(originalBitmapLessSize, 2048);
    originalBitmapLessSize = null;
    // The backup is the same instance as originalBitmap. The layer action later points
    // originalBitmap elsewhere and leaves this reference alone.
    originalBackupBitmap = originalBitmap;

    imageView = findViewById(R.id.imageView);
    imageView1 = findViewById(R.id.imageView2);
    imageView1.setVisibility(View.GONE);
    imageView1.setImageBitmap(originalBitmap);
    imageView.setImageBitmap(originalBitmap);
    imageWidth = originalBitmap.getWidth();
    imageHeight = originalBitmap.getHeight();

    // The effect layers are square; center them over the photo
    int xOffset;
    int yOffset;
    // Centres the square layer: a 2048x1536 photo gets a 2048 square at yOffset -(512/2) = -256,
    // and 1536x2048 gets xOffset -256. A ratio of 3:1 or more, such as 3000x1000, fails the check,
    // shows the toast and finishes the activity. onCreate still runs to the end with zero offsets.
    if (imageWidth < imageHeight * 3 && imageHeight < imageWidth * 3) {
      yOffset = imageWidth > imageHeight ? -((imageWidth - imageHeight) / 2) : 0;
      xOffset = imageHeight > imageWidth ? -((imageHeight - imageWidth) / 2) : 0;
      if (imageHeight == imageWidth) {
        xOffset = 0;
        yOffset = 0;
      }
    } else {
      Toast.makeText(getApplicationContext(), "The aspect ratio is not supported!",
          Toast.LENGTH_LONG).show();
      finish();
      xOffset = 0;
      yOffset = 0;
    }
    final int offsetX = xOffset;
    final int offsetY = yOffset;
    // One toast is built here and shared by the load tasks, which show it when a drawable decode
    // ends without a bitmap.
    final Toast toast = Toast.makeText(getApplicationContext(), "Out of memory. Please, try again", Toast.LENGTH_LONG);

    seekBar.setOnSeekBarChangeListener(new FilterSeekListener(this, offsetX, offsetY));

    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view,
                                 int pos, long id) {
        // Only positions 0 and 9 swap mainPanel and secondPanel. Any other position leaves the
        // panels as they are.
        filter = spinner.getSelectedItemPosition();
        switch (filter) {
          case 0:
            secondPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
            break;
          case 9:
            mainPanel.setVisibility(View.GONE);
            secondPanel.setVisibility(View.VISIBLE);
            break;
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // Shows the untouched photo while the image is pressed
    imageView.setOnTouchListener(new View.OnTouchListener(){
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
        // Down shows the untouched photo over the result, and up hides it again. Returning true
        // consumes the gesture.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
          imageView1.setVisibility(View.VISIBLE);
        }
        if(event.getAction() == MotionEvent.ACTION_UP)
        {
          imageView1.setVisibility(View.GONE);
        }
        return true;
      }
    });

    // The picker starts at overlayColor in RGB mode with decimal indicators. Choosing a colour
    // sets lastEffect to 99 and runs ColorEffectTask, which tints instead of loading a gradient.
    addColorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ColorPicker.Builder builder = new ColorPicker.Builder();
        builder.initialColor(overlayColor);
        builder.colorMode(ColorMode.RGB);
        builder.indicatorMode(ColorFormat.DECIMAL);
        builder.onColorSelected(new ColorPickerListener() {
          @Override
          public void onColorSelected(int color) {
            lastEffect = 99;
            setOverlayColor(color);
            new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
          }
        });
        builder.create().show(getSupportFragmentManager(), "ChromaDialog");
      }
    });

    // Each effect button follows this pattern with its own id: ignore the click while isBusy,
    // otherwise call selectEffect and start LoadBaseTask with the photo size and offsets from
    // onCreate.
    tx1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(1);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tx2 to tx4 handlers also wrap the call in a try that silently drops any exception.
        if (!isBusy) {
          try {
            selectEffect(2);
            new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
          } catch (Exception e) {
          }
        }
      }
    });

    tx3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          try {
            selectEffect(3);
            new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
          } catch (Exception e) {
          }
        }
      }
    });

    tx4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          try {
            selectEffect(4);
            new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
          } catch (Exception e) {
          }
        }
      }
    });

    tx5.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(5);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx6.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(6);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx7.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(7);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx8.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(8);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx9.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(9);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx10.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(10);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx11.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(11);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx12.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(12);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx13.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(13);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx14.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(14);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx15.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(15);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx16.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(16);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // q1 and q2 use effect ids 37 and 44, which map to drawables q1 and q2.
    q1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(37);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    q2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(44);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // tx17 to tx26 are the extra effects with ids 17 to 26. They are clickable only once
    // showMoreEffects has made them visible.
    tx17.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(17);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx18.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(18);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx19.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(19);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx20.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(20);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx21.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(21);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx22.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(22);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx23.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(23);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx24.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(24);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx25.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(25);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tx26.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(26);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // q11 to q16 use ids 111 to 116.
    q11.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(111);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    q12.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(112);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    q13.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(113);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    q14.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(114);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    q15.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(115);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    q16.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(116);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // When CreationStore.isOnline is true, a progress dialog opens and an interstitial ad is
    // loaded and shown as soon as it arrives. The extra effects are revealed when the ad is
    // dismissed and also when it fails, so a load error still unlocks them. Offline, only a toast
    // appears.
    moreEffects.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(CreationStore.isOnline(SnowEditActivity.this))
        {
          CreationStore.showProgress(SnowEditActivity.this, "Watch Ad to More Effect");

          final InterstitialAd interstitialAd = new InterstitialAd(SnowEditActivity.this, getResources().getString(R.string.fb_interestial_id));
          interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
              CreationStore.dismissProgress();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
              CreationStore.dismissProgress();
              showMoreEffects();
            }

            @Override
            public void onAdLoaded(Ad ad) {
              interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
              CreationStore.dismissProgress();
              showMoreEffects();
            }
          });
          interstitialAd.loadAd();
        } else {
          Toast.makeText(SnowEditActivity.this,
              "Start Internet Connection !..", Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Unlike moreEffects, this prompt reveals the extra effects directly, without an ad.
    moreTuning.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showMoreEffects();
      }
    });

    // tu1 to tu12 use ids 201 to 212. These ids are in the free list of selectEffect.
    tu1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(201);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(202);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(203);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(204);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu5.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(205);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu6.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(206);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu7.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(207);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu8.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(208);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu9.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(209);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu10.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(210);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu11.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(211);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    tu12.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(212);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // up1 to up8 use ids 251 to 258, which map to drawables up1 to up8.
    up1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(251);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    up2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(252);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    up3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(253);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    up4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(254);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    up5.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(255);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    up6.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(256);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    up7.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(257);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    up8.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isBusy) {
          selectEffect(258);
          new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // Same ad flow as moreEffects, but it reveals the extra palette rows. A dismissed or failed ad
    // both lead to showMoreColors.
    moreColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        if(CreationStore.isOnline(SnowEditActivity.this))
        {
          CreationStore.showProgress(SnowEditActivity.this, "Watch Ad to More Color");

          final InterstitialAd interstitialAd = new InterstitialAd(SnowEditActivity.this, getResources().getString(R.string.fb_interestial_id));
          interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
              CreationStore.dismissProgress();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
              CreationStore.dismissProgress();
              showMoreColors();
            }

            @Override
            public void onAdLoaded(Ad ad) {
              interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
              CreationStore.dismissProgress();
              showMoreColors();
            }
          });
          interstitialAd.loadAd();
        } else {
          Toast.makeText(SnowEditActivity.this,
              "Start Internet Connection !..", Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Runs RotateImageTask without checking isBusy. The button is hidden while the colour or mask
    // panel is open.
    colorRotate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new RotateImageTask(spinAnimation, offsetX, offsetY).execute();
      }
    });

    buttonColor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Enters colour mode: isBusy blocks effect buttons, colorLocked false lets the palette
        // start ColorEffectTask, and the other controls and menu items are hidden until the
        // confirm button restores them.
        isBusy = true;
        colorLocked = false;
        seekBar.setEnabled(false);
        colorRotate.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        buttonColor.setVisibility(View.GONE);
        fab.hide();
        buttonMask.setVisibility(View.GONE);
        showFirstMenuItem = false;
        showSecondMenuItem = false;
        invalidateOptionsMenu();

        buttonColorParams.setVisibility(View.VISIBLE);
        colorPanel.setVisibility(View.VISIBLE);
      }
    });

    // Each palette button records its lastEffect code and recolours the current effect, but only
    // while colour mode is open (colorLocked false).
    colorP0.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 0;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 1;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 2;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 3;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 4;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP5.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 5;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP6.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 6;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    // The extra rows use codes 10 to 16 and 20 to 26. The gaps at 7 to 9 and 17 to 19 are skipped
    // in ColorEffectTask's switch.
    colorP7.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 10;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP8.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 11;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP9.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 12;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP10.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 13;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP11.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 14;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP12.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 15;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP13.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 16;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP14.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 20;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP15.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 21;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP16.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 22;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP17.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 23;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP18.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 24;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP19.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 25;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    colorP20.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!colorLocked) {
          lastEffect = 26;
          new ColorEffectTask(spinAnimation, offsetX, offsetY, imageWidth, imageHeight, toast).execute();
        }
      }
    });

    buttonColorParams.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaves colour mode, undoing buttonColor step by step. The fab comes back only when
        // storage permission is not denied.
        isBusy = false;
        colorLocked = true;
        seekBar.setEnabled(true);
        colorPanel.setVisibility(View.GONE);
        buttonColorParams.setVisibility(View.GONE);
        colorRotate.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        buttonColor.setVisibility(View.VISIBLE);
        showFirstMenuItem = true;
        showSecondMenuItem = true;
        invalidateOptionsMenu();
        if(permissionState == 0)fab.show();
        buttonMask.setVisibility(View.VISIBLE);
      }
    });

    buttonMask.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Enters mask mode. Instead of setting isBusy, disableControls disables the effect
        // buttons, and maskLocked false lets the mask buttons start tasks.
        maskLocked = false;
        seekBar.setEnabled(false);
        colorRotate.setVisibility(View.GONE);
        spinner.setVisibility(View.GONE);
        buttonColor.setVisibility(View.GONE);
        fab.hide();
        buttonMask.setVisibility(View.GONE);
        showFirstMenuItem = false;
        showSecondMenuItem = false;
        invalidateOptionsMenu();

        maskOk.setVisibility(View.VISIBLE);
        maskPanel.setVisibility(View.VISIBLE);
        disableControls();
      }
    });

    ma0.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Drops the mask by showing the unmasked composite and making it the result again. It does
        // not check maskLocked.
        maskRotate.setVisibility(View.GONE);
        sizePanel.setVisibility(View.GONE);
        imageView.setImageBitmap(currentBitmapResult);
        resultBitmap = currentBitmapResult;
      }
    });

    ma1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!maskLocked)
        {
          // The shape buttons record maskID and load the medium variant. The size buttons below
          // then switch between the s, m and l variants of that shape.
          maskID = 1;
          maskDrawableId = getApplicationContext().getResources().getIdentifier("mask1m", "drawable", getApplicationContext().getPackageName());
          new LoadMaskTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    ma2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!maskLocked)
        {
          maskID = 2;
          maskDrawableId = getApplicationContext().getResources().getIdentifier("mask2m", "drawable", getApplicationContext().getPackageName());
          new LoadMaskTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    ma3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!maskLocked)
        {
          maskID = 3;
          maskDrawableId = getApplicationContext().getResources().getIdentifier("mask3m", "drawable", getApplicationContext().getPackageName());
          new LoadMaskTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    ma4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!maskLocked)
        {
          maskID = 4;
          maskDrawableId = getApplicationContext().getResources().getIdentifier("mask4m", "drawable", getApplicationContext().getPackageName());
          new LoadMaskTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    ma5.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!maskLocked)
        {
          maskID = 5;
          maskDrawableId = getApplicationContext().getResources().getIdentifier("mask5m", "drawable", getApplicationContext().getPackageName());
          new LoadMaskTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // Small mask size
    mz1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!maskLocked)
        {
          // With maskID still 0 no case matches, so maskDrawableId keeps its current value and
          // LoadMaskTask decodes that id.
          switch (maskID)
          {
            case 1:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask1s", "drawable", getApplicationContext().getPackageName());
              break;
            case 2:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask2s", "drawable", getApplicationContext().getPackageName());
              break;
            case 3:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask3s", "drawable", getApplicationContext().getPackageName());
              break;
            case 4:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask4s", "drawable", getApplicationContext().getPackageName());
              break;
            case 5:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask5s", "drawable", getApplicationContext().getPackageName());
              break;
          }
          new LoadMaskTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // Medium mask size
    mz2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!maskLocked)
        {
          // The medium variants, the same drawables the shape buttons load first.
          switch (maskID)
          {
            case 1:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask1m", "drawable", getApplicationContext().getPackageName());
              break;
            case 2:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask2m", "drawable", getApplicationContext().getPackageName());
              break;
            case 3:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask3m", "drawable", getApplicationContext().getPackageName());
              break;
            case 4:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask4m", "drawable", getApplicationContext().getPackageName());
              break;
            case 5:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask5m", "drawable", getApplicationContext().getPackageName());
              break;
          }
          new LoadMaskTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    // Large mask size
    mz3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!maskLocked)
        {
          // The large variants of the selected shape.
          switch (maskID)
          {
            case 1:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask1l", "drawable", getApplicationContext().getPackageName());
              break;
            case 2:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask2l", "drawable", getApplicationContext().getPackageName());
              break;
            case 3:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask3l", "drawable", getApplicationContext().getPackageName());
              break;
            case 4:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask4l", "drawable", getApplicationContext().getPackageName());
              break;
            case 5:
              maskDrawableId = getApplicationContext().getResources().getIdentifier("mask5l", "drawable", getApplicationContext().getPackageName());
              break;
          }
          new LoadMaskTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
        }
      }
    });

    //mask rotation
    maskRotate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Rotation works on the stored mask and only while mask mode is open.
        if (!maskLocked)
        {
          new RotateMaskTask(spinAnimation, offsetX, offsetY).execute();
        }
      }
    });

    maskOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Commits the mask. resultBitmap keeps the masked composite, and the mask bitmaps are
        // released, so ma0 and rotation have nothing left to work on until a new mask is loaded.
        maskLocked = true;
        maskMoreBitmap = null;
        currentBitmapMask = null;
        seekBar.setEnabled(true);
        enableControls();
        sizePanel.setVisibility(View.GONE);
        maskPanel.setVisibility(View.GONE);
        maskOk.setVisibility(View.GONE);
        maskRotate.setVisibility(View.GONE);
        colorRotate.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        buttonColor.setVisibility(View.VISIBLE);
        showFirstMenuItem = true;
        showSecondMenuItem = true;
        invalidateOptionsMenu();
        if(permissionState == 0)fab.show();
        buttonMask.setVisibility(View.VISIBLE);
      }
    });

    sizeSeekbar.setOnSeekBarChangeListener(new SecondFilterSeekListener(this, offsetX, offsetY));

    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The yyyyMMdd_HHmmss pattern gives a 15-character stamp of digits around an underscore.
        saveFilename = "SnowEffect_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());

        // The second press, once BaseLayerTask has shown the fill seek bar, saves directly. The
        // first press goes through the ad and then prepares the fill.
        if(sizeSeekbar.getVisibility() == View.VISIBLE)
        {
          new SaveImageTask().execute();
        }
        else if(CreationStore.isOnline(SnowEditActivity.this))
        {
          CreationStore.showProgress(SnowEditActivity.this, "Watch Ad to Save Image");

          final InterstitialAd interstitialAd = new InterstitialAd(SnowEditActivity.this, getResources().getString(R.string.fb_interestial_id));
          // BaseLayerTask runs when the ad is dismissed or fails to load, so saving goes on even
          // if no ad can be shown.
          interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
              CreationStore.dismissProgress();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
              CreationStore.dismissProgress();
              new BaseLayerTask().execute();
            }

            @Override
            public void onAdLoaded(Ad ad) {
              interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
              CreationStore.dismissProgress();
              new BaseLayerTask().execute();
            }
          });
          interstitialAd.loadAd();
        } else {
          Toast.makeText(SnowEditActivity.this,
              "Start Internet Connection !..", Toast.LENGTH_SHORT).show();
        }
      }
    });

    try {
      // Loads effect 1 at startup, so the photo appears with an effect and the controls are
      // enabled once LoadBaseTask finishes.
      selectEffect(1);
      new LoadBaseTask(spinAnimation, imageWidth, imageHeight, toast, offsetX, offsetY).execute();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Requested last, after the editor is fully wired. Its failure only hides the loading labels.
    loadNativeBannerAd();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Items 0 and 1 of menu_second follow the two flags. Every invalidateOptionsMenu call rebuilds
    // the menu and applies them again.
    getMenuInflater().inflate(R.menu.menu_second, menu);

    if(showFirstMenuItem)menu.getItem(0).setVisible(true);else menu.getItem(0).setVisible(false);
    if(showSecondMenuItem)menu.getItem(1).setVisible(true);else menu.getItem(1).setVisible(false);
    return true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Destroys whichever ad objects were created, so their resources are released with the
    // activity.
    if (rewardedVideoAd != null) {
      rewardedVideoAd.destroy();
      rewardedVideoAd = null;
    }
    if (nativeBannerAd != null) {
      nativeBannerAd.destroy();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The up arrow finishes immediately, without the confirmation that onBackPressed shows.
    if (id == android.R.id.home) {
      finish();
      return true;
    }

    if (id == R.id.action_layer) {
      // Ignored while an effect load is pending, and also after selectEffect(999) until an effect
      // button loads something.
      if (isLoadingNow) return true;
      // Without proVersion only one layer can be added. The next attempt shows the unlock dialog
      // when displayAds is set, or a Loading toast otherwise.
      if (newLayer && !proVersion)
      {
        if (displayAds)
        {
          AlertDialog.Builder dialog = new AlertDialog.Builder(this);
          dialog.setTitle("Unlock Plus version");
          dialog.setMessage("- New Effects\n- Custom color\n- Gradients\n- 999+ Layers");
          dialog.setCancelable(false);
          dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
              // Yes sets proVersion and reveals the extra effects. From then on newLayer no longer
              // blocks further layers.
              proVersion = true;
              showMoreEffects();
            }
          });
          dialog.setNegativeButton("No", null);
          dialog.show();
          return true;
        }
        Toast.makeText(getApplicationContext(), "Loading...", Toast.LENGTH_LONG).show();
        return true;
      }

      // Current result becomes the base photo of a new layer
      newLayer = true;
      // The composite becomes the photo for the next effect, so effects stack. selectEffect(999)
      // resets the labels without loading a drawable, and the toast for the first layer reads
      // Layer 2.
      originalBitmap = resultBitmap;
      imageView.setImageBitmap(originalBitmap);
      selectEffect(999);
      buttonColor.setVisibility(View.GONE);
      buttonMask.setVisibility(View.GONE);
      colorRotate.setVisibility(View.GONE);
      seekBar.setEnabled(false);
      Toast.makeText(getApplicationContext(), "Layer " + numOfLayer, Toast.LENGTH_LONG).show();
      numOfLayer++;
      showFirstMenuItem = false;
      invalidateOptionsMenu();
      return true;
    }

    if (id == R.id.action_restore)
    {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setMessage("Restore original image?");
      dialog.setCancelable(false);
      dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          // Goes back to the first scaled photo and resets newLayer and numOfLayer, so a free user
          // may add one layer again.
          originalBitmap = originalBackupBitmap;
          imageView.setImageBitmap(originalBitmap);
          selectEffect(999);
          buttonColor.setVisibility(View.GONE);
          buttonMask.setVisibility(View.GONE);
          colorRotate.setVisibility(View.GONE);
          seekBar.setEnabled(false);
          newLayer = false;
          numOfLayer = 2;
          showFirstMenuItem = false;
          showSecondMenuItem = false;
          invalidateOptionsMenu();
        }
      });
      dialog.setNegativeButton("No", null);
      dialog.show();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only the storage request from onCreate uses code 0. Results for any other code are ignored.
    if (requestCode != 0) {
      return;
    }
    // An empty result, from a cancelled request, counts as denied.
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // Granting allows the fab to show again the next time a visibility update checks
      // permissionState.
      permissionState = 0;
      return;
    }
    permissionState = 1;
    Toast.makeText(getApplicationContext(), "Need Permission for saving", Toast.LENGTH_LONG).show();
  }

  /**
   * Task for save image.
   */
  public class SaveImageTask extends AsyncTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void... params) {
      // Writes into a folder named after app_name at the root of external storage. mkdirs also
      // works when the folder already exists.
      File path = Environment.getExternalStorageDirectory();
      File dir = new File(path.getAbsolutePath() + "/" +
          getResources().getString(R.string.app_name));

      dir.mkdirs();
      // The name is the current time to the second plus .jpg, so two saves within the same second
      // write to the same file.
      String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss")
          .format(new Date()) + ".jpg";
      File file = new File(dir, fileName);
      file.renameTo(file);

      // Built as a string from the same path pieces as file. ShareActivity receives it under the
      // URL extra.
      selectedUri = "file://" + path.getAbsolutePath() + "/" +
          getResources().getString(R.string.app_name) + "/" + fileName;
      Log.d("cache uri=", selectedUri);

      // A failed write clears selectedUri, so the share screen does not open and the edit stays.
      try {
        OutputStream fOut = new FileOutputStream(file);
        // JPEG at quality 100; JPEG has no alpha channel. A null saveBitmap throws here and is
        // caught, which takes the failure path.
        saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        fOut.flush();
        fOut.close();
      } catch (Exception e) {
        e.printStackTrace();
        selectedUri = null;
      }

      // Runs on the background thread after the write, whatever its outcome.
      loadPreferenceFlags();
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      // SAVED is shown first and replaced by FILL when the write failed.
      tx0.setText("SAVED");
      buttonLoading.clearAnimation();
      buttonLoading.setVisibility(View.GONE);
      if (selectedUri == null) {
        // Back to the fill step, so the next fab press tries the save again.
        tx0.setText("FILL");
        sizeSeekbar.setVisibility(View.VISIBLE);
        CreationStore.dismissProgress();
        Toast.makeText(getApplicationContext(), "Image not saved", Toast.LENGTH_LONG).show();
        return;
      }

      // On success the fab icon switches to share and saveState becomes 3, then ShareActivity
      // opens with the file URI and the editor finishes.
      fab.setImageResource(R.mipmap.ic_share_white_24dp);
      saveState = 3;
      CreationStore.dismissProgress();
      Intent i = new Intent(SnowEditActivity.this, ShareActivity.class);
      i.putExtra("URL", selectedUri);
      startActivity(i);
      finish();
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Hides the fill seek bar and shows progress while the file is written.
      sizeSeekbar.setVisibility(View.GONE);
      buttonLoading.setVisibility(View.VISIBLE);
      buttonLoading.startAnimation(spinAnimation);
      tx0.setText("SAVING...");
      CreationStore.showProgress(SnowEditActivity.this, "Saving image..");
    }
  }

  /**
   * Prepares the fill layer before saving
   */
  public class BaseLayerTask extends AsyncTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void... params) {
      Bitmap b;
      int size;
      // Both branches decode the same e15 drawable; the branch only chooses the longer edge as the
      // side, so 2048x1536 gives a 2048x2048 square.
      if (imageWidth > imageHeight) {
        b = BitmapFactory.decodeResource(getApplicationContext().getResources(),
            getApplicationContext().getResources().getIdentifier("e15", "drawable", getApplicationContext().getPackageName()));
        size = imageWidth;
      } else {
        b = BitmapFactory.decodeResource(getApplicationContext().getResources(),
            getApplicationContext().getResources().getIdentifier("e15", "drawable", getApplicationContext().getPackageName()));
        size = imageHeight;
      }
      // Scaled without filtering, like the effect layers, to match the square size used elsewhere.
      effectBitmap = Bitmap.createScaledBitmap(b, size, size, false);

      // The fill follows the current colour choice: 0 keeps it plain, palette codes darken it with
      // newOverlay, and 99 tints it with overlayColor.
      fillBitmap = lastEffect == 0 ? effectBitmap
          : lastEffect != 99 ? darkenBitmaps(effectBitmap, newOverlay)
          : tintBitmap(effectBitmap);
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Enters the fill step: the seek bar and FILL label appear, and saveBitmap captures the
      // current result for SaveImageTask.
      sizeSeekbar.setVisibility(View.VISIBLE);
      tx0.setVisibility(View.VISIBLE);
      tx0.setText("FILL");
      buttonLoading.clearAnimation();
      buttonLoading.setVisibility(View.GONE);
      saveState = 2;
      saveBitmap = resultBitmap;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Hides the effect, panel and colour controls and the menu items, so no other edit can start
      // during the save flow.
      buttonLoading.setVisibility(View.VISIBLE);
      buttonLoading.startAnimation(spinAnimation);
      slideLeft.setVisibility(View.GONE);
      spinner.setVisibility(View.GONE);
      secondPanel.setVisibility(View.GONE);
      tx1.setVisibility(View.GONE);
      tx2.setVisibility(View.GONE);
      tx3.setVisibility(View.GONE);
      tx4.setVisibility(View.GONE);
      tx5.setVisibility(View.GONE);
      tx6.setVisibility(View.GONE);
      tx7.setVisibility(View.GONE);
      tx8.setVisibility(View.GONE);
      tx9.setVisibility(View.GONE);
      tx10.setVisibility(View.GONE);
      tx11.setVisibility(View.GONE);
      tx12.setVisibility(View.GONE);
      tx13.setVisibility(View.GONE);
      tx14.setVisibility(View.GONE);
      tx15.setVisibility(View.GONE);
      tx16.setVisibility(View.GONE);

      q1.setVisibility(View.GONE);
      q2.setVisibility(View.GONE);

      tx17.setVisibility(View.GONE);
      tx18.setVisibility(View.GONE);
      tx19.setVisibility(View.GONE);
      tx20.setVisibility(View.GONE);
      tx21.setVisibility(View.GONE);
      tx22.setVisibility(View.GONE);
      tx23.setVisibility(View.GONE);
      tx24.setVisibility(View.GONE);
      tx25.setVisibility(View.GONE);
      tx26.setVisibility(View.GONE);

      q11.setVisibility(View.GONE);
      q12.setVisibility(View.GONE);
      q13.setVisibility(View.GONE);
      q14.setVisibility(View.GONE);
      q15.setVisibility(View.GONE);
      q16.setVisibility(View.GONE);

      moreEffects.setVisibility(View.GONE);

      txLoad.setVisibility(View.GONE);
      colorRotate.setVisibility(View.GONE);
      buttonColor.setVisibility(View.GONE);
      buttonMask.setVisibility(View.GONE);
      seekBar.setVisibility(View.GONE);
      showFirstMenuItem = false;
      showSecondMenuItem = false;
      invalidateOptionsMenu();
    }
  }

  /**
   * Rotation Task
   * */
  public class RotateMaskTask extends AsyncTask<Void, Void, Void> {
    /**
     * Copies of the animation and centring offsets from onCreate, fixed when the task is created.
     */
    public final Animation animation;
    public final int xOff;
    public final int yOff;

    public RotateMaskTask(Animation an, int xOffset, int yOffset) {
      this.animation = an;
      this.xOff = xOffset;
      this.yOff = yOffset;
    }

    @Override
    public Void doInBackground(Void... params) {
      // Each run turns the stored mask a further 90 degrees, so four presses bring it back to the
      // start. The square mask keeps its size, so the offsets still fit.
      maskMoreBitmap = rotateBitmap(maskMoreBitmap, 90.0F);
      if (maskMoreBitmap != null) {
        // The rotated mask is multiplied with the current effect layer again, so the masked shape
        // follows the rotation.
        currentBitmapMask = multiplyLayers(currentSrcBitmap, maskMoreBitmap);
      }
      if (currentBitmapMask != null) {
        // The masked layer is screened over the photo with the swallowing variant, so a failed
        // draw leaves the unmasked photo copy as resultBitmap.
        resultBitmap = screenLayersSafe(originalBitmap, currentBitmapMask, xOff, yOff, alpha);
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      buttonLoading.clearAnimation();
      buttonLoading.setVisibility(View.GONE);
      // maskOk is re-enabled whatever the outcome. The image is updated only when every step
      // produced a bitmap.
      maskOk.setEnabled(true);
      if (maskMoreBitmap != null && currentBitmapMask != null && resultBitmap != null) {
        imageView.setImageBitmap(resultBitmap);
      }
      System.gc();
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // maskOk is disabled during the rotation, so the mask cannot be committed halfway through.
      maskOk.setEnabled(false);
      buttonLoading.setVisibility(View.VISIBLE);
      buttonLoading.startAnimation(animation);
    }
  }

  /**
   * Rotating image
   */
  public class RotateImageTask extends AsyncTask<Void, Void, Void> {
    /**
     * Copies of the animation and centring offsets from onCreate, fixed when the task is created.
     */
    public final Animation animation;
    public final int xOff;
    public final int yOff;

    public RotateImageTask(Animation an, int xOffset, int yOffset) {
      this.animation = an;
      this.xOff = xOffset;
      this.yOff = yOffset;
    }

    @Override
    public Void doInBackground(Void... params) {
      // Marks the effect as rotated, so later colour changes rotate originalEffectBitmap by the
      // total rotation before colouring.
      rotateForEffect = Boolean.TRUE;
      rotation += 90;
      // Rotates the current layer, which may already be coloured, so the colour is kept. The
      // rotation value lets ColorEffectTask rebuild the same angle from the uncoloured original.
      currentBitmap = rotateBitmap(currentSrcBitmap, 90.0F);
      currentSrcBitmap = currentBitmap;
      currentBitmapResult = screenLayersSafe(originalBitmap, currentSrcBitmap, xOff, yOff, alpha);
      // resultBitmap is replaced only when the composite succeeded, so a failure leaves the
      // previous result in place.
      if (currentBitmapResult != null) {
        resultBitmap = currentBitmapResult;
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Clears isBusy and shows the rotated composite when one was made.
      isBusy = false;
      buttonLoading.clearAnimation();
      buttonLoading.setVisibility(View.GONE);
      if (currentBitmapResult != null)
      {
        imageView.setImageBitmap(currentBitmapResult);
      }
      System.gc();
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      buttonLoading.setVisibility(View.VISIBLE);
      buttonLoading.startAnimation(animation);
    }
  }

  /**
   * Recolours the current effect according to lastEffect and screens it over the photo. It reads
   * originalEffectBitmap, rotation, rotateForEffect and overlayColor, and writes newOverlay,
   * currentSrcBitmap, currentBitmapResult and resultBitmap. w, h and the offsets come from
   * onCreate.
   */
  public class ColorEffectTask extends AsyncTask<Void, Void, Void> {
    public final Animation animation;
    public final int xOff;
    public final int yOff;
    public final int w;
    public final int h;
    public final Toast toast;

    public ColorEffectTask(Animation an, int xOffset, int yOffset, int width, int height, Toast toast) {
      this.animation = an;
      this.xOff = xOffset;
      this.yOff = yOffset;
      this.w = width;
      this.h = height;
      this.toast = toast;
    }

    @Override
    public Void doInBackground(Void... params) {
      // Code 0 removes the colour: both overlays are dropped, and the plain effect is rebuilt from
      // originalEffectBitmap at the current rotation, so a rotation of 0 gives the unrotated
      // layer.
      if (lastEffect == 0) {
        newOverlay = null;
        currentBitmapOverlay = null;
        currentBitmap = rotateBitmap(originalEffectBitmap, rotation);
        currentSrcBitmap = currentBitmap;
        currentBitmapResult = screenLayersSafe(originalBitmap, currentBitmap, xOff, yOff, alpha);
        if (currentBitmapResult == null) {
          return null;
        }
      } else {
        // Maps palette codes to gradient drawable names. Code 26 and code 99 fall to the default
        // name, and 99 never uses it because it takes the tint branch.
        switch (lastEffect)
        {
          case 1: colorEffectName = "blu"; break;
          case 2: colorEffectName = "red"; break;
          case 3: colorEffectName = "yel"; break;
          case 4: colorEffectName = "gre"; break;
          case 5: colorEffectName = "pin"; break;
          case 6: colorEffectName = "ind"; break;
          case 10: colorEffectName = "ins"; break;
          case 11: colorEffectName = "br"; break;
          case 12: colorEffectName = "ry"; break;
          case 13: colorEffectName = "yb"; break;
          case 14: colorEffectName = "gp"; break;
          case 15: colorEffectName = "pi"; break;
          case 16: colorEffectName = "ig"; break;
          case 20: colorEffectName = "rain"; break;
          case 21: colorEffectName = "wb"; break;
          case 22: colorEffectName = "wr"; break;
          case 23: colorEffectName = "wy"; break;
          case 24: colorEffectName = "wg"; break;
          case 25: colorEffectName = "wp"; break;
          default: colorEffectName = "wi"; break;
        }
        if (lastEffect != 99)
        {
          colorDrawableId = getApplicationContext().getResources().getIdentifier(colorEffectName, "drawable", getApplicationContext().getPackageName());
          // The gradient is scaled to the same square as the effect layer (longer edge, for
          // example 2048x2048), so darkenBitmaps lines up pixel for pixel.
          if (w > h) {
            try {
              // A failed decode gives null to createScaledBitmap. The exception is swallowed,
              // loadedColorId keeps its old value, and the check below shows the toast.
              newOverlay = Bitmap.createScaledBitmap(decodeResourceSampled(colorDrawableId, 1), w, w, false);
              if (newOverlay != null) {
                loadedColorId = colorDrawableId;
              }
            } catch (Exception e) {
            }
          } else {
            try {
              newOverlay = Bitmap.createScaledBitmap(decodeResourceSampled(colorDrawableId, 1), h, h, false);
              if (newOverlay != null) {
                loadedColorId = colorDrawableId;
              }
            } catch (Exception e) {
            }
          }
          if (loadedColorId != colorDrawableId) {
            toast.show();
          }
          if (newOverlay != null) {
            Bitmap source;
            // originalEffectBitmap is never rotated itself, so after a rotation it is turned by
            // the full rotation angle before colouring.
            if (rotateForEffect) {
              currentBitmap = rotateBitmap(originalEffectBitmap, rotation);
              source = currentBitmap;
            } else {
              source = originalEffectBitmap;
            }
            // Darkening makes the effect's light areas take on the gradient's colours.
            currentBitmapOverlay = darkenBitmaps(source, newOverlay);
          }
        } else {
          Bitmap source;
          if (rotateForEffect) {
            currentBitmap = rotateBitmap(originalEffectBitmap, rotation);
            source = currentBitmap;
          } else {
            source = originalEffectBitmap;
          }
          // A custom colour tints the effect with overlayColor instead of loading a gradient.
          currentBitmapOverlay = tintBitmap(source);
        }
        // The coloured layer becomes the current source, so later masks and rotations act on the
        // coloured version.
        currentSrcBitmap = currentBitmapOverlay;
        currentBitmapResult = screenLayersSafe(originalBitmap, currentSrcBitmap, xOff, yOff, alpha);
        // If the composite fails, resultBitmap keeps its previous value.
        if (currentBitmapResult == null) {
          return null;
        }
      }
      resultBitmap = currentBitmapResult;
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      // Shows whatever composite was built. The branches below decide whether the confirm button
      // can be used.
      imageView.setImageBitmap(currentBitmapResult);
      buttonLoading.clearAnimation();
      buttonLoading.setVisibility(View.GONE);
      // For palette codes the confirm button is hidden when the gradient or composite is missing,
      // so colour mode cannot be left through it. For code 0 and for custom colours it is always
      // re-enabled.
      if (lastEffect != 99) {
        if (newOverlay != null || lastEffect == 0) {
          if (currentBitmapResult != null || lastEffect == 0) {
            buttonColorParams.setEnabled(true);
          } else {
            buttonColorParams.setVisibility(View.GONE);
          }
        } else {
          buttonColorParams.setVisibility(View.GONE);
        }
      } else {
        buttonColorParams.setEnabled(true);
      }
      System.gc();
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // During the task the confirm button is shown but disabled, and the fab is hidden. The
      // confirm handler shows the fab again.
      buttonColorParams.setEnabled(false);
      buttonColorParams.setVisibility(View.VISIBLE);
      buttonLoading.setVisibility(View.VISIBLE);
      buttonLoading.startAnimation(animation);
      fab.hide();
    }
  }

  /**
   * Decodes the selected effect, scales it to a square on the photo's longer edge, reapplies the
   * current colour choice and screens it over originalBitmap. It is started after each
   * selectEffect, and its onPostExecute clears isLoadingNow and isBusy and enables or hides the
   * editing controls.
   */
  public class LoadBaseTask extends AsyncTask<Void, Void, Void> {
    public final Animation animation;
    public final int w;
    public final int h;
    public final Toast toast;
    public final int xOff;
    public final int yOff;

    public LoadBaseTask(Animation an, int width, int height, Toast toast, int xOffset, int yOffset) {
      this.animation = an;
      this.w = width;
      this.h = height;
      this.toast = toast;
      this.xOff = xOffset;
      this.yOff = yOffset;
    }

    @Override
    public Void doInBackground(Void... params) {
      // The decode starts at full size and drops resolution on out-of-memory. A null result leaves
      // effectBitmap null.
      Bitmap decoded = decodeResourceSampled(baseDrawableId, 1);
      // A 1536x2048 photo gives a 2048x2048 effect square. Scaling is unfiltered, matching the
      // colour and mask layers.
      if (w > h) {
        effectBitmap = decoded == null ? null : Bitmap.createScaledBitmap(decoded, w, w, false);
        if (effectBitmap != null) {
          loadedBaseId = baseDrawableId;
        }
      } else {
        effectBitmap = decoded == null ? null : Bitmap.createScaledBitmap(decoded, h, h, false);
        if (effectBitmap != null) {
          loadedBaseId = baseDrawableId;
        }
      }

      // The toast shows only when the last good id differs. If an effect loaded earlier and then
      // fails with the same id, no toast appears.
      if (loadedBaseId != baseDrawableId) {
        toast.show();
      }

      Bitmap layer = effectBitmap;
      if (layer != null) {
        // A colour chosen earlier carries over to the new effect: palette codes darken it with
        // newOverlay, and 99 tints it with overlayColor.
        if (lastEffect != 0) {
          currentBitmapOverlay = lastEffect != 99 ? darkenBitmaps(layer, newOverlay) : tintBitmap(layer);
          layer = currentBitmapOverlay;
        }
        currentSrcBitmap = layer;
        // Stores the uncoloured, unrotated square as the source that later colour and rotation
        // work starts from.
        originalEffectBitmap = effectBitmap;
        // This path uses screenLayersAt, so an exception while drawing the layer propagates from
        // the background thread.
        currentBitmapResult = screenLayersAt(originalBitmap, currentSrcBitmap, xOff, yOff, alpha);
        if (currentBitmapResult != null) {
          resultBitmap = currentBitmapResult;
        }
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result)
    {
      super.onPostExecute(result);
      // Clears isLoadingNow and isBusy. Success enables the fab, colour, mask and strength
      // controls and shows the rotate button.
      imageView.setImageBitmap(currentBitmapResult);
      isLoadingNow = false;
      isBusy = false;
      if (effectBitmap != null && currentBitmapResult != null)
      {
        fab.setEnabled(true);
        buttonColor.setEnabled(true);
        buttonMask.setEnabled(true);
        seekBar.setEnabled(true);
        colorRotate.setVisibility(View.VISIBLE);
        buttonLoading.clearAnimation();
        buttonLoading.setVisibility(View.GONE);
        System.gc();
        return;
      }
      // On failure the fab, colour, rotate and mask controls and both menu items are hidden until
      // another effect loads.
      fab.hide();
      buttonColor.setVisibility(View.GONE);
      colorRotate.setVisibility(View.GONE);
      buttonMask.setVisibility(View.GONE);
      showSecondMenuItem = false;
      showFirstMenuItem = false;
      invalidateOptionsMenu();
      buttonLoading.clearAnimation();
      buttonLoading.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Disables the fab and the colour and mask buttons while the drawable decodes.
      fab.setEnabled(false);
      buttonColor.setEnabled(false);
      buttonMask.setEnabled(false);
      buttonLoading.setVisibility(View.VISIBLE);
      buttonLoading.startAnimation(animation);
    }
  }

  /**
   * Decodes the selected mask, scales it to the photo's longer-edge square, multiplies it into the
   * current effect layer and screens the result over the photo. The mask shape and size buttons
   * start it, and it leaves currentBitmapResult unmasked so that ma0 can return to it.
   */
  public class LoadMaskTask extends AsyncTask<Void, Void, Void> {
    public final Animation animation;
    public final int w;
    public final int h;
    public final Toast toast;
    public final int xOff;
    public final int yOff;

    public LoadMaskTask(Animation an, int width, int height, Toast toast, int xOffset, int yOffset) {
      this.animation = an;
      this.w = width;
      this.h = height;
      this.toast = toast;
      this.xOff = xOffset;
      this.yOff = yOffset;
    }

    @Override
    public Void doInBackground(Void... params) {
      // Same decode and square scaling as the effect layer, so the mask lines up pixel for pixel
      // with currentSrcBitmap.
      Bitmap decoded = decodeResourceSampled(maskDrawableId, 1);
      if (w > h) {
        maskMoreBitmap = decoded == null ? null : Bitmap.createScaledBitmap(decoded, w, w, false);
        if (maskMoreBitmap != null) {
          loadedMaskId = maskDrawableId;
        }
      } else {
        maskMoreBitmap = decoded == null ? null : Bitmap.createScaledBitmap(decoded, h, h, false);
        if (maskMoreBitmap != null) {
          loadedMaskId = maskDrawableId;
        }
      }

      // The toast shows when this decode produced nothing and the last good mask id differs.
      if (loadedMaskId != maskDrawableId) {
        toast.show();
      }

      if (maskMoreBitmap != null) {
        // Multiplying keeps the effect where the mask is white and removes it where the mask is
        // black.
        currentBitmapMask = multiplyLayers(currentSrcBitmap, maskMoreBitmap);
        if (currentBitmapMask != null) {
          // Only resultBitmap takes the masked composite. currentBitmapResult stays unmasked for
          // ma0.
          resultBitmap = screenLayersAt(originalBitmap, currentBitmapMask, xOff, yOff, alpha);
        }
      }
      return null;
    }

    @Override
    public void onPostExecute(Void result) {
      super.onPostExecute(result);
      buttonLoading.clearAnimation();
      buttonLoading.setVisibility(View.GONE);

      // Success shows the masked image and the size panel and enables maskOk. Rotation is offered
      // only for masks 1 to 3.
      if (maskMoreBitmap != null && currentBitmapMask != null && resultBitmap != null) {
        imageView.setImageBitmap(resultBitmap);
        sizePanel.setVisibility(View.VISIBLE);
        maskOk.setEnabled(true);

        if (maskID != 4 && maskID != 5)
        {
          maskRotate.setVisibility(View.VISIBLE);
        }
        else
        {
          maskRotate.setVisibility(View.GONE);
        }
        return;
      }
      // On failure the size panel and the rotate button are hidden, and maskOk stays disabled as
      // onPreExecute left it.
      maskRotate.setVisibility(View.GONE);
      sizePanel.setVisibility(View.GONE);
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      maskOk.setEnabled(false);
      buttonLoading.setVisibility(View.VISIBLE);
      buttonLoading.startAnimation(animation);
      // The fab stays hidden during mask editing until maskOk shows it again.
      fab.hide();
    }
  }
}
