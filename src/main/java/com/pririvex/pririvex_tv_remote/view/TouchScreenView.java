/*
 * Shows frames of a remote screen and sends local touches back as scaled text commands. Frame
 * bytes passed to setBytes are picked up by a draw thread that lives from surfaceCreated to
 * surfaceDestroyed, decodes the newest frame and paints it at the top-left corner. The remote size
 * from setBannerDims and the surface size from surfaceChanged both feed setFactors, which sets the
 * view-to-remote scale and may narrow the view once with a right margin. Touches are sent only
 * after widthFactor has been set and while the touch helper reports it is running.
 */
package com.pririvex.pririvex_tv_remote.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.pririvex.pririvex_tv_remote.minicap.Banner;
import com.pririvex.pririvex_tv_remote.minicap.TouchScreenUtil;

import java.util.ArrayList;

public class TouchScreenView extends SurfaceView implements SurfaceHolder.Callback {
    private TouchScreenUtil touchScreenUtil = null;
    private volatile int surfaceWidth = 0;
    private volatile int surfaceHeight = 0;

    private volatile int bannerWidth = 0;
    private volatile int bannerHeight = 0;

    /**
     * Remote pixels per view pixel; while widthFactor is zero every touch is dropped.
     */
    private volatile float widthFactor = 0f;
    private volatile float heightFactor = 0f;

    /**
     * Set on the first mismatch of the two factors, so the margin is applied at most once, even
     * though setFactors runs again on each later surface change.
     */
    private volatile boolean isFactorsFixed = false;

    public TouchScreenView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void setTouchScreenUtil(TouchScreenUtil touchScreenUtil) {
        this.touchScreenUtil = touchScreenUtil;
    }

    private void setFactors() {
        // Either size may arrive first; nothing is computed until both widths are non-zero.
        if (bannerWidth > 0 && surfaceWidth > 0) {
            widthFactor = bannerWidth / (float) surfaceWidth;
            heightFactor = bannerHeight / (float) surfaceHeight;
            Log.d("PRIRIVEX_REMOTE", "TouchScreenView.setFactors; widthFactor: " + widthFactor + ", heightFactor: " + heightFactor + ", isFactorsFixed: " + isFactorsFixed);
            if (widthFactor != heightFactor && !isFactorsFixed) {
                // narrow the surface once so its aspect ratio matches the remote screen
                int needWidth = (int) (bannerWidth / heightFactor);
                // Example: a 1080x1920 remote on a 1200x1920 surface gives factors 0.9 and 1.0, so
                // needWidth is 1080 and marginRight is 120.
                int marginRight = surfaceWidth - needWidth;
                Log.w("PRIRIVEX_REMOTE", "TouchScreenView.setFactors; widthFactor(" + widthFactor + ") and heightFactor(" + heightFactor + ") not equals! needWidth: " + needWidth + "; marginRight: " + marginRight);

                // If the surface is already narrow enough, no margin is added, but the mismatch is
                // still marked as handled.
                if (marginRight > 0) {
                    // Zeroing the sizes makes setFactors do nothing until surfaceChanged reports
                    // the narrowed surface.
                    surfaceHeight = surfaceWidth = 0;
                    FrameLayout.LayoutParams parentLp = (FrameLayout.LayoutParams) getLayoutParams();
                    parentLp.setMargins(0, 0, marginRight, 0);
                    setLayoutParams(parentLp);
                }
                isFactorsFixed = true;
            }
        }
    }

