package com.velverel.snowphotoeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opens the image picker as soon as it is created and passes the picked URI to SnowEditActivity.
 */
public class SnowStartActivity extends AppCompatActivity {

    public Intent pickImageIntent;

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Request code 1 matches the startActivityForResult call in onCreate.
        if (i != 1) {
            return;
        }
        // Both paths finish this screen.
        if (i2 == RESULT_OK) {
            try {
                Uri data = intent.getData();
                Intent intent2 = new Intent(this, SnowEditActivity.class);
                // The URI travels as a Parcelable extra under "imageUri".
                intent2.putExtra("imageUri", data);
                startActivity(intent2);
                finish();
            } catch (Exception e) {
                Log.e("OKOKSNOW", "Exception in onActivityResult : " + e.getMessage());
                finish();
                Toast.makeText(this, "Try Other Image !", Toast.LENGTH_SHORT).show();
            }
        } else if (i2 == RESULT_CANCELED) {
            Log.e("OKOKSNOW", "Selecting picture cancelled");
            finish();
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        pickImageIntent = new Intent();
        pickImageIntent.setType("image/*");
        pickImageIntent.setAction("android.intent.action.GET_CONTENT");
        // A recreated screen already has its chooser open, or its answer on the way.
        if (bundle == null) {
            startActivityForResult(Intent.createChooser(pickImageIntent, "Select Picture"), 1);
        }
    }

}
