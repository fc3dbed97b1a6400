/*
 * Drives playback of a locally chosen video on a remote device. Commands go out as text messages
 * through ConnectionManager, and the file itself is served over HTTP by a bound StreamingService.
 * On each resume the activity asks the remote for its video apps list. The encrypted reply arrives
 * through onSomeResponse, is decrypted into videoAppsList and feeds the player selection dialog.
 * The chosen player is kept in shared preferences and decides whether seek commands use the
 * "remote_video" or the "kc" form. Timers set and clear lock flags that throttle repeated taps and
 * hold back slider updates while the user drags. The non-private switch and set methods wrap their
 * view work in runOnUiThread, so they can be called from other threads; this activity is passed to
 * the video web server.
 */
package com.pririvex.pririvex_tv_remote.remote_video;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.FileChooser;
import com.orhanobut.dialogplus.DialogPlus;
import com.ramotion.fluidslider.FluidSlider;
import com.pririvex.pririvex_tv_remote.ConnectingActivity;
import com.pririvex.pririvex_tv_remote.R;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.messaging.SomeResponse;
import com.pririvex.pririvex_tv_remote.mouse.MouseListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

public class RemoteVideoActivity extends ConnectingActivity {

    /**
     * Request code for the file chooser; onActivityResult acts only on results that carry this
     * code.
     */
    private final static int FILE_REQUEST_CODE = 123;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, choosing a
     * file starts and binds the service again instead of calling it directly.
     */
    private StreamingService mService = null;
    /**
     * Holds the result of bindService, so onDestroy unbinds only when a binding was actually made.
     */
    private boolean isBound = false;

    /**
     * True from the start of a drag until one second after release; setSliderPosition drops
     * incoming positions while it is set. Timer threads write it, hence volatile.
     */
    private volatile boolean isSliderLocked = false;
    /**
     * Last drag position as a fraction from 0 to 1, sent to the remote when the drag ends.
     */
    private volatile float sliderPosition = 0;
    /**
     * The file path and access key are set together in onActivityResult and read again in
     * onServiceConnected, which may run later on the main thread.
     */
    private volatile String videoPath = null;
    private volatile String accessKey = null;

    /**
     * The player in use: the default entry unless preferences or the dialog replace it;
     * isDefaultApp selects the command family and the icons.
     */
    private volatile ApkInfoItem videoPlayerApkInfo = ApkInfoItem.getDefaultInstance();
    /**
     * While true, every playback button handler returns at once; lockPlaybackControls sets it and
     * a timer clears it.
     */
    private volatile boolean isPlaybackControlsLocked = false;

    private MouseListener mouseListener = null;

    /**
     * List of video apps
     */
    private volatile String videoAppsList = "";


