/*
 * Opens the system picker for an image and hands the picked image's URI to SnowEditActivity. The
 * picker is started with request code 1, which onActivityResult checks before doing anything. A
 * result code that is neither OK nor cancelled leaves this screen open.
 */
package com.velverel.snowphotoeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class SnowStartActivity extends AppCompatActivity {

    public Intent pickImageIntent;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1) {
            return;
        }
        // Both paths finish this screen.
        if (resultCode == RESULT_OK) {
            try {
                // A null data intent throws here and lands in the catch, which closes the screen
                // and shows a toast asking for another image.
                Uri imageUri = data.getData();
                Intent editIntent = new Intent(this, SnowEditActivity.class);
                // The URI travels as a Parcelable extra named imageUri.
                editIntent.putExtra("imageUri", imageUri);
                startActivity(editIntent);
                finish();
            } catch (Exception e) {
                Log.e("OKOKSNOW", "Exception in onActivityResult : " + e.getMessage());
                finish();
                Toast.makeText(this, "Try Other Image !", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == RESULT_CANCELED) {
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
