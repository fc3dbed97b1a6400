/*
 * Foreground service that hosts a VideoWebServer on port 8080 of the device's local IP address.
 * The activity starts the service, which then posts its notification, binds it, and calls
 * startVideoServer through the binder. Each start replaces any running server, builds a URL from
 * the encoded file name and access key, and sends the remote a "remote_video start" message with
 * that URL and the player launch string. Unbinding stops the service, and onDestroy shuts the
 * server down.
 */
package com.pririvex.pririvex_tv_remote.remote_video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.util.NetUtils;

import java.net.URLEncoder;

import org.apache.commons.io.FilenameUtils;

public class StreamingService extends Service {

    private final static int PORT = 8080;

    private final IBinder mBinder = new StreamingBinder();
    private VideoWebServer videoWebServer = null;


    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PRIRIVEX_REMOTE", "StreamingService.onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("PRIRIVEX_REMOTE", "StreamingService.onUnbind");
        // The service's lifetime is tied to the activity's binding: once the binding goes away,
        // the service stops itself. Returning false means onRebind is not requested.
        stopSelf();
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("PRIRIVEX_REMOTE", "StreamingService.onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PRIRIVEX_REMOTE", "StreamingService.onStartCommand");
        // Uses the app_name resource id as the notification id; resource ids are non-zero, which
        // startForeground requires. START_STICKY asks the system to recreate the service if it is
        // killed.
        startForeground(R.string.app_name, makeNotification());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PRIRIVEX_REMOTE", "StreamingService.onDestroy");
        stopVideoServer();
    }


    private Notification makeNotification() {
        // Below Android O the channel id stays empty; NotificationCompat ignores it there.
        String channelId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = createChannel();

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification);

        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setLargeIcon(icon)
                .setContentTitle(getString(R.string.remote_video_service_active))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }


    public class StreamingBinder extends Binder {
        StreamingService getService() {
            return StreamingService.this;
        }
    }


    @RequiresApi(Build.VERSION_CODES.O)
    synchronized private String createChannel() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        String CHANNEL_ID = "PRIRIVEX video streaming channel";
        String CHANNEL_NAME = "PRIRIVEX video streaming gallery NAME";

        NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);

        chan.enableLights(true);

        chan.setLightColor(Color.BLUE);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(chan);
        } else {
            stopSelf();
        }

        return CHANNEL_ID;
    }


    /**
     * Null-safe and repeatable, so it can run both before each new server start and again in
     * onDestroy.
     */
    private void stopVideoServer() {
        if (videoWebServer != null) {
            videoWebServer.stop();
            videoWebServer = null;
        }
    }


    void startVideoServer(String videoPath, String accessKey, RemoteVideoActivity activity) {
        Log.d("PRIRIVEX_REMOTE", "StreamingService.startVideoServer");
        // The previous server is stopped first so that port 8080 is free for the new one.
        stopVideoServer();
        String videoUrlToPlay;

        try {
            String ip = NetUtils.getLocalIPAddress().getHostAddress();
            // URLEncoder turns spaces into "+", so replace those with %20
            videoUrlToPlay = "http://"
                    + ip + ":" + PORT
                    + "/" + URLEncoder.encode(FilenameUtils.getName(videoPath), "UTF-8").replace("+", "%20")
                    + "?key=" + accessKey;

            videoWebServer = new VideoWebServer(ip, activity, PORT, videoPath, accessKey);
            videoWebServer.start();

        } catch (Exception e) {
            Log.e("PRIRIVEX_REMOTE","Failed to start VS!", e);
            // On any failure, whether getting the IP, encoding or starting the server, nothing is
            // sent to the remote.
            return; // failed to start
        }

        ConnectionManager.send("remote_video start " + videoUrlToPlay
                + " " + activity.getVideoPlayerApkInfo().apkLaunchString());
    }

}
