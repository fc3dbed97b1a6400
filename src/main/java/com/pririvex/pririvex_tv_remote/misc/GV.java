/*
 * App-wide string constants: the log tag and a preferences name.
 */
package com.pririvex.pririvex_tv_remote.misc;

/**
 * App global values
 */

public class GV {
    /*constants*/
    public static final String LOG_TAG = "PRIRIVEX_REMOTE";
    public static final String APP_PREFERENCES = "PRIRIVEX_REMOTE_CLIENT_PREFS";
}
