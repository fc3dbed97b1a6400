/*
 * Sends touches on a RichPathView either to the base class or, once a listener is set, to that
 * listener. Up and cancel become one callback with no path lookup, and every other action is
 * resolved to the paths under the touch point and passed on with the event. While a listener is
 * set, every event is reported as consumed.
 */
package com.pririvex.pririvex_tv_remote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.richpath.RichPath;
import com.richpath.RichPathView;

import java.util.concurrent.ConcurrentHashMap;

public class RichPathTouchExtendedView extends RichPathView {
    private onTouchListener onTouchListener = null;

    public RichPathTouchExtendedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RichPathTouchExtendedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichPathTouchExtendedView(Context context) {
        super(context);
    }
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (onTouchListener == null) {
            return super.onTouchEvent(motionEvent);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_UP
                || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.w("PRIRIVEX_REMOTE", "DPAD IS UP OR CANCEL");
            onTouchListener.onUpCancelEvent();
        } else {
            // The lookup uses the drawable held by the base view; a null result is logged as such
            // and passed to the listener unchanged.
            ConcurrentHashMap<String, RichPath> touchedPaths = richPathDrawable.getTouchedPaths(motionEvent);
            Log.w("PRIRIVEX_REMOTE", "DPAD IS DOWN OR MOVE; coords x: " + motionEvent.getX() + "; y: " + motionEvent.getY());
            Log.w("PRIRIVEX_REMOTE", "DPAD IS DOWN OR MOVE; touchedPaths count: " + (touchedPaths == null ? "NO ONE!":touchedPaths.size()));
            onTouchListener.onTouchEventMultiple(touchedPaths, motionEvent);
        }
        // Returning true keeps this view as the target of the gesture, so move, up and cancel
        // events keep arriving after the down.
        return true;
    }

    public void setOnTouchListener(RichPathTouchExtendedView.onTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    public interface onTouchListener {
        public void onTouchEventMultiple(ConcurrentHashMap<String, RichPath> touchedPaths, MotionEvent motionEvent);
        public void onUpCancelEvent();
    }
}
