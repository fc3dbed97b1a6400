/*
 * Runs the pairing handshake for a ClientKryonet on a timer thread. run connects and sends
 * "begin_messaging", and the server's TYPE_RSA reply carries its public key. startPairingEncrypted
 * then sends an encrypted "start_auth" message, adding the stored auth key if there is one. A
 * TYPE_PAIRING reply is decrypted with that key and ends in success, with any new auth key saved
 * per server serial, or in failure. Each outcome reaches the activity through runOnUiThread,
 * because these callbacks run off the UI thread.
 */
package com.pririvex.pririvex_tv_remote.messaging;

import android.util.Log;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.pririvex.pririvex_tv_remote.ServerSelectActivity;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.encrypt.RSAEncryptDecrypt;
import com.pririvex.pririvex_tv_remote.encrypt.Util;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.TimerTask;

final class PairingTask extends TimerTask {

    private final ClientKryonet clientKryonet;
    private final ServerSelectActivity activity;
    private final ServerSpec serverSpec;
    /**
     * Written by the listener on the Kryonet thread and read by ClientKryonet.sendInThread on
     * another thread, hence volatile.
     */
    private volatile PublicKey publicKey = null;

    PairingTask(ClientKryonet clientKryonet, ServerSelectActivity activity, ServerSpec serverSpec) {
        this.clientKryonet = clientKryonet;
        this.activity = activity;
        this.serverSpec = serverSpec;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    public void run() {
        // Blocks for up to 2000 ms; success is checked afterwards because connect only logs
        // failures.
        clientKryonet.connect();
        if (clientKryonet.isSocketOpen()) {
            // The listener is attached only after a successful connect, so its disconnected
            // handler never fires for a connection that did not open.
            clientKryonet.client.addListener(new ClientListener());
            clientKryonet.sendPairing("begin_messaging");
        } else {
            Log.e("PRIRIVEX_REMOTE", "PC is not connected");
            activity.runOnUiThread(activity::onServerPairingError);
        }
    }

    private void startPairingEncrypted() {
        if (clientKryonet.isSocketOpen()) {
            AppPreferences sp = new AppPreferences(activity.getApplicationContext());
            // forceNewAuth ignores any stored key; keys are stored under the server serial.
            String authKey = serverSpec.forceNewAuth ? null : sp.getString("AUTH_KEY_" + serverSpec.serverSerial, null);
            String versionString = "1.3_build-2331";
            // Example: "1.3_build-2331" splits at the dash into "1.3_build" and "2331", so a
            // server with build above 0 receives "start_auth b2331", followed by the key when one
            // is stored.
            String[] version = versionString.split("-");
            if (authKey != null) {
                ConnectionManager.setAuthKey(authKey);
                String startAuthPassString = serverSpec.build > 0 ?
                        "start_auth b" + version[1] + " " + authKey : "start_auth " + authKey;
                clientKryonet.sendPairing(RSAEncryptDecrypt.encryptRSA_HEX_Str(startAuthPassString, publicKey));
            } else {
                String startAuthString = serverSpec.build > 0 ?
                        "start_auth b" + version[1] : "start_auth";
                clientKryonet.sendPairing(RSAEncryptDecrypt.encryptRSA_HEX_Str(startAuthString, publicKey));
                // Only the no-key path tells the activity that pairing has started; with a stored
                // key the reply alone decides.
                activity.runOnUiThread(activity::onServerPairingStarted);
            }
        } else {
            Log.e("PRIRIVEX_REMOTE", "PC is not connected 2");
            activity.runOnUiThread(activity::onServerPairingError);
        }
    }

    private final class ClientListener extends Listener {

        @Override
        public void connected(Connection connection) {
            Log.d("PRIRIVEX_REMOTE", "PairingClient.connected");
        }

        @Override
        public void received(Connection connection, Object message) {
            super.received(connection, message);
            // responseType:
            // 3 - server public key (reversed hex)
            // 2 - encrypted pairing result
            if (!(message instanceof SomeResponse)) {
                return;
            }

            SomeResponse response = (SomeResponse) message;
            if (response.responseType == SomeResponse.TYPE_RSA) {
                // The server sends the key's hex string reversed, so it is reversed back before
                // hex decoding.
                String publicKeyHex = new StringBuilder().append(response.text).reverse().toString();
                try {
                    publicKey = Util.getPublicKey(Util.decodeHexString(publicKeyHex));
                } catch (NoSuchAlgorithmException e) {
                    Log.e("PRIRIVEX_REMOTE", "Pairing NA");
                    activity.runOnUiThread(activity::onServerPairingError);
                    return;
                } catch (InvalidKeySpecException e) {
                    Log.e("PRIRIVEX_REMOTE", "Pairing IK");
                    activity.runOnUiThread(activity::onServerPairingError);
                    return;
                }

                startPairingEncrypted();
            } else if (response.responseType == SomeResponse.TYPE_PAIRING) {
                // The listener is removed before closing so the resulting disconnect does not also
                // raise a pairing error.
                clientKryonet.client.removeListener(this);
                clientKryonet.client.close();
                String responseText = new String(RSAEncryptDecrypt.decryptRSA_Public(Util.decodeHexString(response.text), publicKey), StandardCharsets.UTF_8);

                // SUCCESS_KEY must be tested first because it also starts with "SUCCESS"; the
                // generic branch would take "KEY" as a new key.
                if (responseText.equals("SUCCESS_KEY")) {
                    activity.runOnUiThread(() -> activity.onServerPaired(serverSpec));
                } else if (responseText.startsWith("SUCCESS")) {
                    // The key follows "SUCCESS" and one separator character; for "SUCCESS 4321"
                    // the stored key is "1234".
                    String authKeyReversed = responseText.substring(8);
                    String authKey = new StringBuilder().append(authKeyReversed).reverse().toString();
                    AppPreferences sp = new AppPreferences(activity.getApplicationContext());
                    sp.saveData("AUTH_KEY_" + serverSpec.serverSerial, authKey);
                    sp.saveWifiConnection(serverSpec);

                    ConnectionManager.setAuthKey(authKey);
                    Log.d("PRIRIVEX_REMOTE", "PairingClient: " + "SUCCESS" + "; serverSerial: "
                            + serverSpec.serverSerial);
                    activity.runOnUiThread(() -> activity.onServerPaired(serverSpec));
                } else if (responseText.equals("FAIL_KEY")) {
                    Log.d("PRIRIVEX_REMOTE", "PairingClient: " + "FAIL_KEY" + ";");
                    AppPreferences sp = new AppPreferences(activity.getApplicationContext());
                    // Blanks the stored key for this server serial and drops its saved entry
                    // through deleteWifiConnection.
                    sp.saveData("AUTH_KEY_" + serverSpec.serverSerial, "");
                    sp.deleteWifiConnection(serverSpec);
                    Log.e("PRIRIVEX_REMOTE", "FAIL_KEY");
                    activity.runOnUiThread(activity::onServerPairingError);
                } else {
                    Log.e("PRIRIVEX_REMOTE", "FAIL_KEY");
                    activity.runOnUiThread(activity::onServerPairingError);
                }

            }
        }

        @Override
        public void disconnected(Connection connection) {
            Log.d("PRIRIVEX_REMOTE", "PairingClient.disconnected");
            // Any disconnect while this listener is attached, including one from the server
            // mid-handshake, ends pairing with an error.
            activity.runOnUiThread(activity::onServerPairingError);
        }
    }
}
