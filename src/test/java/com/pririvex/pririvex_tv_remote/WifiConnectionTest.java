package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WifiConnectionTest extends BoxTestBase {

    @Test
    public void pairsWithFoundBoxAndSendsPower() {
        MainActivity main = pairAndConnect().get();
        waitFor(() -> main.findViewById(R.id.connected_to_wrap).isShown());
        String shown = ((TextView) main.findViewById(R.id.connected_to_text)).getText().toString();
        assertTrue(shown, shown.contains(BOX_NAME) && shown.contains(BOX_IP) && shown.contains("54555"));

        main.findViewById(R.id.btn_power).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        main.findViewById(R.id.btn_power).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        waitFor(() -> box.commands().contains("ku 116"));
        assertTrue(box.commands().contains("kd 116"));
    }

    static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }
}
