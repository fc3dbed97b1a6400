/*
 * Runs the HTTP server that receives the box's bug report, as a foreground service that a screen
 * binds to. onStartCommand puts it in the foreground; binding hands back the service through
 * StreamingBinder, after which the caller sets the callbacks and calls startServer with the access
 * key. When the key-checked answer has been streamed out, the wrapped stream's close calls
 * stopActivity. Unbinding stops the service, and onDestroy then stops the server.
 */
package com.pririvex.pririvex_tv_remote.logs_receive;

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

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.remote_logs.LogsReceiveServer;
import com.pririvex.pririvex_tv_remote.util.NetUtils;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Foreground service hosting the LogsReceiveServer on port 8082. The box asks
 * http://<phone>:8082/?which=bugreport&key=<key> after "get_logs <key>"; once that is answered, the
 * screen is closed through ServiceCallbacks.
 */
public class ServerService extends Service {
    public static final int PORT = 8082;
    private final IBinder mBinder = new StreamingBinder();
    private LogsReceiveServer logsReceiveServer = null;
    /**
     * Set by the bound screen before startServer; read on the server's request thread when a
     * response finishes.
     */
    private ServiceCallbacks serviceCallbacks = null;

    public class StreamingBinder extends Binder {
        public ServerService getService() {
            return ServerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PRIRIVEX_REMOTE", "ServerService.onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("PRIRIVEX_REMOTE", "ServerService.onUnbind");
        // The service lives only while bound: once clients unbind it stops, and returning false
        // means onRebind is never called.
        stopSelf();
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("PRIRIVEX_REMOTE", "ServerService.onStartCommand");
        // The string resource id doubles as the notification id, which must be non-zero for
        // startForeground.
        startForeground(R.string.app_name, makeNotification());
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PRIRIVEX_REMOTE", "ServerService.onDestroy");
        stopServer();
    }

    private Notification makeNotification() {
        String channelId = "";

        // Notification channels exist from API 26 on; older versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_white)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        return builder.build();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private synchronized String createChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "PRIRIVEX logs receive channel NAME";
        String id = "PRIRIVEX logs receive channel";

        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        } else {
            // Without a NotificationManager the channel cannot be registered, so the service stops
            // itself; the id is still returned.
            stopSelf();
        }
        return id;
    }

    private void stopServer() {
        if (logsReceiveServer != null) {
            logsReceiveServer.stop();
            logsReceiveServer = null;
        }
    }

    public void setServiceCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    /**
     * false when the server cannot listen (no address, port taken).
     */
    public boolean startServer(String accessKey) {
        Log.d("PRIRIVEX_REMOTE", "ServerService.startServer()");
        // Any running server is stopped first so only one listens on PORT.
        stopServer();
        try {
            // A null local address throws on getHostAddress and is caught below, so startServer
            // returns false.
            logsReceiveServer = new LogsReceiveServer(NetUtils.getLocalIPAddress().getHostAddress(), PORT, accessKey) {
                @Override
                public Response serve(IHTTPSession session) {
                    Response response = super.serve(session);
                    // Only the key-checked "which=bugreport" request is answered 200.
                    if (response.getStatus() == Response.Status.OK) {
                        // NanoHTTPD closes the response once it has been sent, so the screen
                        // closes only after the box has its answer.
                        response.setData(new FilterInputStream(response.getData()) {
                            @Override
                            public void close() throws IOException {
                                super.close();
                                // Runs on the server's request thread; ServiceCallbacks allows a
                                // call from any thread.
                                serviceCallbacks.stopActivity();
                            }
                        });
                    }
                    return response;
                }
            };
            logsReceiveServer.start();
        } catch (Exception e) {
            Log.e("PRIRIVEX_REMOTE", "Failed to start LogsReceiveServer!", e);
            // Cleared so a later stopServer does not try to stop a server that never started.
            logsReceiveServer = null;
            return false;
        }
        return true;
    }
}
