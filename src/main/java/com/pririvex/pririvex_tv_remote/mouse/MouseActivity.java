/*
 * Screen that turns touches on its mouse pad and scroll views into remote mouse commands through
 * one MouseListener. It sends the volume keys to the server as key commands instead of changing
 * the phone's volume, and passes other keys to EditTextActivity.
 */
package com.pririvex.pririvex_tv_remote.mouse;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.pririvex.pririvex_tv_remote.EditTextActivity;
import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;

public class MouseActivity extends EditTextActivity {

    private MouseListener mouseListener = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*keep the soft keyboard hidden*/
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The layout must be set before bindMouseViews looks up the mouse and scroll views, or
        // findViewById returns null.
        setContentView(R.layout.activity_mouse);

        // Constructing the listener starts its looper thread, which onDestroy ends; the same
        // instance is shared by both views.
        mouseListener = new MouseListener(this);
        /*attach touch listeners to the mouse pad and scroll views*/
        bindMouseViews();
        bindEditTextViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due run, then the looper thread ends.
        mouseListener.quit();
    }

    private void bindMouseViews() {
        View mouseView = this.findViewById(R.id.mouse);
        View scrollView = this.findViewById(R.id.scroll);

        mouseView.setOnTouchListener(mouseListener);
        scrollView.setOnTouchListener(mouseListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the volume key, so the system does not adjust the device volume.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                ConnectionManager.send("kc volume_up");
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ConnectionManager.send("kc volume_down");
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
