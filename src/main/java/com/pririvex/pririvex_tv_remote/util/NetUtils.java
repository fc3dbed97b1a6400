package com.pririvex.pririvex_tv_remote.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class NetUtils {
    /**
     * The maker's verification server; a setting, so runs can point it at a local stand-in.
     */
    private static final String VERIFICATION_URL_PROPERTY = "pririvex.verification.url";
    private static final String VERIFICATION_URL_DEFAULT = "https://downloads.example/public/remote/verify.php";

    /**
     * @return the first IPv4 address of an up, non-loopback interface, or null if none.
     */
    public static InetAddress getLocalIPAddress() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback())
                continue;
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address)
                    return address;
            }
        }
        return null;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Asks the verification server which client suits the given builds.
     *
     * @return the response body (a client download URL).
     */
    public static String requestVerification(int clientBuild, int serverBuild) throws IOException {
        String url = System.getProperty(VERIFICATION_URL_PROPERTY, VERIFICATION_URL_DEFAULT)
                + "?clientBuild=" + clientBuild + "&serverBuild=" + serverBuild;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
