package com.pririvex.pririvex_tv_remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.logs_receive.ServerService;
import com.pririvex.pririvex_tv_remote.logs_receive.ServiceCallbacks;

import java.util.UUID;

/**
 * Starts ServerService to receive logs, then asks the box to send them. Closes when the service
 * calls stopActivity or disconnects.
 */
public class LogsActivity extends ConnectingActivity implements ServiceCallbacks {
    private static final String TAG = "LogsActivity";

    private ServerService mService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "ApkInstallerActivity.onServiceConnected");
            ServerService.StreamingBinder binder = (ServerService.StreamingBinder) iBinder;
            mService = binder.getService();
            // The server must be listening before "get_logs" is sent. If it cannot start, an error
            // is shown and the screen closes. The box asks for the logs with this key.
            String accessKey = UUID.randomUUID().toString();
            if (!mService.startServer(accessKey)) {
                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_receive_bugreport), Toast.LENGTH_LONG).show();
                finishAndRemoveTask();
                return;
            }
            mService.setServiceCallbacks(LogsActivity.this);
            ConnectionManager.send("get_logs " + accessKey);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "ApkInstallerActivity.onServiceDisconnected");
            mService = null;
            finishAndRemoveTask();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);

        Intent startIntent = new Intent(this, ServerService.class);
        // The service is started, not only bound, so it keeps running after this activity unbinds.
        // API 26+ uses startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
        bindService(new Intent(this, ServerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Unbinding clears mConnection, which onDestroy checks, so it happens at most once across
        // onPause and onDestroy.
        if (mService != null) {
            unbindService(mConnection);
            mService = null;
            mConnection = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Also unbinds when the service has not connected yet, so no late callback asks for logs.
        if (mConnection != null) {
            unbindService(mConnection);
            mService = null;
            mConnection = null;
        }
    }

    /**
     * Moves to the UI thread, so the service may call this from any thread.
     */
    @Override
    public void stopActivity() {
        runOnUiThread(() -> {
            finishAndRemoveTask();
        });
    }
}
