/*
 * Shows a finished picture and sends it to other apps. initViews wires the share buttons to
 * onClick and derives imagePath from the "URL" extra. onCreate then shows a DialogBuilder dialog,
 * whose submit opens the store listing, and loads the picture into the preview with Glide. Every
 * tap builds one ACTION_SEND intent carrying the picture as a FileProvider content URI plus a
 * message from CreationStore. The intent either goes through the system chooser or is aimed at a
 * single app's package. A native banner ad is loaded into the layout and destroyed together with
 * the screen.
 */
package com.velverel.snowphotoeditor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.DialogBuilder;
import com.CreationStore;
import com.bumptech.glide.Glide;

import java.io.File;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * A plain file path, used both for the Glide preview and for the file shared by onClick.
     */
    public String imagePath;
    public ImageView imageView, facebookButton, hikeButton, instagramButton, skypeButton, shareMoreButton;
    public ImageView whatsappButton;
    public NativeBannerAd nativeBannerAd;
    public final void loadNativeAd() {
        nativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.fb_native_banner));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                try {
                    // Both the loading text and the failure view are hidden, so a failed ad leaves
                    // its slot without a banner.
                    findViewById(R.id.txtLoading).setVisibility(View.GONE);
                    findViewById(R.id.loadFailed).setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (!ad.isAdInvalidated()) {
                    try {
                        findViewById(R.id.txtLoading).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // HEIGHT_120 selects the banner's size variant, and the rendered view is
                    // appended to native_ad_container.
                    View adView = NativeBannerAdView.render(ShareActivity.this, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_120);

                    LinearLayout nativeAdContainer = findViewById(R.id.native_ad_container);

                    nativeAdContainer.addView(adView);

                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };

        nativeBannerAd.setAdListener(nativeAdListener);

        // Request an ad
        nativeBannerAd.loadAd();
    }

    public final void initViews() {
        imageView = findViewById(R.id.img);

        whatsappButton = findViewById(R.id.iv_whatsapp);
        whatsappButton.setOnClickListener(this);

        instagramButton = findViewById(R.id.iv_instagram);
        instagramButton.setOnClickListener(this);

        facebookButton = findViewById(R.id.iv_facebook);
        facebookButton.setOnClickListener(this);

        shareMoreButton = findViewById(R.id.iv_Share_More);
        shareMoreButton.setOnClickListener(this);

        hikeButton = findViewById(R.id.iv_hike);
        hikeButton.setOnClickListener(this);

        skypeButton = findViewById(R.id.iv_skype);
        skypeButton.setOnClickListener(this);

        // Turn the passed file URI into a plain file path
        imagePath = getIntent().getStringExtra("URL").replace("file:///", "/");

        loadNativeAd();

    }

    public void openPlayStore() {
        // A market: URI needs an installed store app to handle it; with none, startActivity throws
        // ActivityNotFoundException and a toast is shown instead.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        Intent share_intent = new Intent(Intent.ACTION_SEND);
        share_intent.setType("image/*");
        // The authority, the package name plus .provider, must match a FileProvider declared for
        // this app, and the file must lie under that provider's configured paths. Otherwise
        // getUriForFile throws before any button is handled.
        share_intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(this.imagePath)));

        share_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the receiving app open the content URI.
        share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        share_intent.putExtra("android.intent.extra.TEXT", CreationStore.shareMessage + "\nCreated By : " + CreationStore.creatorName);
        // Each app button pins the intent to one package; if that app is missing, startActivity
        // throws and the matching toast is shown. The more button leaves the intent open and wraps
        // it in a chooser.
        switch (view.getId()) {
            case R.id.iv_Share_More:
                startActivity(Intent.createChooser(share_intent, "Share Image using"));
                return;
            case R.id.iv_facebook:
                try {
                    share_intent.setPackage("com.facebook.katana");
                    startActivity(share_intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "Facebook doesn't installed", Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.iv_hike:
                try {
                    share_intent.setPackage("com.bsb.share_hike");
                    startActivity(share_intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "Hike doesn't installed", Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.iv_instagram:
                try {
                    share_intent.setPackage("com.instagram.android");
                    startActivity(share_intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "Instagram doesn't installed", Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.iv_skype:
                try {
                    share_intent.setPackage("com.skype.raider");
                    startActivity(share_intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "Skype doesn't installed", Toast.LENGTH_LONG).show();
                    return;
                }
            case R.id.iv_whatsapp:
                try {
                    share_intent.setPackage("com.whatsapp");
                    startActivity(share_intent);
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, "WhatsApp doesn't installed", Toast.LENGTH_LONG).show();
                    return;
                }
            // Clicks from any other view do nothing.
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_share);
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();

        DialogBuilder.Builder ratingDialog = new DialogBuilder.Builder(this);
        // The threshold and the listener are handed to DialogBuilder. The submitted rating is
        // ignored here, and any submit opens the store listing.
        ratingDialog.setThreshold(4.0f);
        ratingDialog.setColor(R.color.colorAccent);
        ratingDialog.setOnSubmitListener(new DialogBuilder.Builder.OnSubmitListener() {
            @Override
            public void onSubmit(String rating) {
                openPlayStore();
            }
        });
        // The dialog is built and shown on every onCreate, so a recreated screen, for example
        // after rotation, shows it again.
        ratingDialog.build().show();
        Glide.with(this).load(this.imagePath).into(this.imageView);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Up finishes this screen. menu_home instead starts MyCreationActivity in a new task with
        // the ToHome extra set, then finishes this screen. Any other item gets the default
        // handling.
        if (itemId != android.R.id.home) {
            if (itemId != R.id.menu_home) {
                return super.onOptionsItemSelected(menuItem);
            }
            Intent intent = new Intent(this, MyCreationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ToHome", true);
            startActivity(intent);
            finish();
            return true;
        }
        finish();
        return true;
    }

}
