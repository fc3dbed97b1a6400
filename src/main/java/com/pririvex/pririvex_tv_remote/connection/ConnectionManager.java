/*
 * Holds one server connection in static state shared by all callers. connect picks Wi-Fi, handled
 * by KryonetClientManager, or Bluetooth, where a background thread opens an RFCOMM socket and
 * reads newline-terminated replies. send routes by the transport of the last connect and encrypts
 * Wi-Fi commands with the CryptoTool from setAuthKey, so setAuthKey must run before a Wi-Fi send.
 * Incoming events, including those raised on the Bluetooth thread, go to the registered
 * ConnectingActivity and are dropped when none is registered.
 */
package com.pririvex.pririvex_tv_remote.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.pririvex.pririvex_tv_remote.ConnectingActivity;
import com.pririvex.pririvex_tv_remote.encrypt.CryptoTool;
import com.pririvex.pririvex_tv_remote.messaging.KryonetClientManager;
import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.messaging.SomeResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * One connection to the server at a time: Wi-Fi through KryonetClientManager, or Bluetooth over an
 * RFCOMM socket. Events go to the ConnectingActivity registered while resumed.
 */
public class ConnectionManager {
    /**
     * Service record UUID the box must advertise; the RFCOMM socket looks it up on the remote
     * device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static volatile ConnectingActivity connectingActivity = null;
    private static volatile CryptoTool cryptoTool = null;
    private static volatile boolean isBluetooth = false;
    /**
     * The socket of the current Bluetooth attempt, or null after disconnect; runBluetooth compares
     * against it to decide whether a drop is reported.
     */
    private static volatile BluetoothSocket btSocket = null;

    public static void setConnectingActivity(ConnectingActivity activity) {
        connectingActivity = activity;
    }

    public static void setAuthKey(String authKey) {
        cryptoTool = new CryptoTool(authKey);
    }

    public static CryptoTool getCryptoTool() {
        return cryptoTool;
    }

    public static ServerSpec getLastServerSpec() {
        return KryonetClientManager.getLastServerSpec();
    }

    public static void setLastServerSpec(ServerSpec serverSpec) {
        KryonetClientManager.setLastServerSpec(serverSpec);
    }

    /**
     * The serial of old servers carries no build (0); those count as the first build.
     */
    public static int getSrvBuildFixed() {
        // Example: a stored build of 0 returns FIRST_SRV_BUILD, while a build of 25 comes back as
        // 25.
        int build = getLastServerSpec().build;
        return build == 0 ? ServerSpec.FIRST_SRV_BUILD : build;
    }

    public static boolean isBluetoothConnection() {
        return isBluetooth;
    }

    public static boolean isConnected() {
        // Read once into a local so the null check and isConnected() act on the same socket even
        // if disconnect clears the field meanwhile.
        BluetoothSocket socket = btSocket;
        return (socket != null && socket.isConnected()) || KryonetClientManager.isConnected();
    }

    public static void connect(ServerSpec serverSpec, boolean isBluetooth) {
        ConnectionManager.isBluetooth = isBluetooth;
        if (isBluetooth) {
            // Stored here because getLastServerSpec reads it from KryonetClientManager, which the
            // Bluetooth path never asks to connect.
            setLastServerSpec(serverSpec);
            // socket.connect() blocks, so the whole Bluetooth session runs off the caller's
            // thread.
            new Thread(() -> runBluetooth(serverSpec), "BtConnection").start();
        } else {
            KryonetClientManager.connect(serverSpec);
        }
    }

    /**
     * Connects the socket, then passes each line read to the activity until the read ends. Only a
     * drop of the current socket is reported; disconnect() clears it first.
     */
    private static void runBluetooth(ServerSpec serverSpec) {
        BluetoothSocket socket = null;
        try {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(serverSpec.address)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            // Published before connect() so a disconnect() during the blocking connect closes this
            // socket and makes connect() throw.
            btSocket = socket;
            socket.connect();
        } catch (IOException e) {
            Log.e("PRIRIVEX_REMOTE", "ConnectionManager; BT connect failed: " + e.getMessage(), e);
            closeQuietly(socket);
            return;
        }
        onConnectionStatusChange(true);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine returns null when the box closes its end and throws once the socket is
            // closed locally; both end the loop.
            while ((line = reader.readLine()) != null) {
                onBtServerResponse(line);
            }
        } catch (IOException e) {
            Log.d("PRIRIVEX_REMOTE", "ConnectionManager; BT read ended: " + e.getMessage());
        }
        closeQuietly(socket);
        // Example: after disconnect() has set btSocket to null, or a newer connect has replaced
        // it, this thread closes its socket and sends no false status.
        if (btSocket == socket) {
            onConnectionStatusChange(false);
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignore) {
        }
    }

    public static void disconnect() {
        BluetoothSocket socket = btSocket;
        // Cleared before closing so the reader thread, woken by the close, finds btSocket no
        // longer its socket and stays silent.
        btSocket = null;
        closeQuietly(socket);
        KryonetClientManager.stop();
    }

    /**
     * Wi-Fi commands go encrypted with the auth key; Bluetooth ones as plain text lines.
     */
    public static void send(String cmd) {
        if (isBluetooth) {
            BluetoothSocket socket = btSocket;
            if (socket == null)
                return;
            try {
                // The trailing newline ends the line, matching the line-by-line reading on this
                // side; the write runs on the calling thread.
                socket.getOutputStream().write((cmd + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("PRIRIVEX_REMOTE", "ConnectionManager; BT send failed: " + e.getMessage(), e);
            }
        } else {
            // Each call yields different hex for the same command because CryptoTool draws a new
            // IV.
            KryonetClientManager.send(cryptoTool.cryptHexString(cmd));
        }
    }

    public static void onConnectionValidateResponse(String response) {
        // Each forwarder copies the volatile field into a local so a concurrent
        // setConnectingActivity(null) cannot slip between the check and the call.
        ConnectingActivity activity = connectingActivity;
        if (activity != null)
            activity.onConnectionValidateResponse(response);
    }

    public static void onSomeResponse(SomeResponse response) {
        ConnectingActivity activity = connectingActivity;
        if (activity != null)
            activity.onSomeResponse(response);
    }

    public static void onConnectionStatusChange(boolean isConnected) {
        ConnectingActivity activity = connectingActivity;
        if (activity != null)
            activity.onConnectionStatusChange(isConnected);
    }

    public static void onBtServerResponse(String response) {
        ConnectingActivity activity = connectingActivity;
        if (activity != null)
            activity.onBtServerResponse(response);
    }
}
