package com;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every screen: an AppCompat activity, for the action bar and the fragment manager.
 */
public class BaseActivity extends AppCompatActivity {
}
