// A small working replacement of the virtual-joystick library's JoystickView, written from its
// caller (GamepadActivity): a knob dragged inside a circle, reported as angle/strength and as
// normalized x/y from 0 to 100 (50 at rest).
package io.github.controlwear.virtual.joystick.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class JoystickView extends View {

    public interface OnMoveListener {
        void onMove(int angle, int strength);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMoveListener onMoveListener;
    // knob centre, relative to the view centre
    private float dx = 0;
    private float dy = 0;

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMoveListener(OnMoveListener onMoveListener) {
        this.onMoveListener = onMoveListener;
    }

    /**
     * How far the knob centre may go from the view centre.
     */
    private float range() {
        return Math.max(1, Math.min(getWidth(), getHeight()) / 2f * 0.75f);
    }

    public int getNormalizedX() {
        return Math.round((dx / range() + 1) * 50);
    }

    public int getNormalizedY() {
        return Math.round((dy / range() + 1) * 50);
    }

    /**
     * Down and move put the knob under the finger (kept inside the circle); up and cancel
     * return it to the centre. Each event reports onMove.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dx = 0;
            dy = 0;
        } else {
            dx = event.getX() - getWidth() / 2f;
            dy = event.getY() - getHeight() / 2f;
            float distance = (float) Math.hypot(dx, dy);
            if (distance > range()) {
                dx = dx * range() / distance;
                dy = dy * range() / distance;
            }
        }
        invalidate();
        if (onMoveListener != null) {
            int angle = (int) ((Math.toDegrees(Math.atan2(-dy, dx)) + 360) % 360);
            int strength = (int) (Math.hypot(dx, dy) * 100 / range());
            onMoveListener.onMove(angle, strength);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(0x40808080);
        canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
        paint.setColor(0xFF607D8B);
        canvas.drawCircle(cx + dx, cy + dy, Math.min(cx, cy) * 0.25f, paint);
    }
}
