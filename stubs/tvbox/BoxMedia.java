// Part of the plain stand-in for the TV device (see TvBox): its screen streamed to the phone
// (minicap), remote video, image gallery and APK install, fetched from the phone's HTTP servers.
package tvbox;

import com.esotericsoftware.kryonet.Connection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class BoxMedia {
    /** Length of every video the box "plays", in ms. */
    static final long VIDEO_DURATION = 60000;

    /** Results in order, e.g. "video 206", "image1 200", "apk app.apk 206 zip". */
    public static final List<String> records = new CopyOnWriteArrayList<>();
    private static final Map<String, File> received = new ConcurrentHashMap<>();
    private static File dir = null;

    // Screen: the frame server while streaming and the last touch, in real screen pixels.
    private static volatile ServerSocket minicap = null;
    private static volatile int touchX = 0;
    private static volatile int touchY = 0;
    private static volatile boolean touchDown = false;

    // Playing video (its URL, null when none) and gallery (its "/num?key=" URL, null when none).
    private static volatile String video = null;
    public static volatile boolean videoPlaying = false;
    public static volatile long videoPos = 0;
    private static volatile String gallery = null;
    public static volatile boolean galleryPlaying = false;
    public static volatile int galleryIndex = 0;
    private static volatile int galleryCount = 0;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A received file: "video", "image<index>" or an APK's name; null if none. */
    public static File received(String name) {
        return received.get(name);
    }

    static boolean handle(TvBox box, Connection c, String cmd) {
        String[] a = cmd.trim().split("\\s+");
        switch (a[0]) {
            case "minicap":
                stopMinicap();
                if (a[1].equals("start")) {
                    String[] size = a[2].split("x");
                    startMinicap(box.address(), Integer.parseInt(size[0]), Integer.parseInt(size[1]));
                }
                return true;
            case "touch":
                // "touch down|move <id> <x> <y>" or "touch up <id>"; the last point of any finger is shown.
                touchDown = !a[1].equals("up");
                if (touchDown) {
                    touchX = Integer.parseInt(a[3]);
                    touchY = Integer.parseInt(a[4]);
                }
                return true;
            case "remote_video":
                switch (a[1]) {
                    case "start":
                        // "remote_video start <url> <pkg> <activity>"
                        video = a[2];
                        videoPos = 0;
                        videoPlaying = false;
                        new Thread(() -> playVideo(a[2]), "tvbox-video").start();
                        break;
                    case "exit":
                        video = null;
                        break;
                    case "position":
                        videoPos = (long) (Float.parseFloat(a[2]) * VIDEO_DURATION);
                        break;
                    default:
                        // forward, backward: 10 s; forward_long, backward_long: 60 s
                        long step = (a[1].endsWith("_long") ? 60000 : 10000) * (a[1].startsWith("forward") ? 1 : -1);
                        videoPos = Math.max(0, Math.min(VIDEO_DURATION, videoPos + step));
                }
                return true;
            case "images_gallery":
                // "images_gallery start <url> <count>" or "images_gallery exit"
                gallery = a[1].equals("start") ? a[2] : null;
                if (gallery != null) {
                    galleryCount = Integer.parseInt(a[3]);
                    galleryIndex = 0;
                    galleryPlaying = false;
                    new Thread(() -> showImages(a[2], galleryCount), "tvbox-gallery").start();
                }
                return true;
            case "apk_install":
                // "apk_install <url> <n> <base64 names...>"
                String[] names = Arrays.copyOfRange(a, 3, 3 + Integer.parseInt(a[2]));
                new Thread(() -> installApks(a[1], names), "tvbox-apk").start();
                return true;
            case "kc":
                if (a[1].equals("playpause") && video != null) {
                    videoPlaying = !videoPlaying;
                } else if (gallery == null) {
                    return false;
                } else if (a[1].equals("playpause")) {
                    galleryPlaying = !galleryPlaying;
                } else if (a[1].equals("rewind")) {
                    galleryIndex = (galleryIndex + galleryCount - 1) % galleryCount;
                } else if (a[1].equals("fastforward")) {
                    galleryIndex = (galleryIndex + 1) % galleryCount;
                } else {
                    return false;
                }
                return true;
        }
        return false;
    }

    /**
     * Binds port 19999 at once, so the phone's first connect can succeed; one client is served.
     */
    private static void startMinicap(String address, int width, int height) {
        try {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(address, 19999));
            minicap = server;
            new Thread(() -> serveFrames(server, width, height), "tvbox-minicap").start();
        } catch (IOException e) {
            System.err.println("tvbox: minicap failed: " + e);
        }
    }

    private static void stopMinicap() {
        ServerSocket server = minicap;
        minicap = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The banner (version, length 24, pid, real and virtual size, orientation, quirks; little-endian),
     * then frames of 4-byte little-endian length + JPEG, 5 a second, until stopped or the phone leaves.
     */
    private static void serveFrames(ServerSocket server, int width, int height) {
        String[] screen = System.getProperty("tvbox.screen", "1920x1080").split("x");
        int realWidth = Integer.parseInt(screen[0]);
        int realHeight = Integer.parseInt(screen[1]);
        try (ServerSocket s = server; Socket socket = s.accept(); OutputStream out = socket.getOutputStream()) {
            out.write(ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 24)
                    .putInt((int) ProcessHandle.current().pid()).putInt(realWidth).putInt(realHeight)
                    .putInt(width).putInt(height).put((byte) 0).put((byte) 0).array());
            for (int frame = 0; server == minicap; frame++) {
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                // The background's hue follows the frame counter; the last touch is a dot, white while down.
                g.setColor(Color.getHSBColor(frame % 50 / 50f, 0.5f, 0.6f));
                g.fillRect(0, 0, width, height);
                g.setColor(touchDown ? Color.WHITE : Color.GRAY);
                g.fillOval(touchX * width / realWidth - 10, touchY * height / realHeight - 10, 20, 20);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", jpeg);
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(jpeg.size()).array());
                jpeg.writeTo(out);
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("tvbox: minicap ended: " + e);
        }
    }

    /**
     * Fetches the video, reports init-status, then status every 500 ms while this URL is the one
     * playing (a new start or an exit replaces it).
     */
    private static void playVideo(String url) {
        try {
            records.add("video " + get(url, "video"));
            get(url + "&init-status", null);
            videoPlaying = true;
            while (url == video) {
                Thread.sleep(500);
                if (videoPlaying) {
                    videoPos = Math.min(VIDEO_DURATION, videoPos + 500);
                }
                boolean complete = videoPos == VIDEO_DURATION;
                if (complete) {
                    videoPlaying = false;
                }
                get(url + "&status&current_time=" + (float) videoPos / VIDEO_DURATION + "&duration=" + VIDEO_DURATION
                        + "&is_playing=" + (videoPlaying ? 1 : 0) + "&is_complete=" + (complete ? 1 : 0), null);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("tvbox: video ended: " + e);
        }
    }

    /**
     * init-status of the first image, then each image by index, then is_playing every 500 ms.
     */
    private static void showImages(String url, int count) {
        try {
            get(url.replace("/num?", "/0?") + "&init-status", null);
            for (int i = 0; i < count; i++) {
                records.add("image" + i + " " + get(url.replace("/num?", "/" + i + "?"), "image" + i));
            }
            galleryPlaying = true;
            while (url == gallery) {
                get(url + "&status&is_playing=" + (galleryPlaying ? 1 : 0), null);
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("tvbox: gallery ended: " + e);
        }
    }

    private static void installApks(String url, String[] names) {
        try {
            for (int i = 0; i < names.length; i++) {
                String name = new String(Base64.getDecoder().decode(names[i]), StandardCharsets.UTF_8);
                int code = get(url.replace("/num?", "/" + i + "?"), name);
                boolean zip = false;
                if (code < 300) {
                    try (InputStream in = new FileInputStream(received(name))) {
                        zip = Arrays.equals(in.readNBytes(4), new byte[]{'P', 'K', 3, 4});
                    }
                }
                records.add("apk " + name + " " + code + (zip ? " zip" : " not a zip"));
            }
        } catch (IOException e) {
            System.err.println("tvbox: apk install failed: " + e);
        }
    }

    /**
     * GETs the URL and returns its status. With a name, asks for a range as a player does and
     * saves the body under that name in the box's directory.
     */
    private static int get(String url, String name) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        if (name != null) {
            http.setRequestProperty("Range", "bytes=0-");
        }
        int code = http.getResponseCode();
        if (name != null && code < 300) {
            File file = new File(dir(), name);
            try (InputStream in = http.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            received.put(name, file);
        }
        http.disconnect();
        return code;
    }

    private static synchronized File dir() throws IOException {
        if (dir == null) {
            dir = Files.createTempDirectory("tvbox").toFile();
        }
        return dir;
    }
}
