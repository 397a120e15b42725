package com.allerex.quicktouch.abroad.util;

/**
 * Process-wide flags. ready: the main screen finished its start-up work (ClientMainActivity sets it).
 */
public class AppFlags {

    public static boolean ready = false;
}
