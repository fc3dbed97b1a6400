package com.pririvex.pririvex_tv_remote.mouse;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.pririvex.pririvex_tv_remote.R;

/**
 * Listener of touching to mouse pad and scroll wheel.
 * Starts and uses MouseLooperThread too
 */
public class MouseListener implements View.OnTouchListener {

    // moving farther than this cancels the tap and the pending long press
    private final float LONG_PRESS_DISTANCE = 3;
    // vertical distance for one scroll step
    private final float MIN_SCROLL = 50;
    // time to call event as a long click
    private final long LONG_CLICK_TIME = 400;

    /**
     * The pad and the scroll strip share y, each resetting it on its own ACTION_DOWN. longPressed
     * is written by the runnable on the looper thread and read on the UI thread.
     */
    private volatile float x = 0, y = 0;
    private volatile boolean longPressed = false;
    private volatile boolean isTapActual = false; // false once the finger has moved away
    /**
     * Runs on the looper thread if no release or movement cancelled it within LONG_CLICK_TIME, and
     * sends a held left button.
     */
    private final Runnable longPressTimeoutRunnable = () -> {
        longPressed = true;
        mouseSend(InputConstants.KEY_LEFT_REAL_DOWN, 0, 0);
    };

    private final MouseLooperThread mThread;

    public MouseListener(Activity activity){
        mThread = new MouseLooperThread(activity);
        mThread.start();
    }

    /**
     * Ends the looper thread; the screen that made this listener calls it when it is destroyed.
     */
    public void quit(){
        mThread.mHandler.getLooper().quitSafely();
    }

    public void mouseSend(int what, int arg1, int arg2){
        // mHandler is assigned inside the looper thread's run(), so it exists only once that
        // thread has started.
        mThread.mHandler.obtainMessage(what, arg1, arg2).sendToTarget();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event){

        if (view.getId() == R.id.mouse) {

            switch ( event.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();

                    isTapActual = true;       // we are at the beginning of tap
                    mThread.mHandler.postDelayed(longPressTimeoutRunnable, LONG_CLICK_TIME);
                    return true;

                case MotionEvent.ACTION_UP:
                    // Cancelled first so the long press cannot fire after the finger is lifted.
                    mThread.mHandler.removeCallbacks(longPressTimeoutRunnable);

                    // after a long press release the held button, otherwise a plain tap is a left click
                    if(longPressed){
                        longPressed = false;
                        mouseSend(InputConstants.KEY_LEFT_UP, 1, 0);
                    } else if (isTapActual) {
                        isTapActual = false;
                        // arg2 0 makes the handler send a complete click, not a held button.
                        mouseSend(InputConstants.KEY_LEFT_DOWN, 0, 0);
                    }

                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Shift since the previous event, truncated toward zero: x 100.0 to 102.7
                    // gives 2, and x then becomes 102.7, so the 0.7 is lost.
                    int shiftX = (int) (event.getX() - x);
                    int shiftY = (int) (event.getY() - y);

                    // moved far enough, so this is no longer a tap
                    if (Math.abs(shiftX) > LONG_PRESS_DISTANCE || Math.abs(shiftY) > LONG_PRESS_DISTANCE  ) {
                        isTapActual = false;
                        mThread.mHandler.removeCallbacks(longPressTimeoutRunnable);
                    }

                    // Movement is sent even inside the threshold.
                    mouseSend(InputConstants.KEY_MOVE, shiftX, shiftY);

                    x = event.getX(); y = event.getY();
                    return true;

                default:
                    break;
            }
        } else if (view.getId() == R.id.scroll) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    y = event.getY();
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    // nothing to do
                    return true;
                }

                case MotionEvent.ACTION_MOVE: {
                    float eventY = event.getY();
                    float deltaY = eventY - y;
                    // 120 px downward gives 120 / 50 = 2 steps, sent as -2. y moves only when a
                    // step is sent, so distances under 50 add up. The 20 px left over is dropped.
                    int scrollSteps = (int) (deltaY / MIN_SCROLL);

                    if (scrollSteps != 0) {
                        mouseSend(InputConstants.KEY_SCROLL, -scrollSteps, 0);
                        y = event.getY();
                    }
                    return true;
                }

                default: break;
            }
        }
        return false;
    }

    public void stop() {
        mThread.interrupt();
    }
}