    public void setBannerDims(Banner banner) {
        bannerWidth = banner.getRealWidth();
        bannerHeight = banner.getRealHeight();
        setFactors();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.d("PRIRIVEX_REMOTE", "TouchScreenView.surfaceChanged; width: " + width + ", height: " + height);
        this.surfaceWidth = width;
        this.surfaceHeight = height;

        setFactors();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // A new thread is made for each surface because a Thread can be started only once.
        drawThread = new DrawThread(getHolder());
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        boolean retry = true;
        drawThread.setRunning(false);
        // Retrying after an interrupt means this method returns only after the draw thread has
        // ended, so the thread does not keep drawing on the destroyed surface.
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Recycles a drawn bitmap on a separate thread, so the draw loop goes on to the next frame
     * without waiting for it.
     */
    private static final class BitmapRecycleRunnable implements Runnable {
        private final Bitmap bitmap;

        private BitmapRecycleRunnable(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void run() {
            bitmap.recycle();
        }
    }

    class DrawThread extends Thread {

        private SurfaceHolder surfaceHolder;
        private volatile boolean running = false;

        public DrawThread(SurfaceHolder surfaceHolder) {
            this.surfaceHolder = surfaceHolder;
        }

        public void setRunning(boolean run) {
            running = run;
        }

        @Override
        public void run() {
            Canvas canvas;
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            while (running) {
                byte[] bytes;
                // setBytes overwrites nextBytes, so frames that arrive faster than they are drawn
                // are skipped, and with no frame the loop checks again at once.
                if (nextBytes == null)
                    continue;
                bytes = nextBytes;
                nextBytes = null;
                // If no canvas is available, the frame already taken is dropped.
                canvas = surfaceHolder.lockCanvas(null);
                if (canvas == null)
                    continue;
                try {
                    BitmapFactory.Options bfo = new BitmapFactory.Options();
                    bfo.inMutable = true;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bfo);
                    canvas.drawBitmap(bitmap, 0f, 0f, paint);
                    Runnable recycle = new BitmapRecycleRunnable(bitmap);
                    new Thread(recycle).start();
                } catch (Exception e) {
                    Log.w("PRIRIVEX_REMOTE", "DrawThread exception", e);
                } finally {
                    // Posting in finally also releases a canvas on which decoding failed, so the
                    // surface is not left locked.
                    if (canvas != null)
                        surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    private DrawThread drawThread;

    private volatile byte[] nextBytes = null;
    public void setBytes(byte[] bytes) {
        nextBytes = bytes;
    }

    /**
     * Compares each pointer's current position with the oldest sample in this event's history,
     * both cut to whole pixels, and returns the indexes of the pointers that moved. With no
     * history, only the first pointer is reported. A pointer going from x 10.4 to 10.9 counts as
     * 10 both times and is not reported.
     */
    private static ArrayList<Integer> getPointersMoving(MotionEvent motionEvent) {
        ArrayList<Integer> pointers = new ArrayList<Integer>();
        if (motionEvent.getHistorySize() > 0) {
            for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                int prevX = (int) motionEvent.getHistoricalX(i, 0);
                int prevY = (int) motionEvent.getHistoricalY(i, 0);
                int curX = (int) motionEvent.getX(i);
                int curY = (int) motionEvent.getY(i);
                if (curX != prevX || curY != prevY) {
                    pointers.add(i);
                }
            }
        } else {
            pointers.add(0);
        }
        return pointers;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int eventAction = motionEvent.getActionMasked();
        // Index of the pointer that went down or up; its id is what the down and up commands
        // carry.
        int eventPointer = motionEvent.getActionIndex();
        int eventPointerId = motionEvent.getPointerId(eventPointer);

        // Moves take the same checks as down and up below; a move that fails them sends nothing.
        if (eventAction == MotionEvent.ACTION_MOVE && widthFactor > 0 && touchScreenUtil != null && touchScreenUtil.isRunning) {
            for (Integer movingPointer : getPointersMoving(motionEvent)) {
                int pointerId = motionEvent.getPointerId(movingPointer);
                // Scaled and floored: with widthFactor 0.9 a touch at x 500 is sent as 450.
                int x = (int) Math.floor(motionEvent.getX(movingPointer) * widthFactor);
                int y = (int) Math.floor(motionEvent.getY(movingPointer) * heightFactor);
                touchScreenUtil.addMessage("touch move " + pointerId + " " + x + " " + y);
            }
            return true;
        }

        if (widthFactor > 0 && touchScreenUtil != null && touchScreenUtil.isRunning) {
            int scaleX = (int) Math.floor(motionEvent.getX(eventPointer) * widthFactor);
            int scaleY = (int) Math.floor(motionEvent.getY(eventPointer) * heightFactor);
            // Only down and up send anything here; cancel and other actions are consumed without a
            // message, and up carries no coordinates.
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    touchScreenUtil.addMessage("touch down " + eventPointerId + " " + scaleX + " " + scaleY);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    touchScreenUtil.addMessage("touch up " + eventPointerId);
                    break;
            }
        }
        return true;
    }
}
