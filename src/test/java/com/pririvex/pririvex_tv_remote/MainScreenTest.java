package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.pririvex.pririvex_tv_remote.apk_installer.ApkInstallerActivity;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;
import com.pririvex.pririvex_tv_remote.mouse.MouseActivity;
import com.pririvex.pririvex_tv_remote.remote_images.ImagesGalleryActivity;
import com.pririvex.pririvex_tv_remote.remote_video.RemoteVideoActivity;
import com.pririvex.pririvex_tv_remote.view.ButtonPathColorControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import fi.iki.elonen.NanoHTTPD;
import tvbox.TvBox;
import verify.VerificationServer;

public class MainScreenTest extends BoxTestBase {
    private VerificationServer verification;
    /**
     * Volatile because serve() sets it on NanoHTTPD's request thread while the test thread polls
     * it in waitFor.
     */
    private volatile boolean verificationAsked;

    @Before
    public void startVerification() throws Exception {
        verification = new VerificationServer("127.0.0.1", 8089) {
            @Override
            public Response serve(IHTTPSession session) {
                verificationAsked = true;
                return super.serve(session);
            }
        };
        // The second argument is NanoHTTPD's daemon flag, so the listener is a non-daemon thread;
        // stopVerification must stop it after each test.
        verification.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    @After
    public void stopVerification() {
        verification.stop();
    }

    @Test
    public void vibrationChoiceIsStoredAndShown() {
        MainActivity main = pairAndConnect().get();
        ButtonPathColorControl button = main.findViewById(R.id.btn_vibration);
        // Colour of the button while vibration is still on, since the click below turns the stored
        // preference off.
        int onColor = color(button);
        button.performClick();
        assertFalse(new AppPreferences(app).getVibrationEnabled());
        assertNotEquals(onColor, color(button));

        // A new MainActivity reads the stored choice, so its button must show the same colour as
        // the toggled one.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(color(button), color(again.findViewById(R.id.btn_vibration)));
    }

    @Test
    public void lowBuildBoxGetsVersionDialogWithVerifiedUrl() throws Exception {
        // Serial TV01B600 carries build 600, below the compatible build, so the old-client dialog
        // appears.
        useBox("TV01B600");
        MainActivity main = pairAndConnect().get();
        // The expected URL is built from the running verification server's port, so it proves the
        // verified address was used.
        assertEquals(url("/client/remote-client_build-2331-for-600.apk"), downloadOldClient(main));
    }

    @Test
    public void boxWithoutBuildFallsBackToSpecUrlWhenVerificationFails() throws Exception {
        // A serial with no B part gives build 0; with the server stopped, the dialog falls back to
        // the fixed URL.
        useBox("TV01");
        verification.stop();
        MainActivity main = pairAndConnect().get();
        assertEquals("https://downloads.example/public/remote/remote-client-1.0_build-1412.apk",
                downloadOldClient(main));
    }

    @Test
    public void eachButtonOpensItsScreenAndNoDialogForNewBox() {
        MainActivity main = pairAndConnect().get();
        // First wait until the screen has asked the server, then allow 500 ms for any dialog to
        // show before asserting there is none.
        waitFor(() -> verificationAsked);
        waitMillis(500);
        assertNull(versionDialog());

        // Parallel arrays: the button at index i must open the activity at index i of screens.
        int[] buttons = {R.id.btn_touchpad, R.id.btn_direction_key, R.id.btn_touchscreen, R.id.btn_remote_video,
                R.id.btn_image_gallery, R.id.btn_apk_install, R.id.btn_voice_search, R.id.btn_gamepad,
                R.id.btn_hwinfo, R.id.btn_logs};
        Class<?>[] screens = {MouseActivity.class, DirectionKeyActivity.class, TouchScreenActivity.class,
                RemoteVideoActivity.class, ImagesGalleryActivity.class, ApkInstallerActivity.class,
                VoiceSearchActivity.class, GamepadActivity.class, HardwareInfoActivity.class, LogsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each click's intent is taken right after the click, so every button is matched with
            // the activity it started.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void finishesAtOnceWithoutConnection() {
        // Only create() runs and nothing is connected, so onCreate must already have finished the
        // activity.
        assertTrue(Robolectric.buildActivity(MainActivity.class).create().get().isFinishing());
    }

    /** Replaces the base's box with one of the given serial, at the same address. */
    private void useBox(String serial) throws Exception {
        // The old box is stopped first so that the new one can bind the same address.
        box.stop();
        box = new TvBox(BOX_NAME, BOX_IP, serial);
        box.start();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + verification.getListeningPort() + path;
    }

    private static int color(ButtonPathColorControl button) {
        // The fill colour of the first rich path stands for the button's on or off state.
        return button.findAllRichPaths()[0].getFillColor();
    }

    private static Dialog versionDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and later dismissed are skipped, and the download_old_client
            // view marks the version dialog.
            if (dialog.isShowing() && dialog.findViewById(R.id.download_old_client) != null)
                return dialog;
        }
        return null;
    }

    /** Waits for the version dialog, clicks its download button and returns the URL it opens. */
    private static String downloadOldClient(MainActivity main) {
        waitFor(() -> versionDialog() != null);
        versionDialog().findViewById(R.id.download_old_client).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
