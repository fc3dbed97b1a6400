package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.function.BooleanSupplier;

import tvbox.TvBox;

/**
 * Runs the box stand-in at 10.77.0.1 (the test namespace's v0) with Wi-Fi up on the phone, and
 * drives the app's screens the way a user would. Started activities are built from their recorded
 * intents and their results handed back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTestBase {
    protected static final String BOX_IP = "10.77.0.1";
    protected static final String BOX_NAME = "Test Box";
    protected Application app;
    protected TvBox box;

    @Before
    public void startBox() throws Exception {
        app = RuntimeEnvironment.getApplication();
        box = new TvBox(BOX_NAME, BOX_IP, "TV01B631");
        box.start();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(BOX_IP));
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    @After
    public void stopBox() {
        ConnectionManager.setConnectingActivity(null);
        ConnectionManager.disconnect();
        ConnectionManager.setLastServerSpec(null);
        box.stop();
    }

    /** Runs the main looper until the condition holds, as background replies reach the UI. */
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    protected static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** The HTTP status a GET of the url gets. */
    protected static int status(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        int code = http.getResponseCode();
        http.disconnect();
        return code;
    }

    /** Waits until {@code from} starts a {@code type} activity, builds it and returns its controller. */
    protected static <T extends Activity> ActivityController<T> startedActivity(Activity from, Class<T> type) {
        waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && type.getName().equals(next.getComponent().getClassName());
        });
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    /** Hands the finished activity's result back to the one that started it for a result. */
    protected static void handResult(Activity child, Activity parent) {
        ShadowActivity shadowChild = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadowChild.getResultCode(), shadowChild.getResultIntent());
    }

    protected ConnectSelectActivity launcher() {
        return Robolectric.buildActivity(ConnectSelectActivity.class).setup().get();
    }

    /** Launcher -> Wi-Fi -> the server list, waiting for discovery to list the box. */
    protected ServerSelectActivity openServerList(ConnectSelectActivity launcher) {
        launcher.findViewById(R.id.connect_wifi).performClick();
        ServerSelectActivity select = startedActivity(launcher, ServerSelectActivity.class).get();
        ListView found = select.findViewById(R.id.servers_list);
        waitFor(() -> found.getAdapter().getCount() > 0);
        return select;
    }

    /** Picks the found box and returns the pair screen it opens, once the box shows a code. */
    protected ServerPairActivity choose(ServerSelectActivity select) {
        shadowOf((ListView) select.findViewById(R.id.servers_list)).performItemClick(0);
        waitFor(() -> box.shownCode() != null);
        return startedActivity(select, ServerPairActivity.class).get();
    }

    protected static void enterCode(ServerPairActivity pair, String code) {
        ((EditText) pair.findViewById(R.id.pairing_code)).setText(code);
        pair.findViewById(R.id.pairing_code_ok).performClick();
    }

    /** Hands the server list's result to the launcher, which connects and opens MainActivity. */
    protected ActivityController<MainActivity> connectFrom(ConnectSelectActivity launcher,
                                                           ServerSelectActivity select) {
        waitFor(select::isFinishing);
        handResult(select, launcher);
        ActivityController<MainActivity> main = startedActivity(launcher, MainActivity.class);
        assertNotNull(main.get().findViewById(R.id.btn_power));
        return main;
    }

    /** The whole first pairing, from the launcher to a connected MainActivity. */
    protected ActivityController<MainActivity> pairAndConnect() {
        ConnectSelectActivity launcher = launcher();
        ServerSelectActivity select = openServerList(launcher);
        ServerPairActivity pair = choose(select);
        enterCode(pair, box.shownCode());
        handResult(pair, select);
        return connectFrom(launcher, select);
    }
}
