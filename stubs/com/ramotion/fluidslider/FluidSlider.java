// A small working replacement of Ramotion's FluidSlider, written from its caller
// (remote_video.RemoteVideoActivity): a horizontal slider with position 0..1, a bubble showing
// a text, and begin/position/end tracking listeners (Kotlin function types).
package com.ramotion.fluidslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class FluidSlider extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float position = 0;
    private String bubbleText = null;
    private Function0<Unit> beginTrackingListener;
    private Function0<Unit> endTrackingListener;
    private Function1<? super Float, Unit> positionListener;

    /**
     * The attributes go only to View, so the colours and text size in onDraw stay fixed, unlike
     * the library, which reads its bar and bubble styling from the layout.
     */
    public FluidSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBeginTrackingListener(Function0<Unit> listener) {
        beginTrackingListener = listener;
    }

    public void setEndTrackingListener(Function0<Unit> listener) {
        endTrackingListener = listener;
    }

    public void setPositionListener(Function1<? super Float, Unit> listener) {
        positionListener = listener;
    }

    public void setBubbleText(String text) {
        bubbleText = text;
        invalidate();
    }

    public float getPosition() {
        return position;
    }

    /**
     * Clamped to 0..1; the position listener hears every change.
     */
    public void setPosition(float position) {
        this.position = Math.max(0f, Math.min(1f, position));
        invalidate();
        if (positionListener != null) {
            positionListener.invoke(this.position);
        }
    }

    /**
     * Down begins tracking, down and move set the position from x, up and cancel end tracking.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && beginTrackingListener != null) {
            beginTrackingListener.invoke();
        }
        float radius = getHeight() / 2f;
        setPosition((event.getX() - radius) / Math.max(1f, getWidth() - 2 * radius));
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && endTrackingListener != null) {
            endTrackingListener.invoke();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        float x = radius + position * (getWidth() - 2 * radius);
        paint.setColor(0xFF607D8B);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, radius, radius * 0.8f, paint);
        if (bubbleText != null) {
            paint.setColor(0xFF000000);
            paint.setTextSize(radius * 0.6f);
            canvas.drawText(bubbleText, x, radius + radius * 0.2f, paint);
        }
    }
}
