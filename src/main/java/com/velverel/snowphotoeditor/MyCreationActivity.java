/*
 * Shows the saved pictures in a grid alongside a native banner ad. Each onResume calls
 * populateGrid, which asks for storage read access and, once it has access, clears the shared
 * CreationStore.imageList and has CreationStore.loadImages refill it from a folder named after the
 * app. It then sorts the list, binds it to the grid and switches between the grid and an
 * empty-state image. When access must first be requested, the answer arrives in
 * onRequestPermissionsResult, which either reloads the list or records the denial. Tapping a cell
 * starts MyCreationFullImageActivity with that cell's position.
 */
package com.velverel.snowphotoeditor;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.NativeBannerAdView;
import com.CreationGridAdapter;
import com.CreationStore;

import java.io.File;
import java.util.Collections;

public class MyCreationActivity extends AppCompatActivity {

    public GridView gridView;
    public CreationGridAdapter adapter;
    public NativeBannerAd nativeBannerAd;
    public ImageView emptyImageView;
    /**
     * Set once the user refuses storage access, so that requestStoragePermissionAndLoad stops
     * showing the request again on every resume.
     */
    public boolean permissionDenied;
    public final void loadNativeAd() {
        nativeBannerAd = new NativeBannerAd(this, getResources().getString(R.string.fb_native_banner));
        NativeAdListener nativeAdListener = new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Both the loading text and the failure view are hidden on error, so a failed ad
                // leaves its container without a banner.
                try {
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
                        View adView = NativeBannerAdView.render(MyCreationActivity.this, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100);

                    LinearLayout  nativeAdContainer = findViewById(R.id.native_ad_container);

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
    public final void populateGrid() {


        emptyImageView = findViewById(R.id.novideoimg);
        gridView = findViewById(R.id.lstList);
        requestStoragePermissionAndLoad();
        // While a permission request is still pending, nothing has been loaded yet, so this check
        // sees whatever CreationStore.imageList already held.
        if (CreationStore.imageList.size() <= 0) {
            emptyImageView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            emptyImageView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
        // Sorting by the elements' natural order and then reversing gives descending order; for
        // example, elements a, c, b end up as c, b, a.
        Collections.sort(CreationStore.imageList);
        Collections.reverse(CreationStore.imageList);
        adapter = new CreationGridAdapter(this, CreationStore.imageList);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(MyCreationActivity.this, MyCreationFullImageActivity.class);
                // The position indexes the sorted, reversed list that the adapter shows.
                intent.putExtra("img", position);
                startActivity(intent);
            }
        });
    }

    public final void loadImagesFromSdcard() {
        // The list is static and shared, so it is emptied before loadImages fills it again.
        CreationStore.imageList.clear();
        CreationStore.loadImages( new File("/mnt/sdcard/" + getResources().getString(R.string.app_name) + "/"));
    }

    public final void requestStoragePermissionAndLoad() {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            loadImagesFromSdcard();
        } else if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED && !permissionDenied) {
            // Request code 5 must match the check in onRequestPermissionsResult.
            requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 5);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_creation);
        // The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home, which
        // finishes the screen.
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        loadNativeAd();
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
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 5) {
            // Only the first result is read because only one permission is requested. An empty
            // result, from a cancelled request, counts as a denial, and a denial is not asked
            // again while this screen lives, so the request cannot loop.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImagesFromSdcard();
            } else if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                permissionDenied = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate lets pictures saved on other screens appear when
        // the user comes back.
        populateGrid();
    }

}
