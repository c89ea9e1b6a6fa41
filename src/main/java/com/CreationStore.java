package com;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * What the screens share: the saved images that the creations grid lists, the text sent with a
 * shared image, the network check and the one progress dialog.
 */
public class CreationStore {

    public static ArrayList<String> imageList = new ArrayList<>();
    public static String shareMessage = "Snow effects on my photo";
    public static String creatorName = "Just Snow";
    public static ProgressDialog progressDialog;

    /**
     * Adds the path of each jpg, jpeg and png file in folder. A missing folder adds nothing.
     */
    public static void loadImages(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                imageList.add(file.getAbsolutePath());
            }
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showProgress(Context context, String message) {
        dismissProgress();
        progressDialog = ProgressDialog.show(context, null, message);
    }

    public static void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
