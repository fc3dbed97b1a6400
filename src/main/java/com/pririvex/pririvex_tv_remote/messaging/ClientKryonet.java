/*
 * Wraps one Kryonet client for the remote. The constructor registers the message classes and a
 * listener that routes server responses to ConnectionManager. connect opens TCP and UDP to the
 * fixed host, and send, sendPairing and sendWithCallback push requests over UDP. startPairing
 * builds a separate instance on the default ports and hands it to a PairingTask on a timer; that
 * task later holds the server key that sendInThread encrypts with. Connection status is reported
 * only while KryonetClientManager holds this instance as current.
 */
package com.pririvex.pririvex_tv_remote.messaging;

import android.util.Log;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.pririvex.pririvex_tv_remote.ServerSelectActivity;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.encrypt.RSAEncryptDecrypt;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Timer;

public class ClientKryonet {

    /**
     * Package-visible so PairingTask can attach its own listener to the underlying client and
     * close it.
     */
    final Client client = new Client();
    private volatile PairingTask pairingTask = null;

    private final String ip;
    private final int portTCP;
    private final int portUDP;

    ClientKryonet(String ip, int portTCP, int portUDP) {
        this.ip = ip;
        this.portTCP = portTCP;
        this.portUDP = portUDP;

        // Kryo numbers classes in registration order, so the server must register the same classes
        // in this same order for messages to decode.
        Kryo kryo = client.getKryo();
        kryo.register(SomeRequest.class);
        kryo.register(SomeResponse.class);
        kryo.register(PairingRequest.class);

        client.addListener(new ClientListener());
    }

    void connect() {
        // start runs the update thread that delivers listener callbacks; connect below blocks the
        // calling thread for up to 2000 ms.
        client.start();
        // Server communication after connection can go here, or in Listener#connected().
        try {
            client.connect(2000, this.ip, this.portTCP, this.portUDP);
        } catch (IOException e) {
            // A failed connection is only logged, so callers check isSocketOpen afterwards, as
            // PairingTask does.
            Log.e("PRIRIVEX_REMOTE", "ClientKryonet.connect; failed to connect: " + e.getMessage(), e);
        }
    }

    public void disconnect() {
        Log.d("PRIRIVEX_REMOTE", "ClientKryonet.disconnect()");
        client.close();
    }

    void discover(DiscoverCallback discoverCallback) {
        // Blocks for up to 2000 ms while collecting UDP replies, then passes the list, possibly
        // empty, to the callback on this same thread.
        List<InetAddress> hosts = client.discoverHosts(this.portUDP, 2000);
        discoverCallback.onDiscovered(hosts);
    }

    abstract static class DiscoverCallback {
        abstract void onDiscovered(List<InetAddress> addresses);
    }

    void send(String message) {
        SomeRequest someRequest = new SomeRequest();
        someRequest.text = message;
        // Sent over UDP, so delivery is not confirmed and no reply is awaited here.
        client.sendUDP(someRequest);
    }

    void sendPairing(String message) {
        Log.d("PRIRIVEX_REMOTE", "SP...");
        PairingRequest someRequest = new PairingRequest();
        someRequest.text = message;
        client.sendUDP(someRequest);
    }

    /**
     * @return false if the socket is closed, and true otherwise.
     */
    boolean isSocketOpen() {
        return client.isConnected();
    }

    void sendWithCallback(ResponseCallback responseCallback) {
        final int responseType = responseCallback.responseType;

        // The one-shot listener is added before sending so a fast reply cannot arrive unheard. It
        // removes itself only on the first reply whose responseType matches and ignores all
        // others; ClientListener receives that reply as well.
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object message) {
                if (message instanceof SomeResponse) {
                    SomeResponse response = (SomeResponse) message;
                    if (response.responseType == responseType) {
                        client.removeListener(this);
                        responseCallback.onResponseServed(response.text);
                    }
                }
            }
        });

        send(responseCallback.message);
    }

    public static  abstract class ResponseCallback {
        private final int responseType;
        private final String message;

        protected ResponseCallback(int responseType, String message) {
            this.responseType = responseType;
            // The crypto tool transforms the message once, at construction, so send transmits it
            // unchanged.
            this.message = ConnectionManager.getCryptoTool().cryptHexString(message);
        }

        public abstract void onResponseServed(String response);
    }

    /**
     * Uses the default ports rather than a port from serverSpec. Returns before connecting,
     * because the pairing task runs on a timer thread after 100 ms.
     */
    public static ClientKryonet startPairing(ServerSpec serverSpec, final ServerSelectActivity activity) {
        ClientKryonet clientKryonet = new ClientKryonet(
                serverSpec.address, KryonetClientManager.TCP_DEFAULT_PORT, KryonetClientManager.UDP_DEFAULT_PORT);
        clientKryonet.pairingTask = new PairingTask(clientKryonet, activity, serverSpec);
        Timer t = new Timer();
        t.schedule(clientKryonet.pairingTask, 100L);

        return clientKryonet;
    }

    public void sendInThread(final String message) {
        // Encrypts with the public key the pairing task stored from the server, so it expects that
        // key to have arrived; encryption and sending run off the caller's thread.
        new Thread(() -> sendPairing(RSAEncryptDecrypt.encryptRSA_HEX_Str(message, pairingTask.getPublicKey()))).start();
    }

    private final class ClientListener extends Listener {
        @Override
        public void received(Connection connection, Object message) {
            if (message instanceof SomeResponse) {
                SomeResponse response = (SomeResponse) message;
                if (response.responseType == SomeResponse.TYPE_VALIDATE_CONN) {
                    ConnectionManager.onConnectionValidateResponse(response.text);
                } else {
                    ConnectionManager.onSomeResponse(response);
                }
            } else if (!(message instanceof FrameworkMessage)) {
                Log.d("PRIRIVEX_REMOTE", "ClientKryonet.Listener; unknown response: ");
            }
        }

        @Override
        public void connected(Connection connection) {
            Log.d("PRIRIVEX_REMOTE", "ClientKryonet.Listener; connected: " + connection.toString());
            if (KryonetClientManager.isCurrent(ClientKryonet.this)) ConnectionManager.onConnectionStatusChange(true);
        }

        @Override
        public void disconnected(Connection connection) {
            Log.d("PRIRIVEX_REMOTE", "ClientKryonet.Listener; disconnected: " + connection.toString());
            if (KryonetClientManager.isCurrent(ClientKryonet.this)) ConnectionManager.onConnectionStatusChange(false);
        }
    }

}
