/*
 * Lets the user pick one APK and offers it to the connected device. The picker result stores the
 * path and a newly derived access key in fields, then ApkServerService is started and bound; once
 * connected, or at once if it is already connected, the service is told to serve that file.
 * filesList and accessKey are read by the service callback, so they must be set before
 * startApkServerService runs. Touch pads on the same screen drive a MouseListener, and on Android
 * 11 and later the all-files access settings page opens if that access is missing.
 */
package com.pririvex.pririvex_tv_remote.apk_installer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.pririvex.pririvex_tv_remote.ConnectingActivity;
import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.mouse.MouseListener;
import com.pririvex.pririvex_tv_remote.util.Misc;

import java.util.ArrayList;
import java.util.List;

import me.rosuh.filepicker.config.FilePickerManager;
import me.rosuh.filepicker.filetype.FileType;

public class ApkInstallerActivity extends ConnectingActivity {

    private static final String TAG = "ApkInstallerActivity";

    private ApkServerService mService = null;
    private boolean isBound = false;

    /**
     * Written in onActivityResult and read in onServiceConnected; null until a file is picked.
     */
    private volatile List<String> filesList = null;
    private volatile String accessKey = null;
    private MouseListener mouseListener = null;


    /**
     * A single listener handles both the mouse pad and the scroll strip; onDestroy calls its
     * quit().
     */
    private void bindMouseViews() {
        mouseListener = new MouseListener(this);

        final View mouse = findViewById(R.id.mouse);
        final View scroll = findViewById(R.id.scroll);

        mouse.setOnTouchListener(mouseListener);
        scroll.setOnTouchListener(mouseListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Must match the request code passed to forResult in showApkSelectActivity.
            case 10401:

                List<String> list = FilePickerManager.obtainData(true);
                // An empty selection returns early and leaves any running server and key as they
                // were.
                if (list.isEmpty())
                    return;

                Log.w(TAG, "file: " + list.get(0));

                filesList = new ArrayList<>();
                filesList.add(list.get(0));

                // Hashing the path, the current time and the count (always 1 here) gives each pick
                // a fresh key; the web server refuses requests that lack it.
                accessKey = Misc.getMD5(filesList.get(0) + System.currentTimeMillis() + filesList.size());
                // The first pick starts and binds the service, and serving then begins in
                // onServiceConnected; later picks call the bound service directly.
                if (mService == null) {
                    startApkServerService();
                } else
                    mService.startServer(filesList, accessKey, ApkInstallerActivity.this);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_installer);

        findViewById(R.id.select_apk).setOnClickListener(v -> showApkSelectActivity());

        bindMouseViews();

        // Opens the settings page for this package but does not wait for the result, so the screen
        // stays usable meanwhile.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Log.d("PRIRIVEX_REMOTE", "Environment.isExternalStorageManager() == false");
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:com.pririvex.pririvex_tv_remote"));

            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "ApkInstallerActivity.onDestroy   ");
        ConnectionManager.send("images_gallery exit");

        // Unbinds only if bindService succeeded; mouseListener is set in onCreate, so it is
        // non-null here.
        if (isBound)
            unbindService(mConnection);
        mouseListener.quit();
    }

    private void showApkSelectActivity() {

        // A single file type with extension "apk", whose verify accepts every path and whose icon
        // id is 0.
        List<FileType> types = new ArrayList<>();
        types.add(new FileType() {
            @Override
            public String getFileType() {
                return "apk";
            }

            @Override
            public int getFileIconResId() {
                return 0;
            }

            @Override
            public boolean verify(String path) {
                return true;
            }
        });

        FilePickerManager.from(this)
                .enableSingleChoice()
                .registerFileType(types, true)
                .forResult(10401);
    }

    private void startApkServerService() {

        Intent serviceIntent = new Intent(this, ApkServerService.class);

        // On Android 8 and later a foreground start requires startForeground soon after, which the
        // service's onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(serviceIntent);
        else
            startService(serviceIntent);

        serviceIntent = new Intent(this, ApkServerService.class);
        // The boolean records whether onDestroy must unbind.
        isBound = bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "ApkInstallerActivity.onServiceConnected");
            // The cast holds because the binder is the service's own StreamingBinder.
            ApkServerService.StreamingBinder b = (ApkServerService.StreamingBinder) binder;
            mService = b.getService();

            // filesList and accessKey were set in onActivityResult before this service was
            // started.
            mService.startServer(filesList, accessKey, ApkInstallerActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "ApkInstallerActivity.onServiceDisconnected");
            mService = null;
        }
    };
}
