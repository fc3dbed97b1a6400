/*
 * Main menu shown only while a connection exists: onCreate closes the screen at once when not
 * connected, and otherwise wires each menu button to open a feature screen for result. onResume
 * shows the connected-server label, attaches the power key and the vibration toggle, then runs the
 * client-version check. That check may start a background VerificationTask, which stores its
 * outcome in the volatile fields and calls the check again on the UI thread; an incompatible
 * client then gets the version dialog. A child screen that returns RESULT_OK sets the flag
 * reported to the parent class through isMustBeFinishedOnResume.
 */
package com.pririvex.pririvex_tv_remote;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.pririvex.pririvex_tv_remote.apk_installer.ApkInstallerActivity;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;
import com.pririvex.pririvex_tv_remote.mouse.MouseActivity;
import com.pririvex.pririvex_tv_remote.remote_images.ImagesGalleryActivity;
import com.pririvex.pririvex_tv_remote.remote_video.RemoteVideoActivity;
import com.pririvex.pririvex_tv_remote.util.Misc;
import com.pririvex.pririvex_tv_remote.util.NetUtils;
import com.pririvex.pririvex_tv_remote.view.ButtonPathColorControl;

public class MainActivity extends ConnectingActivity
{

    /**
     * The one version dialog; showVersionAlertDialog tests it so dialogs don't stack, and
     * hideAlertDialog clears it.
     */
    private AppCompatDialog alertDialog = null;
    /**
     * Download link from the network verification, written on the VerificationTask thread and read
     * on the UI thread; while null, openCompatibleClientUrl uses the server spec's link.
     */
    private volatile String actualClientUrl;
    /**
     * Set after the verification request has run, even when it failed, so later checks read the
     * server spec's flag instead of going to the network again.
     */
    private volatile boolean  isCompatibilityRequested;
    /**
     * Set only by onActivityResult for REQUEST_CODE_IS_CONNECTION_LOST with RESULT_OK, and reset
     * in onCreate.
     */
    private boolean isStartedAfterConnectionLost;

    public MainActivity()
    {
        actualClientUrl = null;
        isCompatibilityRequested = false;
        isStartedAfterConnectionLost = false;
    }

