package com.pririvex.pririvex_tv_remote.view;

import android.content.Context;
import android.util.AttributeSet;

import com.richpath.RichPath;
import com.richpath.RichPathView;

/**
 * A button drawn from a vector (app:vector). Its paths take the "on" colour while pressed and the
 * "off" colour otherwise; after setManualColorSwitch(true) only setPathColorManual decides.
 */
public class ButtonPathColorControl extends RichPathView {
    private static final int COLOR_ON = 0xFF4CAF50;   // green
    private static final int COLOR_OFF = 0xFF9E9E9E;  // grey
    private boolean manualColorSwitch = false;

    public ButtonPathColorControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPathColor(COLOR_OFF);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (!manualColorSwitch) {
            setPathColor(pressed ? COLOR_ON : COLOR_OFF);
        }
    }

    public void setManualColorSwitch(boolean manualColorSwitch) {
        this.manualColorSwitch = manualColorSwitch;
    }

    public void setPathColorManual(boolean isOn) {
        setPathColor(isOn ? COLOR_ON : COLOR_OFF);
    }

    private void setPathColor(int color) {
        for (RichPath path : findAllRichPaths()) {
            path.setFillColor(color);
        }
        invalidate();
    }
}
