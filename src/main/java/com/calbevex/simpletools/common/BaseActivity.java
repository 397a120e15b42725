package com.calbevex.simpletools.common;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. Subclasses override the lifecycle methods as protected and set their
 * own v7 Toolbar as the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
