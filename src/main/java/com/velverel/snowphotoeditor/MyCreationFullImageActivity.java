/*
 * Activity that shows one saved image full screen, chosen by an index from its launching intent
 * and looked up in the static path list that an earlier screen fills.
 */
package com.velverel.snowphotoeditor;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.CreationStore;
import com.bumptech.glide.Glide;

/**
 * Shows one saved image: the one at index "img" of CreationStore.imageList.
 */
public class MyCreationFullImageActivity extends AppCompatActivity {

    public ImageView imageView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_full_image);
        imageView = findViewById(R.id.fullImage);
        // Without the "img" extra the index is 0. The list must already hold that index, because
        // List.get throws IndexOutOfBoundsException otherwise.
        Glide.with(this).load(CreationStore.imageList.get(getIntent().getIntExtra("img", 0))).into(imageView);
    }
}
