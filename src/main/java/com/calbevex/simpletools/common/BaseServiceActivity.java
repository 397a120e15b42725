package com.calbevex.simpletools.common;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the screens opened from the floating-button service (the search screen).
 */
public class BaseServiceActivity extends AppCompatActivity {
}
