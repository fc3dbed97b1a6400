/*
 * Foreground service that runs ApkWebServer on port 8081 and announces it to the connected device.
 * A bound client receives a binder that exposes the service object, then calls startServer. That
 * call replaces any running server with a new one on the device's local IP and sends an
 * "apk_install" command carrying the URL, the file count and Base64 file names. The service stops
 * itself when its client unbinds, and onDestroy shuts the web server down.
 */
package com.pririvex.pririvex_tv_remote.apk_installer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.util.NetUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ApkServerService extends Service {
    private static final int PORT = 8081;
    private final IBinder mBinder = new StreamingBinder();
    private ApkWebServer apkWebServer = null;

    public class StreamingBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service object.
         */
        ApkServerService getService() {
            return ApkServerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("PRIRIVEX_REMOTE", "ApkServerService.onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PRIRIVEX_REMOTE", "ApkServerService.onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("PRIRIVEX_REMOTE", "ApkServerService.onUnbind");
        // Unbinding stops the service, so the web server lasts no longer than the bound activity;
        // returning false asks for no onRebind.
        stopSelf();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("PRIRIVEX_REMOTE", "ApkServerService.onStartCommand");
        // Satisfies the foreground requirement that follows startForegroundService; the app_name
        // resource id doubles as a non-zero notification id.
        startForeground(R.string.app_name, makeNotification());

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PRIRIVEX_REMOTE", "ApkServerService.onDestroy");
        stopServer();
    }


    private Notification makeNotification() {
        // Stays empty below Android 8, where notification channels do not exist.
        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setContentTitle(getString(R.string.remote_apk_install_active))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        return builder.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "PRIRIVEX apk install channel NAME";
        String id = "PRIRIVEX apk install channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel channel = new NotificationChannel(id, name, importance);

        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        } else {
            stopSelf();
        }
        return id;
    }

    /**
     * Nulling the field makes repeated calls, as from startServer and onDestroy, stop the server
     * only once.
     */
    private void stopServer() {

        if (apkWebServer != null) {
            apkWebServer.stop();
            apkWebServer = null;
        }
    }

    void startServer(List<String> filesList, String accessKey, ApkInstallerActivity activity) {
        Log.d("PRIRIVEX_REMOTE", "startServer()");
        // Stops any earlier server so the fixed port is free for the new one.
        stopServer();

        String url = null;
        String ip;

        try {
            ip = NetUtils.getLocalIPAddress().getHostAddress();
            int n = filesList.size();
            url = "http://" + ip + ":" + PORT + "/num?key=" + accessKey;
            Log.w("PRIRIVEX_REMOTE", "ApkServerService url: " + url + " ;count: " + n);
            apkWebServer = new ApkWebServer(ip, activity, PORT, filesList, accessKey);
            apkWebServer.start();
        } catch (Exception e) {
            Log.e("PRIRIVEX_REMOTE", "Failed to start ApkWebServer!", e);

            // If the IP lookup or server start fails, nothing is sent to the device.
            return;
        }

        List<String> fileNames = new ArrayList<>();
        File file;

        for (String s : filesList) {
            file = new File(s);
            fileNames.add(file.getName());
        }

        for (int j = 0; j < fileNames.size(); j++) {
            // NO_WRAP Base64 keeps each name a single token without spaces, so names containing
            // spaces cannot break the space-separated command.
            fileNames.set(j, Base64.encodeToString(fileNames.get(j).getBytes(), Base64.NO_WRAP));
        }

        // Sends "apk_install <url> <count> <name1> ...", one encoded name per file in list order.
        ConnectionManager.send("apk_install " + url + " " + filesList.size() + " " + TextUtils.join(" ", fileNames));
    }
}
