/*
 * Drives the touchpad, text and direction-key screens with real view events and checks the command
 * strings the paired box received. assertInOrder waits for the last expected command, then checks
 * that every expected command came in that order, with other commands allowed in between. The
 * direction page's script cannot run here, so the test reads the key names from the page asset and
 * calls its JavaScript interface by reflection. mouseLoopers counts the mouse listener threads
 * still alive, so the test can see that closing the screen ends its thread.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.pririvex.pririvex_tv_remote.mouse.MouseActivity;
import com.pririvex.pririvex_tv_remote.mouse.MouseLooperThread;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputScreensTest extends BoxTestBase {

    @Test
    public void touchpadSendsClickMoveLongPressAndScroll() {
        MainActivity main = pairAndConnect().get();
        // A baseline rather than zero, so threads left by other tests don't affect the check at
        // the end.
        long loopers = mouseLoopers();
        main.findViewById(R.id.btn_touchpad).performClick();
        ActivityController<MouseActivity> screen = startedActivity(main, MouseActivity.class);
        MouseActivity mouse = screen.get();
        waitFor(() -> box.commands().contains("set_pririvex_keyboard 1"));
        View pad = mouse.findViewById(R.id.mouse);
        // Down and up at the same point is a tap, expected as "mc left".
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_UP, 10, 10);
        // A drag from (10,10) to (30,25) moves by 20 and 15, expected as "m 20 15".
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 30, 25);
        touch(pad, MotionEvent.ACTION_UP, 30, 25);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        // Held past the long-press time: the clock moves on 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> box.commands().contains("mc down_left"));
        touch(pad, MotionEvent.ACTION_UP, 10, 10);
        View strip = mouse.findViewById(R.id.scroll);
        touch(strip, MotionEvent.ACTION_DOWN, 10, 10);
        // The test expects "w -2" for this 110-pixel drag down the scroll strip.
        touch(strip, MotionEvent.ACTION_MOVE, 10, 120);
        assertInOrder("mc left", "m 20 15", "mc down_left", "mc up_left", "w -2");
        // Leaving the screen ends the listener's looper thread.
        screen.pause().stop().destroy();
        waitFor(() -> mouseLoopers() == loopers);
    }

    private static long mouseLoopers() {
        // Counts the live threads of that class in the whole JVM, not just those of this screen.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MouseLooperThread).count();
    }

    @Test
    public void textScreenSendsTextKeysKeyboardAndVoiceText() {
        MainActivity main = pairAndConnect().get();
        main.findViewById(R.id.btn_touchpad).performClick();
        ActivityController<MouseActivity> screen = startedActivity(main, MouseActivity.class);
        MouseActivity text = screen.get();
        ((EditText) text.findViewById(R.id.pririvex_remote_edittext)).setText("hello");
        text.findViewById(R.id.edit_send).performClick();
        text.findViewById(R.id.editor_ok).performClick();
        touch(text.findViewById(R.id.btn_back), MotionEvent.ACTION_DOWN, 5, 5);
        touch(text.findViewById(R.id.btn_back), MotionEvent.ACTION_UP, 5, 5);

        // No recognizer on the phone: only a toast.
        shadowOf(app).checkActivities(true);
        text.findViewById(R.id.edit_voice).performClick();
        assertEquals(app.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());

        ComponentName recognizer = new ComponentName("org.example.speech", "org.example.speech.Recognizer");
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Implicit intents started as activities resolve only to filters with the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
        text.findViewById(R.id.edit_voice).performClick();
        Intent asked = shadowOf(text).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("cartoons")));
        // The recognizer's first result, "cartoons", must reach the box as "vtext cartoons".
        shadowOf(text).receiveResult(asked, Activity.RESULT_OK, result);
        // Pausing the screen must return the box to its default keyboard, the last expected
        // command.
        screen.pause();
        assertInOrder("set_pririvex_keyboard 1", "text hello", "kc enter", "kd back", "ku back",
                "vtext cartoons", "set_default_keyboard 1");
    }

    @Test
    public void directionPageSendsKeysAndVolumeIsForwarded() throws Exception {
        MainActivity main = pairAndConnect().get();
        main.findViewById(R.id.btn_direction_key).performClick();
        DirectionKeyActivity screen = startedActivity(main, DirectionKeyActivity.class).get();
        WebView web = screen.findViewById(R.id.directionKeyWebview);
        assertEquals("file:///android_asset/direction_keys.html", shadowOf(web).getLastLoadedUrl());
        String page = new String(screen.getAssets().open("direction_keys.html").readAllBytes(),
                StandardCharsets.UTF_8);
        for (String call : new String[] {"onDirectionDown", "onDirectionUp", "onDirectionClick"}) {
            assertTrue(call, page.contains("AndroidInterface." + call + "("));
        }

        // The page's script runs in a real WebView only; call the interface it calls with the key
        // names its script passes for the top and bottom arrows.
        Matcher keys = Pattern.compile("var keys = \\{([^}]*)\\}").matcher(page);
        assertTrue("the page's key names", keys.find());
        Object api = shadowOf(web).getJavascriptInterface("AndroidInterface");
        for (String arrow : new String[] {"top", "bottom"}) {
            // Finds an entry like top: 'name' and captures the name; top must give "kd up"/"ku up"
            // and bottom must give "kd down"/"ku down".
            Matcher name = Pattern.compile("\\b" + arrow + ": '(\\w+)'").matcher(keys.group(1));
            assertTrue(arrow, name.find());
            callFromPage(api, "onDirectionDown", name.group(1));
            callFromPage(api, "onDirectionUp", name.group(1));
        }
        // A volume key sent to this screen must be forwarded as "kc volume_up".
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertInOrder("kd up", "ku up", "kd down", "ku down", "kc volume_up");
    }

    private static void callFromPage(Object api, String name, String dir) throws Exception {
        // getMethod finds only public methods taking one String, matching the calls the page
        // makes.
        Method method = api.getClass().getMethod(name, String.class);
        // A WebView exposes only annotated methods to the page, so without the annotation the real
        // page's call would fail.
        assertTrue(name, method.isAnnotationPresent(JavascriptInterface.class));
        // Needed because invoking a public method of a non-public class by reflection is otherwise
        // refused.
        method.setAccessible(true);
        method.invoke(api, dir);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; a meta state of 0 means no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Waits for the last command, then checks the box got them all in this order. */
    private void assertInOrder(String... expected) {
        waitFor(() -> box.commands().contains(expected[expected.length - 1]));
        // One iterator is shared by all expected commands, so each search resumes after the
        // previous match; for got [a, x, b], the order a, b passes but b, a fails.
        Iterator<String> got = box.commands().iterator();
        for (String command : expected) {
            do {
                assertTrue(command + " not in order in " + box.commands(), got.hasNext());
            } while (!got.next().equals(command));
        }
    }
}
