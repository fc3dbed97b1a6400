// A plain stand-in for the TV device (not the box's own software), written from the phone's side of
// the protocol: a Kryonet server that answers discovery and "server-identity", pairs over RSA, and
// decodes and records the commands the phone sends under CryptoTool with the keys it issued.
// BoxMedia and BoxSystem act on the commands.
package tvbox;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.pririvex.pririvex_tv_remote.encrypt.CryptoTool;
import com.pririvex.pririvex_tv_remote.encrypt.Util;
import com.pririvex.pririvex_tv_remote.messaging.PairingRequest;
import com.pririvex.pririvex_tv_remote.messaging.SomeRequest;
import com.pririvex.pririvex_tv_remote.messaging.SomeResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

public class TvBox {
    public static final int TCP_PORT = 54555;
    public static final int UDP_PORT = 54777;
    private static final String RSA = "RSA/ECB/PKCS1Padding";

    private final String name;
    private final String address;
    private volatile String serial;
    private final Server server = new Server();
    private final KeyPair keyPair;
    private final SecureRandom random = new SecureRandom();
    private final List<String> issuedKeys = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();
    // Per connection: the key its commands decoded with, and the pairing code it must send back.
    private final Map<Connection, String> connectionKeys = new ConcurrentHashMap<>();
    private final Map<Connection, String> pendingCodes = new ConcurrentHashMap<>();
    private volatile String shownCode = null;
    private volatile Connection lastConnection = null;

    public TvBox(String name, String address, String serial) {
        this.name = name;
        this.address = address;
        this.serial = serial;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        Kryo kryo = server.getKryo();
        kryo.register(SomeRequest.class);
        kryo.register(SomeResponse.class);
        kryo.register(PairingRequest.class);
        server.addListener(new Listener() {
            @Override
            public void received(Connection c, Object message) {
                if (message instanceof PairingRequest) {
                    onPairing(c, ((PairingRequest) message).text);
                } else if (message instanceof SomeRequest) {
                    onRequest(c, ((SomeRequest) message).text);
                }
            }

            @Override
            public void disconnected(Connection c) {
                connectionKeys.remove(c);
                pendingCodes.remove(c);
            }
        });
    }

    /** Binds TCP 54555 and UDP 54777 on all addresses; the UDP side also answers discovery. */
    public void start() throws IOException {
        server.start();
        server.bind(TCP_PORT, UDP_PORT);
    }

    public void stop() {
        server.stop();
    }

    /** Every command decoded so far, in order. */
    public List<String> commands() {
        return commands;
    }

    /** The last pairing code shown, or null. */
    public String shownCode() {
        return shownCode;
    }

    public void setIdentitySerial(String serial) {
        this.serial = serial;
    }

    public String address() {
        return address;
    }

    public String phoneAddress(Connection c) {
        return c.getRemoteAddressTCP().getAddress().getHostAddress();
    }

    public void reply(Connection c, int type, String text) {
        SomeResponse response = new SomeResponse();
        response.responseType = type;
        response.text = text;
        c.sendTCP(response);
    }

    /** Sends a reply to the connection that spoke last (for tests). */
    public void respond(int type, String text) {
        reply(lastConnection, type, text);
    }

    /** The text under the CryptoTool of the key this connection authenticated with. */
    public String encrypt(Connection c, String text) {
        return new CryptoTool(connectionKeys.get(c)).cryptHexString(text);
    }

    private void onRequest(Connection c, String text) {
        lastConnection = c;
        if (!connectionKeys.containsKey(c) && "server-identity".equals(text)) {
            reply(c, 0, name + "\n" + address + "\n" + TCP_PORT + "\n" + serial);
            return;
        }
        String cmd = null;
        for (String key : issuedKeys) {
            cmd = new CryptoTool(key).decryptHexString(text);
            if (cmd != null) {
                connectionKeys.put(c, key);
                break;
            }
        }
        if (cmd == null) {
            System.out.println("box: undecodable request: " + text);
            reply(c, 4, "DENIED");
            return;
        }
        commands.add(cmd);
        System.out.println("box: " + cmd);
        if (cmd.equals("check-connection")) {
            reply(c, 4, "OK");
        } else if (!BoxMedia.handle(this, c, cmd)) {
            BoxSystem.handle(this, c, cmd);
        }
    }

    private void onPairing(Connection c, String text) {
        lastConnection = c;
        try {
            if ("begin_messaging".equals(text)) {
                String hex = Util.encodeHexString(keyPair.getPublic().getEncoded());
                reply(c, 3, new StringBuilder(hex).reverse().toString());
                return;
            }
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            String[] words = new String(cipher.doFinal(Util.decodeHexString(text)), StandardCharsets.UTF_8).split(" ");
            if (words[0].equals("start_auth")) {
                // "start_auth[ b<build>][ <key>]"
                int keyAt = words.length > 1 && words[1].matches("b[0-9]+") ? 2 : 1;
                if (words.length > keyAt) {
                    replyPairing(c, issuedKeys.contains(words[keyAt]) ? "SUCCESS_KEY" : "FAIL_KEY");
                } else {
                    String code = String.valueOf(10000 + random.nextInt(90000));
                    pendingCodes.put(c, code);
                    shownCode = code;
                    System.out.println("box: pairing code " + code);
                }
            } else if (words[0].equals("auth")) {
                String code = pendingCodes.remove(c);
                if (code != null && words.length > 1 && code.equals(words[1])) {
                    byte[] bytes = new byte[16];
                    random.nextBytes(bytes);
                    String key = Util.encodeHexString(bytes);
                    issuedKeys.add(key);
                    replyPairing(c, "SUCCESS " + new StringBuilder(key).reverse());
                } else {
                    replyPairing(c, "FAIL");
                }
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            System.out.println("box: bad pairing request: " + e);
        }
    }

    /** Type 2: hex of the text RSA-encrypted with the private key. */
    private void replyPairing(Connection c, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        reply(c, 2, Util.encodeHexString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))));
    }

    public static void main(String[] args) throws IOException {
        TvBox box = new TvBox(args.length > 0 ? args[0] : "TV Box", args.length > 1 ? args[1] : "10.77.0.1",
                args.length > 2 ? args[2] : "TV01B631");
        box.start();
        System.out.println("box: listening on TCP " + TCP_PORT + " / UDP " + UDP_PORT);
    }
}