    @Override
    public void onSomeResponse(SomeResponse response) {
        final String text = response.text;
        // TYPE_VIDEO_APPS_LIST carries the encrypted video apps list. It is handled on the UI thread because
        // handling it changes view visibility.
        if (response.responseType == SomeResponse.TYPE_VIDEO_APPS_LIST) {
            runOnUiThread(() -> {
                onVideoAppsListResponse(text);
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PRIRIVEX_REMOTE", "RemoteVideoActivity.onCreate");

        // Runs before the layout and switchPlayPauseIcon because the icon choice depends on the
        // stored player.
        loadAppPreferences();

        setContentView(R.layout.activity_remote_video);
        switchPlayPauseIcon();
        findViewById(R.id.select_remote_video).setOnClickListener((v) -> showVideoFileSelectActivity());
        setupDurationSlider();
        // The play and pause buttons send the same toggle key code; the remote side decides
        // whether this starts or stops playback.
        findViewById(R.id.play_remote_video).setOnClickListener((v) -> {
            if (isPlaybackControlsLocked) {
                return;
            }
            ConnectionManager.send("kc playpause");
        });
        findViewById(R.id.pause_remote_video).setOnClickListener((v) -> {

            if (isPlaybackControlsLocked) {
                return;
            }
            ConnectionManager.send("kc playpause");
        });

        findViewById(R.id.rewind_remote_video).setOnClickListener((v) -> {
            if (isPlaybackControlsLocked) {
                return;
            }

            // Blocks all guarded buttons, play and pause included, for 700 ms so a burst of taps
            // yields one seek. The default player takes its own "remote_video" command, while
            // other apps get a key code.
            lockPlaybackControls(700);

            if (videoPlayerApkInfo.isDefaultApp()) {
                ConnectionManager.send("remote_video backward");
            } else {
                ConnectionManager.send("kc rewind");
            }
        });

        findViewById(R.id.forward_remote_video).setOnClickListener((v) -> {
            if (isPlaybackControlsLocked) {
                return;
            }

            lockPlaybackControls(700);

            if (videoPlayerApkInfo.isDefaultApp()) {
                ConnectionManager.send("remote_video forward");
            } else {
                ConnectionManager.send("kc fastforward");
            }
        });

        // Backward long
        findViewById(R.id.rewind_long_remote_video).setOnClickListener((v) -> {
            if (isPlaybackControlsLocked) {
                return;
            }

            // Long jumps lock the controls for 1500 ms, longer than the 700 ms used for short
            // seeks.
            lockPlaybackControls(1500);

            if (videoPlayerApkInfo.isDefaultApp()) {
                ConnectionManager.send("remote_video backward_long");
            } else {
                ConnectionManager.send("kc rewind_long");
            }
        });


        //Forward long
        findViewById(R.id.forward_long_remote_video).setOnClickListener((v) -> {
            if (isPlaybackControlsLocked) {
                return;
            }

            lockPlaybackControls(1500);

            if (videoPlayerApkInfo.isDefaultApp()) {
                ConnectionManager.send("remote_video forward_long");
            } else {
                ConnectionManager.send("kc forward_long");
            }
        });

        // The dialog lists the default player plus the allowed apps from the last received list.
        findViewById(R.id.select_remote_video_player).setOnClickListener((v) -> {
            showPlayerSelectionDialog();
        });

        bindMouseViews();
        bindSystemButtons();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The list is requested on every resume, but videoAppsList is never cleared, so after one
        // successful reply later resumes cannot trigger the timeout error.
        ConnectionManager.send("video-apps-list");

        // if no list has arrived after 7.7 seconds, show error and exit activity
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (videoAppsList.isEmpty()) {
                    runOnUiThread(() -> {
                        onVideoAppsListError();
                    });
                }
            }
        }, 7770);
    }


