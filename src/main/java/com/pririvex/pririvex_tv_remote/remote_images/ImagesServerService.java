/*
 * Android service that owns the single ImagesWebServer and keeps it alive in the foreground. The
 * activity starts it, then binds and calls startImagesServer through the binder. That method
 * replaces any running server, builds a URL from the local IP, port 8080 and the access key, and
 * announces the URL and image count over ConnectionManager. When the client unbinds, onUnbind
 * stops the service, and onDestroy stops the server.
 */
package com.pririvex.pririvex_tv_remote.remote_images;

import android.annotation.TargetApi;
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
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.util.NetUtils;

import java.net.InetAddress;
import java.util.List;

public class ImagesServerService extends Service {

    /**
     * At most one server at a time: startImagesServer replaces it, and stopImagesServer stops it
     * and clears the field.
     */
    private ImagesWebServer imagesWebServer = null;
    private final IBinder mBinder = new StreamingBinder();

    /**
     * Fixed port, so a new server can only bind after the previous one is stopped, which is why
     * startImagesServer calls stopImagesServer first.
     */
    private static final int PORT = 8080;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("PRIRIVEX_REMOTE", "ImagesServerService.onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PRIRIVEX_REMOTE", "ImagesServerService.onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("PRIRIVEX_REMOTE", "ImagesServerService.onUnbind");
        // Stops itself even though it was also started, so the service and the server end when the
        // activity unbinds; returning false asks for no onRebind.
        stopSelf();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PRIRIVEX_REMOTE", "ImagesServerService.onStartCommand");
        // Puts the service in the foreground, which Android 8+ requires after
        // startForegroundService; the resource id doubles as the notification id.
        startForeground(R.string.app_name, makeNotification());
        // START_STICKY lets the system recreate the service if it is killed while started.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PRIRIVEX_REMOTE", "ImagesServerService.onDestroy");
        stopImagesServer();
    }

    private Notification makeNotification() {
        // Notification channels only exist on Android 8+, so below that the builder gets no real
        // channel.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel();
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setContentTitle(getString(R.string.remote_images_gallery_active))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE);

        return notificationBuilder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "PRIRIVEX images gallery NAME";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        String channelId = "PRIRIVEX images gallery channel";

        NotificationChannel channel = new NotificationChannel(channelId, name, importance);

        // Configure the notification channel.
        channel.setLightColor(Color.BLUE);
        channel.enableLights(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        } else {
            stopSelf();
        }

        return channelId;
    }

    /**
     * Safe to call repeatedly; it does nothing when no server is running.
     */
    private void stopImagesServer() {
        if (imagesWebServer != null) {
            imagesWebServer.stop();
            imagesWebServer = null;
        }
    }

    void startImagesServer(List<String> imagesList, String accessKey, ImagesGalleryActivity activity) {
        Log.d("PRIRIVEX_REMOTE", "Started IS");
        stopImagesServer();
        String requestURL;
        try {
            InetAddress localIP = NetUtils.getLocalIPAddress();
            String ip = localIP.getHostAddress();
            requestURL = "http://" + ip + ":" + PORT + "/num?key=" + accessKey;
            // The server binds to the same local address that the URL advertises.
            imagesWebServer = new ImagesWebServer(ip, activity, PORT, imagesList, accessKey);
            imagesWebServer.start();
        } catch (Exception e) {
            Log.e("PRIRIVEX_REMOTE", "Failed to start ImagesServer!", e);
            return;
        }
        // Reached only after the server started; the image count follows the URL.
        ConnectionManager.send("images_gallery start " + requestURL + " " + imagesList.size());
    }

    /**
     * Hands the service instance to clients in the same process, which then call startImagesServer
     * directly.
     */
    public class StreamingBinder extends Binder {
        ImagesServerService getService() {
            // Return this instance of ImagesServerService so clients can call its methods
            return ImagesServerService.this;
        }
    }

}
