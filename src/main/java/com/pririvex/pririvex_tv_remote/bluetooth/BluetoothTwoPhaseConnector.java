package com.pririvex.pririvex_tv_remote.bluetooth;

import android.util.Log;
import android.widget.Toast;

import com.pririvex.pririvex_tv_remote.ConnectSelectActivity;
import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.util.Misc;

/**
 * Bluetooth connection in two phases, driven on the UI thread by ConnectSelectActivity.
 * Phase one: the RFCOMM link, through connectFromBluetoothConnector.
 * Phase two: a handshake over the link. The phone sends the line "bt-handshake b<build>"
 * (e.g. "bt-handshake b2331"); the box answers one line: "OK" opens MainActivity, anything else
 * makes the connector drop the link itself and show error_common.
 */
public class BluetoothTwoPhaseConnector {
    private final ConnectSelectActivity activity;
    private volatile boolean disconnectExpected = false;

    public BluetoothTwoPhaseConnector(ConnectSelectActivity activity, ServerSpec serverSpec) {
        this.activity = activity;
        activity.connectFromBluetoothConnector(serverSpec);
    }

    public void onConnected() {
        // A new link: any later drop is unexpected until the box refuses the handshake.
        disconnectExpected = false;
        ConnectionManager.send("bt-handshake b" + Misc.getBuildNum());
    }

    public void onBtServerResponse(String response) {
        Log.d("PRIRIVEX_REMOTE", "BTPC.onBtServerResponse: " + response);
        if (response.equals("OK")) {
            activity.startMainActivity();
        } else {
            // Marked before disconnecting, so onConnectionLost swallows this drop.
            disconnectExpected = true;
            ConnectionManager.disconnect();
            Toast.makeText(activity, R.string.error_common, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isDisconnectExpected() {
        return disconnectExpected;
    }
}