    /**
     * Nulling the field after dismiss lets the next showVersionAlertDialog build a new dialog.
     */
    private void hideAlertDialog()
    {
        if (alertDialog != null)
        {
            alertDialog.hide();
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Skips when a dialog is already up, or when the activity is finishing or destroyed, because a
     * dialog needs a live activity window.
     */
    private void showVersionAlertDialog()
    {
        if (alertDialog != null && alertDialog.isShowing())
            return;
        if (isFinishing() || isDestroyed())
            return;

        alertDialog = new AlertDialog.Builder(this, R.style.Theme_PririvexRemote_Dialog)
                        .setView(R.layout.dialog_alert_client_version).create();
        alertDialog.show();

        // The dialog's views can only be looked up after show(), which inflates the layout.
        alertDialog.findViewById(R.id.download_old_client).
                setOnClickListener(v -> openCompatibleClientUrl());
    }

    private boolean isConnectionAvailable()
    {
        boolean net =  NetUtils.isNetworkAvailable(this);
        Log.d("PRIRIVEX_REMOTE", "Network is available : " + net);
        return net;
    }

    private boolean isWiFiActive()
    {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // Missing connection info counts as IP 0, so Wi-Fi is active only when it is enabled and
        // has a nonzero address.
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return wifiManager.isWifiEnabled() && ip != 0;
    }

    /**
     * Runs in two passes. If the server has not been asked yet and a network is up, the background
     * task runs and calls this method again. By then the flag is set, so the second pass takes the
     * else branch. With no network, it goes straight to the spec's flag. A null spec does nothing.
     */
    private void checkClientCompatibility()
    {
        Log.d("PRIRIVEX_REMOTE", "checkClientCompatibility");
        ServerSpec serverSpec = ConnectionManager.getLastServerSpec();
        if (serverSpec == null)
            return;
        boolean needVerify = !isCompatibilityRequested && isConnectionAvailable();
        if (needVerify)
        {
            Thread verificationTask = new Thread(new VerificationTask());
            verificationTask.start();
        }
        else
        {
            boolean isCompatible = serverSpec.isClientCompatibleForSrv();
            if (!isCompatible)
                showVersionAlertDialog();
        }
    }

    private void openCompatibleClientUrl()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The link from the verification wins over the one stored in the last server spec.
        intent.setData(Uri.parse(actualClientUrl != null ? actualClientUrl :
                        ConnectionManager.getLastServerSpec().getCompatibleClientVersionUrl()));
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("PRIRIVEX_REMOTE", "onActivityResult; requestCode=" + requestCode + ";resultCode" + resultCode);
        // Other request codes or result codes leave the flag as it is.
        if (requestCode == REQUEST_CODE_IS_CONNECTION_LOST && resultCode == RESULT_OK)
            isStartedAfterConnectionLost = true;
    }

    @Override
    protected boolean isMustBeFinishedOnResume()
    {
        return isStartedAfterConnectionLost;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("PRIRIVEX_REMOTE", "MainActivity.onResume isStartedAfterConnectionLost=" + isStartedAfterConnectionLost);


        // The label is hidden first and shown again only while connected, so a label from an
        // earlier connection is not left on screen.
        findViewById(R.id.connected_to_wrap).setVisibility(View.INVISIBLE);
        // Connected before this screen registered (it missed onConnected), so show them now.
        ServerSpec connectedSpec = ConnectionManager.getLastServerSpec();
        if (ConnectionManager.isConnected() && connectedSpec != null)
            showConnectedTo(connectedSpec.name, connectedSpec.address, connectedSpec.tcpPort);
        // Sends key-down on press and key-up on release or cancel, so holding the button holds the
        // key. Returning false leaves the touch unconsumed, so the view's normal pressed and click
        // handling still runs.
        findViewById(R.id.btn_power).setOnTouchListener((v, e) -> {
            int action = e.getAction();
            if (action == MotionEvent.ACTION_DOWN)
            {
                ConnectionManager.send("kd 116");
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                ConnectionManager.send("ku 116");
            }
            return false;
        });


        // Flips the stored vibration preference and repaints the icon to match the new value.
        findViewById(R.id.btn_vibration).setOnClickListener((view) -> {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            boolean enabled = appPreferences.getVibrationEnabled();
            appPreferences.saveVibrationEnabled(!enabled);

            // short vibration as feedback when vibration is being turned on
            if (!enabled) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(60);
                }
            }

            // update view for clicked button
            ButtonPathColorControl buttonPathColorControl = (ButtonPathColorControl) view;
            buttonPathColorControl.setPathColorManual(!enabled);

        });


        // Sets the icon's starting color from the stored preference; manual color switching lets
        // the click handler drive the color.
        setupVibrationButton();

