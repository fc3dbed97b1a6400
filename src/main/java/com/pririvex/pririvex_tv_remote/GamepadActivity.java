/*
 * Turns touches on an on-screen gamepad into text commands sent through ConnectionManager. These
 * are key down/up messages ("kd " or "ku " plus a code), D-pad axis messages ("gp_dpad x|y
 * -1|0|1") and stick positions ("gp_abs" or "gp_abs_r" plus x and y). onCreate wires the plain
 * buttons to one shared touch listener and both joysticks to bindStickView. It wires the vector
 * D-pad and face-button views to listeners that compare the paths now touched with the paths
 * already held. Pressed paths are recoloured with a short animation, and presses trigger a 100 ms
 * vibration unless the vibro button has switched it off. onPause sends a release for every key,
 * both D-pad axes and both sticks.
 */
package com.pririvex.pririvex_tv_remote;

import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.richpath.RichPath;
import com.richpathanimator.RichPathAnimator;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.view.RichPathTouchExtendedView;

import io.github.controlwear.virtual.joystick.android.JoystickView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class GamepadActivity extends ConnectingActivity {
    /**
     * Codes sent after "kd " or "ku ". onPause releases each of them, so a new button constant
     * must also be added to its keysToUp array.
     */
    private static final int BTN_A = 304;
    private static final int BTN_B = 305;
    private static final int BTN_X = 307;
    private static final int BTN_Y = 308;

    private static final int BTN_L1 = 310;
    private static final int BTN_R1 = 311;
    private static final int BTN_L2 = 312;
    private static final int BTN_R2 = 313;
    private static final int BTN_START = 315;
    private static final int BTN_HOME = 316;
    private static final int BTN_SELECT = 314;
    private static final int BTN_BACK = 278;

    /**
     * Resolved from resources in onCreate and 0 until then, so the colour animations rely on
     * onCreate having run first.
     */
    private int colorPrimary = 0;
    private int colorAccent = 0;
    /**
     * Flipped by each click on btn_vibro. Every vibration goes through vibrateOnPress, which
     * checks this flag first.
     */
    private boolean useVibrator = true;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamepad);

        colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        colorAccent = ContextCompat.getColor(this, R.color.colorAccent);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // buttonTouchListener is a field initialised during construction, so it is already
        // non-null here. All eight buttons share it and are told apart by view id in
        // switchButtonPressUp.
        findViewById(R.id.btn_l1).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btn_r1).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btn_l2).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btn_r2).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btn_start).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btn_select).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btn_home).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btn_back).setOnTouchListener(buttonTouchListener);
        findViewById(R.id.btn_vibro).setOnClickListener(view -> useVibrator = !useVibrator);

        setupDpadView();
        setupButtonsView();
        // Each header ends with a space so the sent message reads, for example, "gp_abs 12 -30".
        bindStickView(findViewById(R.id.gamepad_stick), "gp_abs ");
        bindStickView(findViewById(R.id.gamepad_stick_right), "gp_abs_r ");
    }

    /**
     * Sends the stick position on each move event, shifted so a normalized value of 50 becomes 0.
     * For example, normalized 98 and 50 on the right stick give x 48, snapped to 49, and y 0,
     * which sends "gp_abs_r 49 0" and vibrates.
     */
    private void bindStickView(JoystickView stickView, String header) {
        stickView.setOnMoveListener((angle, strength) -> {
            int x = stickView.getNormalizedX() - 50;
            int y = stickView.getNormalizedY() - 50;
            // Snap the near-edge value onto the edge
            if (x == 48) x = 49;
            if (y == 48) y = 49;

            // Vibrates whenever either axis is at the centre or an edge, so a stick moving along
            // one axis with the other centred vibrates on every move event.
            if (x == 0 || x == 49 || x == -49 || y == 0 || y == 49 || y == -49) {
                vibrateOnPress();
            }

            ConnectionManager.send(header + x + " " + y);
        });
    }

    /**
     * Releases every key, both D-pad axes and both sticks, so the receiver is not left holding
     * input when the screen goes away mid-press.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Holds all twelve button constants. A key missing here would stay pressed on the receiver
        // after the screen is left.
        int[] keysToUp = new int[]{
                BTN_A, BTN_B, BTN_X, BTN_Y, BTN_L1, BTN_L2, BTN_R1, BTN_R2, BTN_START, BTN_HOME, BTN_SELECT, BTN_BACK
        };
        for (int key : keysToUp) {
            ConnectionManager.send("ku " + key);
        }
        // D-pad and stick releases are sent as zero values, the same form the listeners use when a
        // direction is let go.
        ConnectionManager.send("gp_dpad x 0");
        ConnectionManager.send("gp_dpad y 0");
        ConnectionManager.send("gp_abs 0 0");
        ConnectionManager.send("gp_abs_r 0 0");
    }

    /**
     * Tracks which named direction paths are under a finger. Each name maps to one axis and sign,
     * so pressing "top" sends "gp_dpad y -1" and releasing it sends "gp_dpad y 0".
     */
    private void setupDpadView() {
        RichPathTouchExtendedView dpadView = findViewById(R.id.dpad_view);
        dpadView.setOnTouchListener(new RichPathTouchExtendedView.onTouchListener() {
            // Paths currently held, keyed by name. A path is pressed once on entry and released
            // once on exit, so repeated move events on the same path send nothing.
            private HashMap<String, RichPath> currentPressedPaths = new HashMap<>(4);
            private String currentPath = null;

            @Override
            public void onUpCancelEvent() {
                for (RichPath path : currentPressedPaths.values()) {
                    doPathAction(path, false);
                }
                currentPressedPaths.clear();
            }

            @Override
            public void onTouchEventMultiple(ConcurrentHashMap<String, RichPath> touchedRichPaths, MotionEvent event) {
                // Names are gathered and removed after the loop, because removing from the HashMap
                // while iterating its key set would throw ConcurrentModificationException.
                ArrayList<String> toRemove = new ArrayList<>();

                for (String pathName : currentPressedPaths.keySet()) {
                    // A null map means nothing is touched, so every held path is released.
                    if (touchedRichPaths != null && touchedRichPaths.containsKey(pathName)) {
                        continue;
                    }
                    RichPath pathToRemove = currentPressedPaths.get(pathName);
                    toRemove.add(pathName);
                    doPathAction(pathToRemove, false);
                }

                for (String keyToRemove : toRemove) {
                    currentPressedPaths.remove(keyToRemove);
                }

                if (touchedRichPaths == null) {
                    return;
                }

                // Only paths not already held are pressed, which keeps each press to a single
                // message.
                for (String pathName : touchedRichPaths.keySet()) {
                    if (!currentPressedPaths.containsKey(pathName)) {
                        RichPath pathToPush = touchedRichPaths.get(pathName);
                        currentPressedPaths.put(pathName, pathToPush);
                        doPathAction(pathToPush, true);
                    }
                }
            }

            private void doPathAction(RichPath path, boolean isPressed) {
                // Pressed paths take colorPrimary and released ones colorAccent. Names outside the
                // four directions are only recoloured and send nothing.
                animatePathColor(path, isPressed ? colorPrimary : colorAccent);

                switch (path.getName()) {
                    case "top":
                        sendDpadAction("y", isPressed ? -1 : 0);
                        break;
                    case "bottom":
                        sendDpadAction("y", isPressed ? 1 : 0);
                        break;
                    case "left":
                        sendDpadAction("x", isPressed ? -1 : 0);
                        break;
                    case "right":
                        sendDpadAction("x", isPressed ? 1 : 0);
                        break;
                }
            }
        });
    }

    /**
     * Uses the same press/release tracking as the D-pad, but face-button paths send key codes and
     * recolour their letter path in the opposite colour.
     */
    private void setupButtonsView() {
        RichPathTouchExtendedView buttonsView = findViewById(R.id.gp_buttons_view);

        // The letter paths are looked up once so the touch handler can recolour the letter that
        // belongs to each button.
        final RichPath textA, textB, textX, textY;
        textA = buttonsView.findRichPathByName("text-a");
        textB = buttonsView.findRichPathByName("text-b");
        textX = buttonsView.findRichPathByName("text-x");
        textY = buttonsView.findRichPathByName("text-y");

        buttonsView.setOnTouchListener(new RichPathTouchExtendedView.onTouchListener() {
            private HashMap<String, RichPath> currentPressedPaths = new HashMap<>(4);

            @Override
            public void onUpCancelEvent() {
                for (RichPath path : currentPressedPaths.values()) {
                    doPathAction(path, false);
                }
                currentPressedPaths.clear();
            }

            @Override
            public void onTouchEventMultiple(ConcurrentHashMap<String, RichPath> touchedRichPaths, MotionEvent event) {
                ArrayList<String> toRemove = new ArrayList<>();

                for (String pathName : currentPressedPaths.keySet()) {
                    if (touchedRichPaths != null && touchedRichPaths.containsKey(pathName)) {
                        continue;
                    }
                    RichPath pathToRemove = currentPressedPaths.get(pathName);
                    toRemove.add(pathName);
                    doPathAction(pathToRemove, false);
                }

                for (String keyToRemove : toRemove) {
                    currentPressedPaths.remove(keyToRemove);
                }

                if (touchedRichPaths == null) {
                    return;
                }

                for (String pathName : touchedRichPaths.keySet()) {
                    if (!currentPressedPaths.containsKey(pathName)) {
                        RichPath pathToPush = touchedRichPaths.get(pathName);
                        currentPressedPaths.put(pathName, pathToPush);
                        doPathAction(pathToPush, true);
                    }
                }
            }

            private void doPathAction(RichPath path, boolean isPressed) {
                String pathName = path.getName();
                // Letter paths send nothing and are not recoloured here; only the other paths act.
                if (pathName.contains("text")) {
                    return;
                }
                String command = isPressed ? "kd " : "ku ";

                switch (pathName) {
                    case "btn-a":
                        ConnectionManager.send(command + BTN_A);
                        // The letter takes the opposite colour to its button, so the two swap
                        // colours on each press and release.
                        animatePathColor(textA, isPressed ? colorAccent : colorPrimary);
                        break;
                    case "btn-b":
                        ConnectionManager.send(command + BTN_B);
                        animatePathColor(textB, isPressed ? colorAccent : colorPrimary);
                        break;
                    case "btn-x":
                        ConnectionManager.send(command + BTN_X);
                        animatePathColor(textX, isPressed ? colorAccent : colorPrimary);
                        break;
                    case "btn-y":
                        ConnectionManager.send(command + BTN_Y);
                        animatePathColor(textY, isPressed ? colorAccent : colorPrimary);
                        break;
                }
                // Any other non-letter path name skips the switch but is still recoloured and,
                // when pressed, vibrates.
                animatePathColor(path, isPressed ? colorPrimary : colorAccent);
                if (isPressed) vibrateOnPress();
            }
        });
    }

    /**
     * Animates the path's fill to the target colour over 150 ms.
     */
    private static void animatePathColor(RichPath path, int toColor) {
        RichPathAnimator
                .animate(path)
                .fillColor(toColor)
                .duration(150)
                .start();
    }

    /**
     * Maps a top-row or menu button id to its key code and sends "kd " on press or "ku " on
     * release. Only a press vibrates, and an unknown id sends no message.
     */
    private void switchButtonPressUp(int buttonViewId, boolean justPressed) {
        String command = justPressed ? "kd " : "ku ";
        if (justPressed) vibrateOnPress();
        switch (buttonViewId) {
            case R.id.btn_l1:
                ConnectionManager.send(command + BTN_L1);
                break;
            case R.id.btn_r1:
                ConnectionManager.send(command + BTN_R1);
                break;
            case R.id.btn_l2:
                ConnectionManager.send(command + BTN_L2);
                break;
            case R.id.btn_r2:
                ConnectionManager.send(command + BTN_R2);
                break;
            case R.id.btn_start:
                ConnectionManager.send(command + BTN_START);
                break;
            case R.id.btn_home:
                ConnectionManager.send(command + BTN_HOME);
                break;
            case R.id.btn_select:
                ConnectionManager.send(command + BTN_SELECT);
                break;
            case R.id.btn_back:
                ConnectionManager.send(command + BTN_BACK);
                break;
        }
    }

    private void sendDpadAction(String axis, int action) {
        // Only non-zero values, which are presses, vibrate; a release sends 0 silently.
        if (action != 0) {
            vibrateOnPress();
        }
        ConnectionManager.send("gp_dpad " + axis + " " + action);
    }

    private void vibrateOnPress() {
        if (!useVibrator) {
            return;
        }
        // VibrationEffect exists only from API 26; older versions use the millisecond overload
        // with the same 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(100);
        }
    }

    /**
     * Sends the key on ACTION_DOWN and releases it on ACTION_UP or ACTION_CANCEL, so a cancelled
     * gesture does not leave the key held.
     */
    private final View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                switchButtonPressUp(view.getId(), true);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                switchButtonPressUp(view.getId(), false);
                // performClick runs on release so the view still reports a click for
                // accessibility.
                view.performClick();
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    };
}
