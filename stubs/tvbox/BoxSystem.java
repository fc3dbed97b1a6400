// Part of the plain stand-in for the TV device (see TvBox): hardware monitor read from this machine,
// the logs request to the phone, and the list of video players from video-apps.txt.
package tvbox;

import com.esotericsoftware.kryonet.Connection;
import com.pririvex.pririvex_tv_remote.logs_receive.ServerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BoxSystem {
    /** Answers of the phone's logs server, "logs: <status> <body>". */
    public static final List<String> records = new CopyOnWriteArrayList<>();
    /** False leaves "video-apps-list" unanswered (for tests). */
    public static volatile boolean answerVideoApps = true;
    /** {total, idle} of the last /proc/stat sample; null while the monitor is stopped. */
    private static volatile long[] lastCpu = null;

    static boolean handle(TvBox box, Connection c, String cmd) {
        String[] a = cmd.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "hw_monitor":
                    if (a[1].equals("start")) {
                        lastCpu = cpuSample();
                        box.reply(c, 6, box.encrypt(c, deviceInfo(box)));
                    } else if (a[1].equals("stat") && lastCpu != null) {
                        box.reply(c, 5, box.encrypt(c, stats()));
                    } else if (a[1].equals("stop")) {
                        lastCpu = null;
                    }
                    return true;
                case "get_logs":
                    String url = "http://" + box.phoneAddress(c) + ":" + ServerService.PORT + "/?which=bugreport&key=" + a[1];
                    new Thread(() -> requestLogs(url), "tvbox-logs").start();
                    return true;
                case "video-apps-list":
                    if (!answerVideoApps) {
                        return true;
                    }
                    // One "label,package,activity" a line; the phone splits the entries on ';'.
                    List<String> apps = Files.readAllLines(Paths.get("stubs/tvbox/video-apps.txt"));
                    box.reply(c, 1, box.encrypt(c, String.join(";", apps)));
                    return true;
            }
        } catch (IOException e) {
            System.err.println("tvbox: " + a[0] + " failed: " + e);
            return true;
        }
        return false;
    }

    /**
     * Records joined by "\b", each key "␡" value.
     */
    private static String deviceInfo(TvBox box) throws IOException {
        InetAddress ip = InetAddress.getByName(box.address());
        NetworkInterface ni = NetworkInterface.getByInetAddress(ip);
        byte[] hardware = ni == null || ni.getHardwareAddress() == null ? new byte[6] : ni.getHardwareAddress();
        StringJoiner mac = new StringJoiner(":");
        for (byte b : hardware) {
            mac.add(String.format("%02x", b));
        }
        String model = read("/sys/devices/virtual/dmi/id/product_name");
        StringJoiner text = new StringJoiner("\b");
        text.add("model␡" + (model != null ? model : field("/proc/cpuinfo", "model name")));
        text.add("firmwareVersion␡" + read("/proc/version").split(" ")[2]);
        text.add("mac␡" + mac);
        text.add("ip␡" + ip.getHostAddress());
        text.add("displayMode␡" + System.getProperty("tvbox.screen", "1920x1080") + "p60");
        return text.toString();
    }

    /**
     * cpuTemp in °C, cpuFreq in MHz, cpuLoad in % since the last sample, ramTotal and ramFree in
     * kB, and "storage<i>" entries "name|size|used" in bytes.
     */
    private static String stats() {
        long[] now = cpuSample();
        long[] last = lastCpu;
        lastCpu = now;
        long total = now[0] - last[0];
        String temp = read("/sys/class/thermal/thermal_zone0/temp");
        String freq = read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        StringJoiner text = new StringJoiner("\b");
        text.add("cpuTemp␡" + (temp == null ? 0 : Long.parseLong(temp) / 1000));
        text.add("cpuFreq␡" + (freq == null ? (long) Double.parseDouble(field("/proc/cpuinfo", "cpu MHz")) : Long.parseLong(freq) / 1000));
        text.add("cpuLoad␡" + (total > 0 ? 100 * (total - (now[1] - last[1])) / total : 0));
        text.add("ramTotal␡" + field("/proc/meminfo", "MemTotal").split(" ")[0]);
        text.add("ramFree␡" + field("/proc/meminfo", "MemFree").split(" ")[0]);
        String[][] storages = {{"Internal storage", "/"}, {"tmp", "/tmp"}};
        for (int i = 0; i < storages.length; i++) {
            File root = new File(storages[i][1]);
            text.add("storage" + i + "␡" + storages[i][0] + "|" + root.getTotalSpace() + "|" + (root.getTotalSpace() - root.getUsableSpace()));
        }
        return text.toString();
    }

    /** {total, idle + iowait} jiffies from the "cpu" line of /proc/stat. */
    private static long[] cpuSample() {
        String[] f = read("/proc/stat").split("\n")[0].split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length; i++) {
            total += Long.parseLong(f[i]);
        }
        return new long[]{total, Long.parseLong(f[4]) + Long.parseLong(f[5])};
    }

    private static void requestLogs(String url) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            int code = http.getResponseCode();
            try (InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream()) {
                records.add("logs: " + code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            records.add("logs: " + e);
        }
    }

    /** The file's trimmed text, null if it cannot be read. */
    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** The value after ':' of the file's first line starting with key, e.g. "MemTotal: 16384 kB". */
    private static String field(String path, String key) {
        for (String line : read(path).split("\n")) {
            if (line.startsWith(key)) {
                return line.substring(line.indexOf(':') + 1).trim();
            }
        }
        return null;
    }
}
