/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (play-services-base),
 * which is not used here: only the result code the app checks.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
