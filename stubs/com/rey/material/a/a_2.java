/*
 * Stand-in for an obfuscated set-up call that Application makes into the rey5137 material library.
 * The real library (com.github.rey5137:material, whose Switch the app uses) needs no init call,
 * so this does nothing.
 */
package com.rey.material.a;

import android.content.Context;

public class a_2 {

    public static void a(Context context) {
    }
}
