/*
 * Lets the user pick photos, has a bound ImagesServerService serve them over HTTP, and sends
 * slideshow commands through ConnectionManager. onCreate wires the play, pause, previous, next and
 * touch-pad views. Each pick in onActivityResult stores a fresh list and access key, then either
 * starts and binds the service, so onServiceConnected starts the server, or calls the already
 * connected service directly. The web server's PlaybackWatcher calls switchPausePlay from a server
 * thread, and onDestroy tells the TV to leave the gallery and unbinds.
 */
package com.pririvex.pririvex_tv_remote.remote_images;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.pririvex.pririvex_tv_remote.ConnectingActivity;
import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.mouse.MouseListener;
import com.pririvex.pririvex_tv_remote.util.Misc;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.FilePickerConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImagesGalleryActivity extends ConnectingActivity {

    /**
     * Null until onServiceConnected and again after a disconnect; onActivityResult uses it to
     * decide between starting the service and reusing it.
     */
    private ImagesServerService mService = null;
    /**
     * Holds bindService's return value, so onDestroy only unbinds when a binding was actually
     * made.
     */
    private boolean isBound = false;
    /**
     * Volatile because a new list is assigned on each pick and read again in onServiceConnected; a
     * server started earlier keeps its own reference to the list it was given.
     */
    private volatile List<String> imagesList = null;
    /**
     * A new key is made per pick and passed to the server together with the list; requests without
     * it are refused.
     */
    private volatile String accessKey = null;
    private final static String IMAGE_EXTENSIONS = "jpg;jpeg;png;gif;bmp;webp;svg";
    private static final int FILE_REQUEST_CODE = 123;
    /**
     * Debounces the play and pause buttons for one second: the click handlers set it on the UI
     * thread and a Timer thread clears it, hence the AtomicBoolean.
     */
    private final AtomicBoolean playPauseLock = new AtomicBoolean(false);
    /**
     * Created in bindMouseViews; onDestroy calls quit on it without a null check, so onCreate must
     * have run.
     */
    private MouseListener mouseListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_gallery);

        findViewById(R.id.select_images).setOnClickListener(v -> startGalleryToPickImages());
        // A click while locked is ignored. Otherwise one toggle is sent, the buttons are swapped
        // before the TV reports its state, and the lock is released 1000 ms later. Two taps 300 ms
        // apart therefore send a single command.
        findViewById(R.id.images_gallery_play).setOnClickListener((v) -> {
            if (playPauseLock.get()) return;
            ConnectionManager.send("kc playpause");
            playPauseLock.set(true);
            findViewById(R.id.images_gallery_play).setVisibility(View.GONE);
            findViewById(R.id.images_gallery_pause).setVisibility(View.VISIBLE);
            new Timer().schedule(new PlayPauseUnlockTask(), 1000);
        });
        // Mirror of the play handler; both buttons send the same toggle, and only the visible
        // button differs.
        findViewById(R.id.images_gallery_pause).setOnClickListener((v) -> {
            if (playPauseLock.get()) return;
            ConnectionManager.send("kc playpause");
            playPauseLock.set(true);
            findViewById(R.id.images_gallery_play).setVisibility(View.VISIBLE);
            findViewById(R.id.images_gallery_pause).setVisibility(View.GONE);
            new Timer().schedule(new PlayPauseUnlockTask(), 1000);
        });
        // Previous and next are not debounced; each tap sends one command.
        findViewById(R.id.images_gallery_prev).setOnClickListener((v) -> ConnectionManager.send("kc rewind"));
        findViewById(R.id.images_gallery_next).setOnClickListener((v) -> ConnectionManager.send("kc fastforward"));

        bindMouseViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("PRIRIVEX_REMOTE", "ImagesGalleryActivity.onDestroy   ");
        // The TV leaves the gallery first. Unbinding then makes the service stop itself, which
        // stops the web server; it is done whenever a binding was made, connected or not.
        ConnectionManager.send("images_gallery exit");
        if (isBound) {
            unbindService(mConnection);
        }
        mouseListener.quit();
    }

    /**
     * Runs on the background thread of the Timer created for each click and only clears the lock.
     */
    private final class PlayPauseUnlockTask extends TimerTask {
        @Override
        public void run() {
            playPauseLock.set(false);
        }
    }

    private void showImagesFileSelectActivity() {
        Intent intent = new Intent(getApplicationContext(), FileChooser.class);

        intent.putExtra(Constants.SELECTION_MODE, Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal());
        intent.putExtra(Constants.ALLOWED_FILE_EXTENSIONS, "jpg;jpeg;png;gif;bmp;tiff;webp;svg");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        startActivityForResult(intent, FILE_REQUEST_CODE);

    }

    /**
     * The picker's result comes back through onActivityResult with
     * FilePickerConst.REQUEST_CODE_PHOTO, which is the only request code handled there.
     */
    private void startGalleryToPickImages() {
        FilePickerBuilder.getInstance().setActivityTheme(R.style.LibAppTheme)
                .setActivityTitle(getString(R.string.select_images_for_show))
                .setSelectedFiles(new ArrayList<>())
                .enableSelectAll(true)
                .showGifs(true)
                .enableVideoPicker(false)
                .enableImagePicker(true)
                .setMaxCount(-1) // can select multiple photos
                .pickPhoto(ImagesGalleryActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or a missing result leaves the current list, key and server untouched.
        if (requestCode == FilePickerConst.REQUEST_CODE_PHOTO && resultCode == RESULT_OK && data != null) {
            // You will get here array of file paths here for selected photos.
            imagesList = new ArrayList<>();
            imagesList.addAll(data.getStringArrayListExtra(FilePickerConst.KEY_SELECTED_PHOTOS));


            // An empty selection starts nothing, and the controls stay hidden.
            if (!imagesList.isEmpty()) {
                for (String image : imagesList) {
                    Log.d("PRIRIVEX_REMOTE", "Picked image: " + image);
                }
                // Joins the first path, the current time in milliseconds and the image count, then
                // passes them through Misc.getMD5, so two picks of the same photos still get
                // different keys.
                accessKey = Misc.getMD5(imagesList.get(0) + System.currentTimeMillis() + imagesList.size());
                // On the first pick the service is not connected yet, so it is started and the
                // server starts later in onServiceConnected from the fields set above. Later picks
                // call startImagesServer directly, which stops the previous server first.
                if (mService == null) {
                    startImagesServerService();
                } else {
                    mService.startImagesServer(imagesList, accessKey, this);
                }
                findViewById(R.id.images_gallery_controls).setVisibility(View.VISIBLE);
            }

        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("PRIRIVEX_REMOTE", "ImagesGalleryActivity.onServiceConnected");
            // The cast holds because ImagesServerService.onBind returns its StreamingBinder.
            ImagesServerService.StreamingBinder binder = (ImagesServerService.StreamingBinder) service;
            // Get the ImagesServerService instance
            mService = binder.getService();
            // Start the images server
            mService.startImagesServer(imagesList, accessKey, ImagesGalleryActivity.this);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            Log.d("PRIRIVEX_REMOTE", "ImagesGalleryActivity.onServiceDisconnected");
            // With mService cleared, the next pick goes through startImagesServerService again.
            mService = null;
        }
    };

    /**
     * Starts the service and also binds to it. The start lets it run in the foreground, and the
     * binding gives access to startImagesServer.
     */
    private void startImagesServerService() {
        Intent intent = new Intent(this, ImagesServerService.class);
        // start as a foreground service on Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8+ the service must then call startForeground, which its onStartCommand
            // does.
            startForegroundService(intent);
        } else {
            this.startService(intent);
        }
        isBound = bindService(new Intent(this, ImagesServerService.class), mConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Called from web server threads through PlaybackWatcher, so the view change is posted to the
     * UI thread.
     */
    void switchPausePlay(boolean isPlaying) {
        runOnUiThread(() -> _switchPausePlay(isPlaying));
    }

    private void _switchPausePlay(boolean isPlaying) {
        Log.d("PRIRIVEX_REMOTE", "ImagesGalleryActivity._switchPausePlay(); isPlaying: " + isPlaying);
        // For example, isPlaying true shows the pause button and hides the play button.
        findViewById(isPlaying ? R.id.images_gallery_pause : R.id.images_gallery_play).setVisibility(View.VISIBLE);
        findViewById(isPlaying ? R.id.images_gallery_play : R.id.images_gallery_pause).setVisibility(View.GONE);
    }

    private void bindMouseViews() {
        // One listener is shared by the mouse pad and the scroll strip.
        mouseListener = new MouseListener(this);

        View mouse = findViewById(R.id.mouse);
        View scroll = findViewById(R.id.scroll);

        mouse.setOnTouchListener(mouseListener);
        scroll.setOnTouchListener(mouseListener);
    }

}
