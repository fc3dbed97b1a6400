/*
 * Asks one known host for its identity. The constructor resolves the host name, then a worker
 * thread connects a Kryonet client on the default ports and sends a "server-identity" request. On
 * the first SomeResponse it parses a ServerSpec, closes the client and hands the result to the
 * callback. If the host cannot be resolved or the connection fails, the error is logged and the
 * callback is never called.
 */
package com.pririvex.pririvex_tv_remote.messaging;

import android.util.Log;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class KryonetServerIdentifier {

    private final IdentifyCallback identifyCallback;

    public KryonetServerIdentifier(IdentifyCallback identifyCallback, String host) {
        this.identifyCallback = identifyCallback;

        InetAddress hostAddress;
        try {
            // Resolution runs on the constructor's thread. A literal IP address needs no lookup,
            // but a host name may block for a DNS query.
            hostAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            Log.e("PRIRIVEX_REMOTE", "KryonetServerIdentifier; ERROR", e);
            return;
        }
        new Thread(new IdentifyRunnable(hostAddress)).start();
    }

    public abstract static class IdentifyCallback {
        public abstract void onIdentifyReceived(ServerSpec serverSpec);
    }

    private final class IdentifyRunnable implements Runnable {
        private final InetAddress inetAddress;
        private final Client client = new Client();

        private IdentifyRunnable(InetAddress inetAddress) {
            this.inetAddress = inetAddress;
        }

        private void setupClient() {
            Kryo kryo = client.getKryo();
            kryo.register(SomeRequest.class);
            kryo.register(SomeResponse.class);
            client.start();
        }

        private void doWork(final InetAddress inetAddress) {
            if (inetAddress == null) {
                client.close();
                return;
            }
            setupClient();
            String ipAddr = inetAddress.getHostAddress();
            client.addListener(new Listener() {
                public void received(Connection connection, Object message) {
                    if (message instanceof SomeResponse) {
                        SomeResponse response = (SomeResponse) message;
                        Log.d("PRIRIVEX_REMOTE", "KryonetServerIdentifier; RESPONSE: " + response.text);
                        // Same newline-separated format as discovery: the third field is parsed as
                        // an integer and a missing fourth becomes an empty string.
                        String[] data = response.text.split("\\n");
                        String build = data.length > 3 ? data[3] : "";
                        ServerSpec serverSpec = new ServerSpec(data[0], data[1], Integer.parseInt(data[2]), build);
                        // The client is closed before the callback, which runs on the Kryonet
                        // update thread with the connection already shut.
                        client.close();
                        identifyCallback.onIdentifyReceived(serverSpec);
                    }
                }

                public void connected (Connection connection) {
                    Log.w("PRIRIVEX_REMOTE", "KryonetServerIdentifier; CONNECTED: " + connection.getRemoteAddressTCP().getAddress().toString());
                }
            });

            try {
                // Blocks this worker thread for up to 2000 ms.
                client.connect(2000, ipAddr ,  KryonetClientManager.TCP_DEFAULT_PORT ,  KryonetClientManager.UDP_DEFAULT_PORT);
            } catch (IOException e) {
                Log.e("PRIRIVEX_REMOTE", "KryonetServerIdentifier; FAILED TO CONNECT: " + e.getMessage(), e);
                client.close();
                return;
            }

            // Sent over TCP after connect returns; the reply arrives later through the listener
            // above.
            client.sendTCP(getIdentityRequest());
        }

        @Override
        public void run() {
            doWork(inetAddress);
        }
    }

    private static SomeRequest getIdentityRequest() {
        SomeRequest someRequest = new SomeRequest();
        someRequest.text = "server-identity";
        return someRequest;
    }

}
