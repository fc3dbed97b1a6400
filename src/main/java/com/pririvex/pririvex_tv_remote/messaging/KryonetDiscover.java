/*
 * Finds servers on the local network in two stages. discoverHosts broadcasts a Kryonet
 * DiscoverHost packet on every interface and collects the addresses that reply. Then one thread
 * per address connects over TCP, sends a "server-identity" request and turns the reply into a
 * ServerSpec. Each probe bumps a shared counter once, on a reply or after 1500 ms. A timer polling
 * every second calls onKryonetDiscovered once the counter reaches the number of addresses, unless
 * isCanceled was set.
 */
package com.pririvex.pririvex_tv_remote.messaging;

import android.util.Log;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.FrameworkMessage;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Serialization;
import com.pririvex.pririvex_tv_remote.ServerSelectActivity;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class KryonetDiscover {

    private final ServerSelectActivity activity;
    /**
     * Synchronized because probe threads add to it from their own Kryonet update threads.
     */
    private final List<ServerSpec> serverSpecs = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Read by the poll timer and by reply listeners; once set, replies are dropped and the final
     * callback is skipped.
     */
    public volatile boolean isCanceled = false;

    public KryonetDiscover(ServerSelectActivity activity) {
        this.activity = activity;
    }

    public void discover() {
        Log.d("PRIRIVEX_REMOTE", "KryonetDiscover.discover()");

        new Thread(() -> {
            List<InetAddress> discoveredList = getDiscoveredList();
            for (InetAddress inetAddress : discoveredList) {
                new Thread(new ServerDiscoverRunnable(inetAddress)).start();
            }
            // The expected count is fixed here; with no hosts found it is 0, so the first poll at
            // time 0 finishes at once.
            waitForAllComplete(discoveredList.size());

        }).start();
    }

    private void waitForAllComplete(int totalDiscoveryCount) {
        Log.d("PRIRIVEX_REMOTE", "KryonetDiscover.waitForAllComplete; totalDiscoveryCount: " + totalDiscoveryCount);
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d("PRIRIVEX_REMOTE", "KryonetDiscover.waitForAllComplete; iteration; " +
                        "isCanceled: " + isCanceled + "; counter: " + counter.get());
                // Example: with three addresses probed, a tick that sees the counter at 2 keeps
                // polling, and the next tick that sees 3 reports and stops the timer. Cancelling
                // also stops it, but without the report.
                if (isCanceled || counter.get() >= totalDiscoveryCount) {
                    if (!isCanceled) {
                        activity.onKryonetDiscovered();
                    }

                    timer.cancel();
                    timer.purge();
                }
            }
        };
        timer.schedule(task, 0, 1000);
    }

    private final class ServerDiscoverRunnable implements Runnable {
        private final InetAddress inetAddress;
        private final Client client = new Client();
        /**
         * Guards onComplete so the reply path and the 1500 ms timer together increment the counter
         * only once per address.
         */
        private volatile boolean complete = false;

        private ServerDiscoverRunnable(InetAddress inetAddress) {
            this.inetAddress = inetAddress;
        }

        private void setupClient() {
            Kryo kryo = client.getKryo();
            kryo.register(SomeRequest.class);
            kryo.register(SomeResponse.class);
            client.start();
        }

        private void onComplete() {
            if (complete) {
                return;
            }
            complete = true;
            counter.incrementAndGet();
            Log.d("PRIRIVEX_REMOTE", "ServerDiscoverRunnable.onComplete(); count: " + counter.get());
            client.stop();
        }

        private void discoverOneAddress(final InetAddress inetAddress) {
            if (inetAddress == null) {
                client.close();
                return;
            }
            setupClient();
            String ipAddr = inetAddress.getHostAddress();
            client.addListener(new Listener() {
                public void received(Connection connection, Object message) {
                    if (complete || isCanceled) {
                        return;
                    }

                    if (message instanceof SomeResponse) {
                        SomeResponse response = (SomeResponse) message;
                        // Reply fields are separated by newlines; the third is parsed as an
                        // integer and a missing fourth becomes an empty string.
                        String[] data = response.text.split("\\n");
                        String build = data.length > 3 ? data[3] : "";
                        ServerSpec serverSpec = new ServerSpec(data[0], data[1], Integer.parseInt(data[2]), build);
                        serverSpecs.add(serverSpec);
                        activity.onOneServerDiscovered(serverSpec);

                        onComplete();
                        client.removeListener(this);
                    }
                }

                public void connected (Connection connection) {
                    Log.w("PRIRIVEX_REMOTE", "KryonetDiscover; CONNECTED: " + connection.getRemoteAddressTCP().getAddress().toString());
                }
            });

            // Scheduled before connecting so a probe that fails to connect or never answers still
            // completes and is counted after 1500 ms.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    onComplete();
                }
            }, 1500L);

            try {
                // Connects with a 1000 ms timeout to the default ports, whatever port the host
                // later reports.
                client.connect(1000, ipAddr ,  KryonetClientManager.TCP_DEFAULT_PORT ,  KryonetClientManager.UDP_DEFAULT_PORT);
            } catch (IOException e) {
                Log.e("PRIRIVEX_REMOTE", "KryonetDiscover; FAILED TO CONNECT: " + e.getMessage(), e);
                client.close();
                return;
            }

            client.sendTCP(getIdentityRequest());
        }

        @Override
        public void run() {
            discoverOneAddress(this.inetAddress);
        }
    }

    private List<InetAddress> getDiscoveredList() {
        Client client = new Client();
        Kryo kryo = client.getKryo();
        kryo.register(SomeRequest.class);
        kryo.register(SomeResponse.class);
        client.start();
        // The client is started only so its serialization can encode the discovery packet.
        List<InetAddress> hosts = discoverHosts(KryonetClientManager.UDP_DEFAULT_PORT, 1000, client.getSerialization());
        client.stop();

        return hosts;
    }

    private static void broadcast(int port, DatagramSocket socket, Serialization serialization) throws IOException {
        ByteBuffer dataBuffer = ByteBuffer.allocate(64);

        serialization.write(null, dataBuffer, new FrameworkMessage.DiscoverHost());
        ((Buffer) dataBuffer).flip();
        int length = dataBuffer.limit();
        byte[] bytes = new byte[length];
        dataBuffer.get(bytes);

        Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
        ArrayList<NetworkInterface> networkInterfaces = Collections.list(networkInterfaceEnumeration);

        for (NetworkInterface networkInterface : networkInterfaces) {
            for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                InetAddress broadcast = interfaceAddress.getBroadcast();

                Log.d("PRIRIVEX_REMOTE", "INTERFACE_ADDRESS: " + interfaceAddress.toString() + " LENGTH: " +
                                interfaceAddress.getNetworkPrefixLength() + " BROADCAST: " + interfaceAddress.getBroadcast());
                // Interface addresses without a broadcast address, such as loopback or IPv6 ones,
                // are skipped.
                if (broadcast == null)
                    continue;

                // A send failure on one interface is logged and the loop goes on to the others.
                try {
                    socket.send(new DatagramPacket(bytes, length, interfaceAddress.getBroadcast(), port));
                } catch (Exception e) {
                    Log.w("PRIRIVEX_REMOTE", "E BROADCAST: " + interfaceAddress.getBroadcast() + " error: " + e.getMessage());
                }
            }
        }

    }

    public static List<InetAddress> discoverHosts (int udpPort, int timeoutMillis, Serialization serialization) {
        List<InetAddress> hosts = new ArrayList<>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            broadcast(udpPort, socket, serialization);
            socket.setSoTimeout(timeoutMillis);
            while (true) {
                // A zero-length buffer is enough because only the sender's address is kept; any
                // payload is discarded.
                DatagramPacket packet = new DatagramPacket(new byte[0], 0);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException ex) {
                    // The normal exit: the first wait longer than timeoutMillis ends collection.
                    // Addresses are not de-duplicated, so a server answering through two
                    // interfaces is listed twice.
                    return hosts;
                }
                hosts.add(packet.getAddress());
            }
        } catch (IOException ex) {
            // Socket errors end the discovery with the hosts found so far.
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return hosts;
    }

    private static SomeRequest getIdentityRequest() {
        SomeRequest someRequest = new SomeRequest();
        someRequest.text = "server-identity";
        return someRequest;
    }

}