        // Runs after the handlers are set, so the buttons already work while the check or its
        // dialog is pending.
        checkClientCompatibility();
    }

    private void setupVibrationButton()
    {
        ButtonPathColorControl buttonPathColorControl = findViewById(R.id.btn_vibration);
        buttonPathColorControl.setManualColorSwitch(true);

        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        boolean enabled = appPreferences.getVibrationEnabled();
        buttonPathColorControl.setPathColorManual(enabled);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The dialog is dropped on pause; the check in onResume shows it again if the client is
        // still incompatible.
        hideAlertDialog();
    }


    @Override
    public void onConnected()
    {
        super.onConnected();

        ServerSpec serverSpec = ConnectionManager.getLastServerSpec();
        if (serverSpec != null)
            showConnectedTo(serverSpec.name, serverSpec.address, serverSpec.tcpPort);
        else
            Log.e("PRIRIVEX_REMOTE", "MainActivity.onConnected: serverSpec is NULL");
    }

    @Override
    protected void showConnectedTo(String name, String address, int port)
    {
        ((TextView) findViewById(R.id.connected_to_text)).setText(name + "\n" + address + ":" + port);
        findViewById(R.id.connected_to_wrap).setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideConnectedTo()
    {
        findViewById(R.id.connected_to_wrap).setVisibility(View.INVISIBLE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no views or listeners are set up for a screen that is
        // closing.
        if (!ConnectionManager.isConnected())
        {
            finish();
            return;
        }
        isStartedAfterConnectionLost = false;

        // The screen size is only written to the log.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        Log.d("PRIRIVEX_REMOTE", "SCREEN - width: " + displayMetrics.widthPixels + "; height: " + height);

        setContentView(R.layout.activity_main);

        findViewById(R.id.connected_to_wrap).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_touchpad).setOnClickListener(new ActivityButtonCallback(MouseActivity.class));
        findViewById(R.id.btn_direction_key).setOnClickListener(new ActivityButtonCallback(DirectionKeyActivity.class));
        // The true flag marks screens that need Wi-Fi; ActivityButtonCallback refuses them over
        // Bluetooth.
        findViewById(R.id.btn_touchscreen).setOnClickListener(new ActivityButtonCallback(TouchScreenActivity.class, true));
        findViewById(R.id.btn_remote_video).setOnClickListener(new ActivityButtonCallback(RemoteVideoActivity.class, true));
        findViewById(R.id.btn_image_gallery).setOnClickListener(new ActivityButtonCallback(ImagesGalleryActivity.class, true));
        findViewById(R.id.btn_apk_install).setOnClickListener(new ActivityButtonCallback(ApkInstallerActivity.class, true));
        findViewById(R.id.btn_voice_search).setOnClickListener(new ActivityButtonCallback(VoiceSearchActivity.class));
        findViewById(R.id.btn_gamepad).setOnClickListener(new ActivityButtonCallback(GamepadActivity.class));

        // Over Bluetooth the hardware-info and log buttons are removed from the layout and get no
        // listener.
        if (ConnectionManager.isBluetoothConnection())
        {
            findViewById(R.id.btn_hwinfo).setVisibility(View.GONE);
            findViewById(R.id.btn_logs).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.btn_hwinfo).setOnClickListener(new ActivityButtonCallback(HardwareInfoActivity.class));
            findViewById(R.id.btn_logs).setOnClickListener(new ActivityButtonCallback(LogsActivity.class));
        }

    }




    /**
     * Asks the network which client build fits the server build, off the UI thread. Any exception
     * is logged and treated as no link. The requested flag is set either way, so a failure is not
     * retried. A reply is kept only if it starts with "http", which also covers "https". Control
     * then goes back to checkClientCompatibility on the UI thread.
     */
    private final class VerificationTask implements Runnable
    {
        @Override
        public void run()
        {
            String url = null;
            try {
                int clientBuild = Misc.getBuildNum();
                int serverBuild = ConnectionManager.getSrvBuildFixed();
                url = NetUtils.requestVerification(clientBuild, serverBuild);
            } catch (Exception e) {
                Log.w("PRIRIVEX_REMOTE", "Failed to net-verify client", e);
            }

            isCompatibilityRequested = true;

            if (url != null && url.startsWith("http"))
                actualClientUrl = url;

            runOnUiThread(() -> checkClientCompatibility());
        }
    }


    /**
     * Checks the connection at click time because it can drop after onCreate. Wi-Fi-only screens
     * are refused over Bluetooth with a toast. Every started screen uses
     * REQUEST_CODE_IS_CONNECTION_LOST, so onActivityResult can learn that the connection was lost.
     */
    private final class ActivityButtonCallback implements View.OnClickListener
    {
        private final Class<?> activityClass;
        private final boolean onlyWifi;

        private ActivityButtonCallback(Class<?> activityClass, boolean onlyWifi)
        {
            this.activityClass = activityClass;
            this.onlyWifi = onlyWifi;
        }

        private ActivityButtonCallback(Class<?> activityClass)
        {
            this(activityClass, false);
        }
        @Override
        public void onClick(View v)
        {
            if (!ConnectionManager.isConnected())
            {
                String startMsg = getString(R.string.must_connect);
                Toast.makeText(getApplicationContext(), startMsg, Toast.LENGTH_LONG).show();
            }
            else if (onlyWifi && ConnectionManager.isBluetoothConnection())
            {
                String msg = getString(R.string.need_wifi);
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
            else
            {
                Intent intent = new Intent(MainActivity.this, activityClass);
                startActivityForResult(intent, REQUEST_CODE_IS_CONNECTION_LOST);
            }
        }
    }
}
