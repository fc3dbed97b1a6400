/*
 * Robolectric tests of the voice search and gamepad screens, each opened from a MainActivity that
 * has already outlived its connection check. The voice test checks the toast shown when there is
 * no recognizer, then the ok_search command sent after a recognizer result. The gamepad test
 * touches each control at fractions of its laid-out size. It checks vibration and its toggle, the
 * colour of a released d-pad arm, the order of key and axis commands, and that pausing releases
 * every key and centres the sticks.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;

import com.richpath.RichPathView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VoiceAndGamepadTest extends BoxTestBase {

    @Test
    public void voiceSearchSendsRecognizedText() throws Exception {
        MainActivity main = connectedMain();
        main.findViewById(R.id.btn_voice_search).performClick();
        VoiceSearchActivity voice = startedActivity(main, VoiceSearchActivity.class).get();

        // No recognizer on the phone.
        shadowOf(app).checkActivities(true);
        voice.findViewById(R.id.btnSpeak).performClick();
        assertEquals(app.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());

        // A recognizer that hears "cartoons".
        ComponentName recognizer = new ComponentName("speech.app", "speech.app.Recognizer");
        // Registers an activity with a filter for ACTION_RECOGNIZE_SPEECH and the default
        // category, so the speech intent now resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recognizer);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
        // Drops intents from earlier clicks, so the next started intent is the recognizer request.
        shadowOf(voice).clearNextStartedActivities();
        voice.findViewById(R.id.btnSpeak).performClick();
        Intent asked = shadowOf(voice).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("cartoons")));
        // Delivers the recognized text to the screen as its activity result.
        shadowOf(voice).receiveResult(asked, Activity.RESULT_OK, heard);
        waitFor(() -> box.commands().contains("ok_search cartoons"));
    }

    @Test
    public void gamepadSendsButtonsDpadSticksAndReleasesOnLeave() {
        MainActivity main = connectedMain();
        main.findViewById(R.id.btn_gamepad).performClick();
        ActivityController<GamepadActivity> controller = startedActivity(main, GamepadActivity.class);
        GamepadActivity pad = controller.get();
        Vibrator vibrator = pad.getSystemService(Vibrator.class);

        View l1 = pad.findViewById(R.id.btn_l1);
        // L1 is pressed at the centre of its view; its key code is 310 in the commands asserted
        // below.
        touch(l1, MotionEvent.ACTION_DOWN, .5f, .5f);
        assertTrue(shadowOf(vibrator).isVibrating());
        touch(l1, MotionEvent.ACTION_UP, .5f, .5f);
        // The toggle turns the buzz off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pad.findViewById(R.id.btn_vibro).performClick();
        touch(l1, MotionEvent.ACTION_DOWN, .5f, .5f);
        touch(l1, MotionEvent.ACTION_UP, .5f, .5f);
        assertFalse(shadowOf(vibrator).isVibrating());

        RichPathView dpad = pad.findViewById(R.id.dpad_view);
        // Touching at 15% of the height hits the top arm, which is sent as gp_dpad y -1.
        touch(dpad, MotionEvent.ACTION_DOWN, .5f, .15f);
        touch(dpad, MotionEvent.ACTION_UP, .5f, .15f);
        // The released arm fades back to the accent colour, not to transparent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(pad.getColor(R.color.colorAccent), dpad.findRichPathByName("top").getFillColor());
        // A on its circle, beside the letter.
        View buttons = pad.findViewById(R.id.gp_buttons_view);
        touch(buttons, MotionEvent.ACTION_DOWN, .4f, .8f);
        touch(buttons, MotionEvent.ACTION_UP, .4f, .8f);
        // Left stick pushed right, right stick pushed up.
        touch(pad.findViewById(R.id.gamepad_stick), MotionEvent.ACTION_DOWN, 1f, .5f);
        touch(pad.findViewById(R.id.gamepad_stick_right), MotionEvent.ACTION_DOWN, .5f, 0f);
        waitFor(() -> box.commands().contains("gp_abs_r 0 -50"));
        // L1 is expected twice because it was pressed both with and without vibration.
        assertInOrder("kd 310", "ku 310", "kd 310", "ku 310", "gp_dpad y -1", "gp_dpad y 0",
                "kd 304", "ku 304", "gp_abs 50 0", "gp_abs_r 0 -50");

        // Leaving the screen must send a release for every key and centre the sticks.
        controller.pause();
        waitFor(() -> box.commands().contains("gp_abs 0 0"));
        // Every listed key code needs a key-up after the last stick command, which shows it was
        // released by the pause.
        for (String key : new String[]{"304", "305", "307", "308", "310", "311", "312", "313", "314", "315", "316", "278"}) {
            assertTrue(key, box.commands().lastIndexOf("ku " + key) > box.commands().indexOf("gp_abs_r 0 -50"));
        }
    }

    /**
     * MainActivity finishes and disconnects if its own check-connection is not answered within
     * 1.7 s; Robolectric keeps it resumed, so the box's "OK" reaches it only until the next screen
     * registers. Waiting out the check first is what a user's pause does.
     */
    private MainActivity connectedMain() {
        MainActivity main = pairAndConnect().get();
        waitMillis(2000);
        assertFalse(main.isFinishing());
        return main;
    }

    private void assertInOrder(String... expected) {
        // retainAll keeps only the expected commands, in sent order and with repeats, so an extra
        // copy of any expected command fails the equality.
        List<String> sent = new ArrayList<>(box.commands());
        sent.retainAll(Arrays.asList(expected));
        assertEquals(Arrays.asList(expected), sent);
    }

    /** Dispatches a touch at a fraction of the view's laid-out size. */
    private static void touch(View view, int action, float fx, float fy) {
        // The view must already have been laid out, or the fractions would give zero coordinates.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        long now = SystemClock.uptimeMillis();
        // For example, a width of 200 and fx 1 gives x = 199, which stays inside the view.
        MotionEvent event = MotionEvent.obtain(now, now, action,
                Math.min(fx * view.getWidth(), view.getWidth() - 1), Math.min(fy * view.getHeight(), view.getHeight() - 1), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
