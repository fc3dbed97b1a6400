/*
 * Keeps the single active ClientKryonet in a static atomic reference. Connect and send requests go
 * through one background thread, so they run in submission order and a send queued after a connect
 * uses the new client. connect also remembers the last ServerSpec, and stop closes and clears the
 * client at once on the caller's thread. isCurrent lets a client's listener tell whether its
 * status changes should be reported.
 */
package com.pririvex.pririvex_tv_remote.messaging;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class KryonetClientManager {

    public static final int TCP_DEFAULT_PORT = 54555;
    public static final int UDP_DEFAULT_PORT = 54777;

    private static final AtomicReference<ClientKryonet> clientRef = new AtomicReference<>();
    private static final AtomicReference<ServerSpec> lastServerSpec = new AtomicReference<>();

    private static final ExecuteManager executeManager = new ExecuteManager();

    public static void init() {
    }

    public static void send(String message) {
        executeManager.send(message);
    }

    public static void connect(ServerSpec serverSpec) {
        Log.d("PRIRIVEX_REMOTE", "KryonetClientManager.connect() " + serverSpec.address);
        lastServerSpec.set(serverSpec);
        executeManager.connect(serverSpec);
    }

    public static boolean isConnected() {
        ClientKryonet clientKryonet = clientRef.get();
        // False both before any connect and while the current client's socket is closed.
        return clientKryonet != null && clientKryonet.isSocketOpen();
    }

    public static void stop() {
        // getAndSet makes concurrent stops close the client only once.
        ClientKryonet clientKryonet = clientRef.getAndSet(null);
        if (clientKryonet != null) {
            clientKryonet.disconnect();
        }
    }

    public static ServerSpec getLastServerSpec() {
        return lastServerSpec.get();
    }

    public static void setLastServerSpec(ServerSpec serverSpec) {
        KryonetClientManager.lastServerSpec.set(serverSpec);
    }

    // Only the current connection reports to ConnectionManager, not pairing clients.
    static boolean isCurrent(ClientKryonet clientKryonet) {
        return clientRef.get() == clientKryonet;
    }

    private static final class ExecuteManager {

        /**
         * With a single worker, a connect that blocks for up to 2000 ms holds back any queued
         * sends until it finishes.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        private void connect(ServerSpec serverSpec) {
            executor.execute(new ConnectTask(serverSpec));
        }

        private void send(String message) {
            executor.execute(new SendTask(message));
        }

        private static final class ConnectTask implements Runnable {

            private final ServerSpec serverSpec;

            private ConnectTask(ServerSpec serverSpec) {
                this.serverSpec = serverSpec;
            }

            @Override
            public void run() {
                ClientKryonet previous = KryonetClientManager.clientRef.get();
                if (previous != null) {
                    previous.disconnect();
                }
                // The TCP port comes from the server spec, while UDP stays on the default.
                ClientKryonet clientKryonet = new ClientKryonet(serverSpec.address, serverSpec.tcpPort, UDP_DEFAULT_PORT);
                // The reference is set before connecting so the connected callback already sees
                // this instance as current and reports the new status.
                KryonetClientManager.clientRef.set(clientKryonet);
                clientKryonet.connect();
            }
        }

        private static final class SendTask implements Runnable {

            private final String message;

            private SendTask(String message) {
                this.message = message;
            }

            @Override
            public void run() {
                ClientKryonet clientKryonet = KryonetClientManager.clientRef.get();
                // Messages sent while no client exists are dropped.
                if (clientKryonet != null) {
                    clientKryonet.send(message);
                }
            }
        }
    }

}
