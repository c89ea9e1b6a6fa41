package com;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionChecker {

    /**
     * 0 (PackageManager.PERMISSION_GRANTED) when the permission is held, -1 otherwise.
     */
    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
