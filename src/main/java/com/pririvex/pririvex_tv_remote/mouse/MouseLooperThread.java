/*
 * Runs a Looper on its own thread and, through its handler, turns mouse message codes into text
 * commands for ConnectionManager. It vibrates on clicks, long presses and scrolls when the setting
 * allows.
 */
package com.pririvex.pririvex_tv_remote.mouse;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;

/**
 * Looper thread that turns mouse messages into commands sent to the server
 */
public class MouseLooperThread extends Thread {

    /**
     * Null until run() builds the handler on this thread; volatile so other threads see the
     * assignment.
     */
    volatile Handler mHandler;
    private final Activity activity;

    MouseLooperThread(Activity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        // prepare() must come before the handler is created so the handler binds to this thread's
        // looper; loop() then blocks until the looper quits.
        Looper.prepare();

        if (mHandler == null) {
            mHandler = new MouseLooperThreadHandler(activity);
        }

        Looper.loop();
    }

    static final class MouseLooperThreadHandler extends Handler {
        private final Vibrator vibrator;
        private final boolean isVibrationEnabled;

        MouseLooperThreadHandler(Activity activity) {

            AppPreferences appPrefs = new AppPreferences(activity.getApplicationContext());
            // The setting is read once here, so later changes do not reach an existing handler.
            isVibrationEnabled = appPrefs.getVibrationEnabled();
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }

        @Override
        public void handleMessage(Message msg) {
            String command;

            if(msg.what == InputConstants.KEY_LEFT_REAL_DOWN) {
                vibrate();
                command = "mc down_left";
            } else if (msg.what == InputConstants.KEY_LEFT_UP) {
                command = "mc up_left";
            } else if (msg.what == InputConstants.KEY_LEFT_DOWN && msg.arg2 == 0) {
                vibrate();
                command = "mc left";
            } else if (msg.what == InputConstants.KEY_LEFT_DOWN && msg.arg2 == 1) {
                vibrate();
                command = "mc longpress";
            } else if (msg.what == InputConstants.KEY_RIGHT_DOWN) {
                vibrate();
                command = "mc rigth";
            } else if (msg.what == InputConstants.KEY_SCROLL) {
                vibrate();
                // Values pass through unchanged, e.g. arg1 -2 gives "w -2" and a move of 5, -3
                // gives "m 5 -3".
                command = "w " + msg.arg1;
            } else if (msg.what == InputConstants.KEY_MOVE) {
                command = "m " + msg.arg1 + " " + msg.arg2;
            } else
                return; // nothing to send

            ConnectionManager.send(command);
        }

        private void vibrate() {
            Log.d("PRIRIVEX_REMOTE", "MouseLooperThread.vibrate(); isVibrationEnabled: " + isVibrationEnabled);
            if (isVibrationEnabled && vibrator != null) {
                vibrator.vibrate(60);
            }
        }
    }

}
