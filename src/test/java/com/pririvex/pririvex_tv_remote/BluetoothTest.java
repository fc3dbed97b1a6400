/*
 * Takes the Bluetooth path end to end against one bonded Robolectric device. The paths covered are
 * the device list, the handshake line, the box's "OK" or refusal, which drops count as a lost
 * connection, how a disabled or missing adapter is reported, and fast connect after Bluetooth is
 * turned on. Each link gets a fresh shadow socket. The test reads what the phone wrote from the
 * socket's output sink and writes the box's lines into its input feeder, while BoxTestBase helpers
 * pump the main looper so that background reads reach the UI.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pririvex.pririvex_tv_remote.bluetooth.DeviceListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * A bonded device stands in for the box over Bluetooth: its socket's streams carry the lines. The
 * test thread plays the box (it stays alive, as Java pipes need).
 */
public class BluetoothTest extends BoxTestBase {
    /**
     * A fixed address lets the list item text be checked exactly.
     */
    private static final String BT_ADDR = "00:11:22:33:AA:BB";
    private BluetoothDevice device;
    private BluetoothSocket socket;
    /**
     * Reading the sink consumes its bytes, so everything drained is kept here; newLink empties it
     * for each link.
     */
    private final StringBuilder sent = new StringBuilder();

    @Before
    public void bluetoothUp() {
        // Location is reported on and the adapter enabled, with the one device as its only bonded
        // device, so DeviceListActivity lists exactly one item.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(BT_ADDR);
        shadowOf(device).setName("BT Box");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    @After
    public void boxSideClose() throws IOException {
        // Closing the feeder ends the input the phone reads, so its reader stops with the test.
        if (socket != null)
            shadowOf(socket).getInputStreamFeeder().close();
    }

    @Test
    public void connectsThroughDeviceListAndSendsPower() {
        ConnectSelectActivity launcher = launcher();
        connect(launcher);
        // "OK" answers the handshake, and BluetoothTwoPhaseConnector then has the launcher start
        // MainActivity.
        boxSays("OK");
        MainActivity main = startedActivity(launcher, MainActivity.class).get();
        // Over Bluetooth, the hardware-info and logs buttons are hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btn_hwinfo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_logs).getVisibility());

        // The power button acts on a touch-down event, so a touch is dispatched rather than a
        // click.
        main.findViewById(R.id.btn_power).dispatchTouchEvent(WifiConnectionTest.touch(MotionEvent.ACTION_DOWN));
        // endsWith is used because the handshake line was already sent on this link.
        waitFor(() -> received().endsWith("kd 116\n"));
        main.findViewById(R.id.btn_remote_video).performClick();
        // Remote video needs Wi-Fi, so over Bluetooth the click only shows need_wifi.
        assertToast(R.string.need_wifi);
    }

    @Test
    public void onlyUnexpectedDropShowsConnectionLost() throws IOException {
        ConnectSelectActivity launcher = launcher();
        connect(launcher);
        // Any reply other than "OK" makes the connector mark the drop as expected, disconnect and
        // show error_common.
        boxSays("NO");
        waitFor(() -> app.getString(R.string.error_common).equals(ShadowToast.getTextOfLatestToast()));
        // The box side now closes too. After 300 ms the latest toast must still be error_common
        // rather than connection_lost, and no activity has been started.
        shadowOf(socket).getInputStreamFeeder().close();
        waitMillis(300);
        assertToast(R.string.error_common);
        assertNull(shadowOf(launcher).peekNextStartedActivity());

        // This is a second link with no reply, and onConnected resets the flag, so closing it is
        // an unexpected drop and connection_lost appears.
        connect(launcher);
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> app.getString(R.string.connection_lost).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bluetoothOffOrMissingIsReported() {
        ConnectSelectActivity launcher = launcher();
        // With the adapter disabled, the click asks the system to enable Bluetooth and toasts
        // bt_not_enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launcher.findViewById(R.id.connect_bt).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(launcher).getNextStartedActivity().getAction());
        assertToast(R.string.bt_not_enabled);

        // With no Bluetooth support at all, the same click reports bluetooth_is_unavailable
        // instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        launcher.findViewById(R.id.connect_bt).performClick();
        assertToast(R.string.bluetooth_is_unavailable);
    }

    @Test
    public void fastConnectAfterEnablingBluetoothHandshakes() throws IOException {
        connect(launcher());  // the device becomes the last server
        // Ends the first link so that fast connect starts from no connection.
        shadowOf(socket).getInputStreamFeeder().close();
        ConnectSelectActivity launcher = launcher();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Fast connect with Bluetooth off first asks for it to be enabled.
        launcher.findViewById(R.id.connect_fast).performClick();
        Intent enable = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // The new socket is made before the result arrives. Once the adapter is on and RESULT_OK
        // is delivered, the launcher connects again and the handshake must appear on this link.
        newLink();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(launcher).receiveResult(enable, Activity.RESULT_OK, null);
        waitFor(() -> received().equals("bt-handshake b2331\n"));
    }

    /** Launcher -> Bluetooth -> the device list -> the bonded device, until the handshake arrives. */
    private void connect(ConnectSelectActivity launcher) {
        newLink();
        shadowOf(launcher).clearNextStartedActivities();  // the permission request
        launcher.findViewById(R.id.connect_bt).performClick();
        DeviceListActivity list = startedActivity(launcher, DeviceListActivity.class).get();
        // DeviceListActivity sets a bare ListView as its content, so the list is the first child
        // of android.R.id.content.
        ListView devices = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // The item text is name, newline, address; DeviceListActivity takes the address back from
        // after the last newline.
        assertEquals("BT Box\n" + BT_ADDR, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        // The item click finished the list with the address, and handing that result back makes
        // the launcher open the link.
        handResult(list, launcher);
        waitFor(() -> received().equals("bt-handshake b2331\n"));
    }

    private void newLink() {
        ShadowBluetoothDevice.reset();  // a fresh socket for this link
        try {
            // Only this socket's streams are used by the test, so any UUID serves.
            socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Each link's checks start from its own first line, e.g. exactly "bt-handshake b2331\n".
        sent.setLength(0);
    }

    private void boxSays(String line) {
        try {
            PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
            feeder.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            feeder.flush();  // wakes the phone's reader at once
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** All the phone has written on the socket so far. */
    private String received() {
        try {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            // Only available bytes are read, so this never blocks. Each byte is taken as one char,
            // which is enough for the ASCII lines used here.
            while (sink.available() > 0)
                sent.append((char) sink.read());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return sent.toString();
    }

    private void assertToast(int id) {
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }
}
