package com;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class DialogHelper {

    /**
     * AppCompat's alert dialog builder: setTitle, setMessage, setCancelable, setPositiveButton,
     * setNegativeButton and show.
     */
    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
