/*
 * Robolectric tests of screen mirroring that run with native graphics. A shadow SurfaceView gives
 * the view a holder whose canvas draws into a 960x540 bitmap, so the test can read drawn pixels.
 * openTouchScreen opens TouchScreenActivity from a connected MainActivity, fires surfaceCreated
 * and then surfaceChanged, and waits until the box has been told to start minicap. destroySurface
 * fires surfaceDestroyed after each test. The tests check that frames are drawn, that touches are
 * scaled, that the screen finishes when there is no frame server, and that a restarted MiniCapUtil
 * listener reads the banner again.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.minicap.Banner;
import com.pririvex.pririvex_tv_remote.minicap.JpegBytesListener;
import com.pririvex.pririvex_tv_remote.minicap.MiniCapUtil;
import com.pririvex.pririvex_tv_remote.view.TouchScreenView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TouchScreenTest.DrawnSurfaceView.class)
public class TouchScreenTest extends BoxTestBase {

    /** The system's surface: its canvas draws on a bitmap the test can read. */
    @Implements(SurfaceView.class)
    public static class DrawnSurfaceView extends ShadowSurfaceView {
        /**
         * Volatile because the view's draw thread creates it through lockCanvas while the test
         * thread reads its pixels.
         */
        volatile Bitmap screen;
        /**
         * Both getters return this one holder, so the callbacks the view registers are the ones
         * the test fires.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                if (screen == null) {
                    // Created on the first lock at the size emitted in openTouchScreen, and reused
                    // for every later frame.
                    screen = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
                }
                return new Canvas(screen);
            }
        };

        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
        }
    }

    private ActivityController<TouchScreenActivity> screen;
    private DrawnSurfaceView surface;

    /** Opens the touch screen from a connected MainActivity and gives it a 960x540 surface. */
    private TouchScreenView openTouchScreen() {
        MainActivity main = pairAndConnect().get();
        main.findViewById(R.id.btn_touchscreen).performClick();
        screen = startedActivity(main, TouchScreenActivity.class);
        // The touch screen view is the first child of the content frame.
        TouchScreenView view = (TouchScreenView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        surface = Shadow.extract(view);
        // surfaceCreated is fired before surfaceChanged, as on a device.
        surface.holder.getCallbacks().forEach(callback -> callback.surfaceCreated(surface.holder));
        // A drag before the surface has its size (and touches a sender) is ignored.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10));
        // Once it has its size, the view asks the box to start minicap at 960x540.
        surface.holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 960, 540);
        waitFor(() -> box.commands().contains("minicap start 960x540"));
        return view;
    }

    @After
    public void destroySurface() {
        // As the system does when the screen goes; it stops the draw thread.
        if (surface != null)
            surface.holder.getCallbacks().forEach(callback -> callback.surfaceDestroyed(surface.holder));
    }

    @Test
    public void mirrorsBoxScreenAndSendsScaledTouches() {
        TouchScreenView view = openTouchScreen();
        // A frame of the box's screen is decoded and drawn (its background is never black).
        waitFor(() -> surface.screen != null && surface.screen.getPixel(480, 20) != 0);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 50));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 75));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150, 75));
        waitFor(() -> box.commands().contains("touch up 0"));
        List<String> commands = box.commands();
        // On the 960x540 view a touch at (100, 50) is sent as 200 100, twice the view coordinates,
        // with pointer id 0; indexOf skips the earlier commands.
        int down = commands.indexOf("touch down 0 200 100");
        assertEquals(List.of("touch down 0 200 100", "touch move 0 300 150", "touch up 0"),
                commands.subList(down, down + 3));

        // Pausing the screen finishes it and sends minicap stop to the box.
        screen.pause();
        assertTrue(screen.get().isFinishing());
        waitFor(() -> box.commands().contains("minicap stop"));
    }

    @Test
    public void finishesWithoutFrameServer() throws Exception {
        // Holds the frame port without listening, so the box can't serve and the phone is refused.
        try (Socket port = new Socket()) {
            port.bind(new InetSocketAddress(BOX_IP, 19999));
            openTouchScreen();
            // The screen waits about 25 s for the stream.
            waitMillis(15000);
            waitFor(screen.get()::isFinishing);
            // The screen still stops minicap when it gives up on the stream.
            assertTrue(box.commands().contains("minicap stop"));
        }
    }

    @Test
    public void restartedListenerReadsTheNewBanner() {
        pairAndConnect();
        // A copy-on-write list, because onBannerReady runs on the listener's thread while the test
        // thread reads the size.
        List<String> banners = new CopyOnWriteArrayList<>();
        MiniCapUtil util = new MiniCapUtil(new JpegBytesListener() {
            @Override
            public void onBytesReady(byte[] bytes) {
            }

            @Override
            public void onBannerReady(Banner banner) {
                banners.add(banner.toString());
            }
        });
        for (int run = 1; run <= 2; run++) {
            // An effectively final copy of run for the lambdas.
            int count = run;
            ConnectionManager.send("minicap start 960x540");
            // Waits until the box has received this run's start command, which makes one command
            // on the first run and two on the second.
            waitFor(() -> box.commands().stream().filter("minicap start 960x540"::equals).count() == count);
            waitMillis(200); // the box opens its frame port
            util.startScreenListener();
            waitFor(() -> banners.size() == count);
            util.stopScreenListener();
            // The listener must have stopped streaming before the next run starts a new one.
            waitFor(() -> !util.isStreaming);
        }
        // The second listener parsed the new stream's banner and got the same result as the first.
        assertEquals(banners.get(0), banners.get(1));
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