    /**
     * The timer can fire after the user has already left, so the error and finish happen only
     * while the activity is still live.
     */
    private void onVideoAppsListError() {
        Log.d("PRIRIVEX_REMOTE", "onVideoAppsListError");

        if (!isFinishing() && !isDestroyed()) {
            showError(R.string.remote_video_players_list_error);
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys are forwarded to the remote and consumed by returning true, so the phone's
        // own volume does not change.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                ConnectionManager.send("kc volume_down");
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                ConnectionManager.send("kc volume_up");
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * The handlers call this only while the flag is clear, so their timers do not overlap; each
     * call creates its own Timer that clears the flag after the delay in milliseconds.
     */
    private void lockPlaybackControls(long delay) {
        isPlaybackControlsLocked = true;

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                isPlaybackControlsLocked = false;
            }
        }, delay);
    }


    /**
     * Shows the players-list error text as a long toast, built on the application context because
     * finish() usually follows at once.
     */
    private void showError(int errorCode) {
        final int toastTextId = R.string.remote_video_players_list_error;
        Toast.makeText(getApplicationContext(), toastTextId, Toast.LENGTH_LONG).show();
    }


    /**
     * Splits on ';' and always puts the default player first. Empty entries are skipped and only
     * entries passing isAllowedApp are kept. For example "a;;b" gives entries "a", "", "b", so the
     * result is the default plus whichever of a and b are allowed. An empty input yields only the
     * default.
     */
    private ArrayList<ApkInfoItem> parseApkInfoItemsForVideoFiles(String appsList) {

        String[] entries = appsList.split("\\;");

        ArrayList<ApkInfoItem> appsListItems = new ArrayList<>();
        appsListItems.add(ApkInfoItem.getDefaultInstance());

        if (entries.length > 0) {
            for (String apkInfoStr : entries) {
                if (!apkInfoStr.isEmpty()) {
                    ApkInfoItem apkInfo = new ApkInfoItem(apkInfoStr);

                    if (apkInfo.isAllowedApp()) {
                        appsListItems.add(apkInfo);
                    }
                }
            }
        }

        return appsListItems;
    }


    /**
     * Hides the loading view and shows the main actions, then stores the decrypted list; a
     * non-empty result stops the onResume timeout from closing the activity.
     */
    private void onVideoAppsListResponse(String encrypted) {
        findViewById(R.id.remote_video_loading).setVisibility(View.GONE);
        findViewById(R.id.remote_video_main_actions).setVisibility(View.VISIBLE);

        videoAppsList = ConnectionManager.getCryptoTool().decryptHexString(encrypted);
    }


    /**
     * Updates the in-memory choice at once; apply() writes the preference in the background.
     */
    private void saveVideoPlayerApkInfo(final ApkInfoItem apkInfo) {
        this.videoPlayerApkInfo = apkInfo;
        getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE).edit()
                .putString("videoPlayerApkInfo", apkInfo.toPreferencesString(this))
                .apply();
    }


    /**
     * With nothing stored, the default player set at field initialisation stays in place.
     */
    private void loadAppPreferences() {
        final String apkInfoString = getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE)
                .getString("videoPlayerApkInfo", null);
        if (apkInfoString != null) {
            videoPlayerApkInfo = new ApkInfoItem(apkInfoString);
        }
    }


    private void showPlayerSelectionDialog() {
        // The list is parsed again each time the dialog opens, so it reflects the latest reply.
        final ArrayList<ApkInfoItem> apkInfoList = parseApkInfoItemsForVideoFiles(videoAppsList);

        final ApkInfoListAdapter adapter = new ApkInfoListAdapter(this,
                R.layout.remote_player_item, apkInfoList, videoPlayerApkInfo);

        DialogPlus dialog = DialogPlus.newDialog(this)
                .setAdapter(adapter)
                .setContentBackgroundResource(R.color.colorBackground)
                .setOnItemClickListener((DialogPlus d, Object o, View v, int position) -> {
                    ApkInfoItem apkInfo = (ApkInfoItem) o;
                    // Tapping the player that is already selected only closes the dialog.
                    if (!apkInfo.isEquals(videoPlayerApkInfo)) {

                        // Rows are children by their place on screen; a row scrolled away has none.
                        ListView lv = (ListView) d.getHolderView();
                        // activePosition is an adapter index; subtracting the first visible
                        // position turns it into a child index. getChildAt returns null when that
                        // row is scrolled out of view.
                        View active = lv.getChildAt(adapter.activePosition - lv.getFirstVisiblePosition());
                        if (active != null) ((ApkInfoView) active).setChecked(false);
                        ((ApkInfoView) (lv.getChildAt(position - lv.getFirstVisiblePosition()))).setChecked(true);

                        saveVideoPlayerApkInfo(apkInfo);
                        // The duration slider is shown only for the default player, which is the
                        // one that receives "remote_video position" messages.
                        _switchSliderVisibility(apkInfo.isDefaultApp());
                    }

                    d.dismiss();
                })
                .setCancelable(true)
                .setExpanded(false)
                .create();

        dialog.show();
    }


    /**
     * The default player gets separate play and pause icons. Other apps get one toggle icon on
     * both buttons, with play hidden and pause shown so that only one button appears.
     */
    private void switchPlayPauseIcon() {
        ImageButton playBtn = findViewById(R.id.play_remote_video);
        ImageButton pauseBtn = findViewById(R.id.pause_remote_video);

        if (videoPlayerApkInfo.isDefaultApp()) {
            playBtn.setImageResource(R.drawable.ic_play_figma);
            pauseBtn.setImageResource(R.drawable.ic_pause);
        } else {
            playBtn.setImageResource(R.drawable.ic_play_pause_figma);
            pauseBtn.setImageResource(R.drawable.ic_play_pause_figma);
            playBtn.setVisibility(View.GONE);
            pauseBtn.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PRIRIVEX_REMOTE", "RemoteVideoActivity.onPause");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("PRIRIVEX_REMOTE", "RemoteVideoActivity.onDestroy");

        // Tells the remote device to leave remote video. The service is unbound only if a binding
        // was made, also when it has not connected yet; unbinding makes it stop itself.
        ConnectionManager.send("remote_video exit");
        if (isBound) {
            unbindService(mConnection);
        }
        mouseListener.quit();
    }


    private void setupDurationSlider() {
        FluidSlider fluidSlider = findViewById(R.id.duration_slider);

        // Listeners return Unit.INSTANCE because the slider library takes Kotlin function types.
        fluidSlider.setBeginTrackingListener(() -> {
            // suspend calls to "setSliderPosition" while dragging
            isSliderLocked = true;
            return Unit.INSTANCE;
        });

        fluidSlider.setPositionListener(pos -> {
            final float start = 0.0f;
            final float end = 100.0f;

            // pos runs from 0 to 1; for example 0.375 gives 37 after the int cast, shown as "37%".
            int progress = (int) ((pos * end) + start);
            fluidSlider.setBubbleText(progress + "%");

            sliderPosition = pos;

            return Unit.INSTANCE;
        });

        fluidSlider.setEndTrackingListener(() -> {
            // Sends the raw fraction, for example "remote_video position 0.375", not the
            // percentage.
            ConnectionManager.send("remote_video position " + sliderPosition);

            // resume calls to "setSliderPosition" a second later
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    isSliderLocked = false;
                }
            }, 1000);


            return Unit.INSTANCE;
        });

        fluidSlider.setPosition(0.0f);
    }

    /**
     * Opens the file chooser for a single file restricted to the listed extensions; NO_HISTORY
     * keeps it out of the back stack once it returns.
     */
    private void showVideoFileSelectActivity() {
        Intent videoFileIntent = new Intent(getApplicationContext(), FileChooser.class);
        videoFileIntent.putExtra("SELECTION_MODE",
                Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
        videoFileIntent.putExtra("ALLOWED_FILE_EXTENSIONS",
                "mp4;avi;mov;flv;ts;3gp;mkv;mpg;mpeg;m2ts;hevc;h264");
        videoFileIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        startActivityForResult(videoFileIntent, FILE_REQUEST_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                // The chooser returns the chosen path in this extra.
                videoPath = data.getStringExtra("_SELECTED_PATH");

                // random key the video server requires to serve the file
                byte[] keyBytes = new byte[16];
                new SecureRandom().nextBytes(keyBytes);
                StringBuilder keyBuilder = new StringBuilder();
                // Each of the 16 bytes becomes two lowercase hex digits, so the key is 32
                // characters; %02x on a negative byte gives its unsigned form, e.g. -1 becomes
                // "ff".
                for (byte b : keyBytes) {
                    keyBuilder.append(String.format("%02x", b));
                }
                accessKey = keyBuilder.toString();

                // Resets the UI for the new file: play shown, pause hidden, slider at zero.
                _switchPausePlay(false);
                _setSliderPosition(0.0f);

                findViewById(R.id.remote_video_controls).setVisibility(View.VISIBLE);

                // Slider visibility and icons follow the current player, which may differ from the
                // one used for the previous file.
                switchSliderVisibility(videoPlayerApkInfo.isDefaultApp());
                switchPlayPauseIcon();

                // On the first selection the server is started later, in onServiceConnected; after
                // that the running service is reused and its server replaced.
                if (mService == null) {
                    startStreamingService();
                } else {
                    mService.startVideoServer(videoPath, accessKey, this);
                }
            }
        }
    }


    /**
     * On Android O and later a foreground service must call startForeground soon after starting,
     * which StreamingService does in onStartCommand. The separate bind gives this activity the
     * binder used to start the server.
     */
    private void startStreamingService() {
        Intent startIntent = new Intent(this, StreamingService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startIntent);
        } else {
            startService(startIntent);
        }
        Intent bindIntent = new Intent(this, StreamingService.class);
        isBound = bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * The underscore variants touch views directly and must run on the UI thread; the variants
     * without the underscore post them there.
     */
    private void _setSliderPosition(float pos) {
        FluidSlider fluidSlider = findViewById(R.id.duration_slider);
        fluidSlider.setPosition(pos);
    }


    /**
     * showPause true makes pause visible and hides play; false does the reverse.
     */
    private void _switchPausePlay(boolean showPause) {
        Log.d("PRIRIVEX_REMOTE", "RemoteVideoActivity._switchPausePlay(); isPlaying: " + showPause);

        findViewById((showPause) ? R.id.pause_remote_video : R.id.play_remote_video)
                .setVisibility(View.VISIBLE);
        findViewById((showPause) ? R.id.play_remote_video : R.id.pause_remote_video)
                .setVisibility(View.GONE);
    }

    void switchPausePlay(boolean showPause) {
        runOnUiThread(() -> {
            _switchPausePlay(showPause);
        });
    }


    /**
     * INVISIBLE rather than GONE keeps the layout from shifting when the slider is hidden.
     */
    void _switchSliderVisibility(final boolean isVisible) {
        int visibilityFlag = (isVisible) ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.remote_video_duration).setVisibility(visibilityFlag);
    }
    void switchSliderVisibility(final boolean isVisible) {
        runOnUiThread(() -> {
            _switchSliderVisibility(isVisible);
        });
    }


    /**
     * The lock is checked before posting, so positions reported during a drag and for one second
     * after release are dropped instead of moving the thumb under the user's finger.
     */
    void setSliderPosition(float pos) {
        if (isSliderLocked)
            return;

        runOnUiThread(() -> {
            _setSliderPosition(pos);
        });
    }


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Starts the server with the path and key stored in onActivityResult, since the file was
        // chosen before the binding completed.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d("PRIRIVEX_REMOTE", "RemoteVideoActivity.onServiceConnected");
            StreamingService.StreamingBinder binder =
                    (StreamingService.StreamingBinder) service;
            mService = binder.getService();
            mService.startVideoServer(videoPath, accessKey, RemoteVideoActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("PRIRIVEX_REMOTE", "RemoteVideoActivity.onServiceDisconnected");
            // Clearing mService makes the next file choice start and bind the service again.
            mService = null;
        }
    };


    void onInitStatus(String status) {
        findViewById(R.id.remote_video_loading).setVisibility(View.GONE);
    }


    /**
     * StreamingService reads this to append the player's launch string to the start message.
     */
    public ApkInfoItem getVideoPlayerApkInfo() {
        return videoPlayerApkInfo;
    }


    /**
     * One MouseListener handles both the pointer area and the scroll area.
     */
    private void bindMouseViews() {
        mouseListener = new MouseListener(this);

        final View mouse = findViewById(R.id.mouse);
        final View scroll = findViewById(R.id.scroll);

        mouse.setOnTouchListener(mouseListener);
        scroll.setOnTouchListener(mouseListener);
    }


    private void bindSystemButtons() {
    }


    private void startGalleryToPickVideos() {
    }

}
