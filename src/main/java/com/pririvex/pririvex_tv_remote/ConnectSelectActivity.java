/*
 * Runs the start screen where the user picks a link to the server: Wi-Fi, Bluetooth, or a fast
 * reconnect to the last used server. Wi-Fi and fast Wi-Fi go through ServerSelectActivity and
 * Bluetooth through DeviceListActivity, and their results return in onActivityResult. There a
 * ServerSpec is built and saved under "lastServerSpec" in shared preferences. A Wi-Fi spec is
 * passed straight to connect, while a Bluetooth spec goes to a BluetoothTwoPhaseConnector. The
 * connector gets onConnected, onBtServerResponse and onConnectionLost forwarded to it and calls
 * back through connectFromBluetoothConnector.
 */
package com.pririvex.pririvex_tv_remote;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.pririvex.pririvex_tv_remote.bluetooth.BluetoothTwoPhaseConnector;
import com.pririvex.pririvex_tv_remote.bluetooth.DeviceListActivity;
import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.util.Misc;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Выбор способа соединения
 */
public class ConnectSelectActivity extends ConnectingActivity {

    /**
     * Request codes that tell the results apart in onActivityResult. REQUEST_CONNECT_FAST is
     * public and is also sent to ServerSelectActivity as the "requestCode" extra.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_FAST = 5;
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_CONNECT_WIFI = 4;


    /**
     * Last used server, loaded from preferences in onResume and replaced by saveLastServerSpec.
     * The Bluetooth button nulls it; the fast button and the REQUEST_ENABLE_BT branch read it.
     */
    private ServerSpec prevServerSpec = null;
    /**
     * Connector for the current Bluetooth attempt, replaced on each new attempt. onConnected and
     * onBtServerResponse call it without a null check when the link is Bluetooth.
     */
    private BluetoothTwoPhaseConnector bluetoothConnector = null;
    /**
     * Время последнего нажатия
     */
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate so they are already in place if the base class
        // reads them there.
        useActivityFinishOnNoConnect = false;
        useLockingReconnect = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_connect);
        // Asks at startup for whichever listed permissions are not yet granted.
        checkPermissions();

        ((AppCompatTextView) findViewById(R.id.text_version)).setText(Misc.getVersionHuman());

        // Without an active Wi-Fi link the user is sent to Wi-Fi settings; no result is awaited,
        // so they must tap again afterwards.
        findViewById(R.id.connect_wifi).setOnClickListener(view -> {
            if (!isWiFiActive()) {
                Toast.makeText(getApplicationContext(), getString(R.string.must_on_wifi), Toast.LENGTH_LONG).show();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else {
                startActivityForResult(new Intent(this, ServerSelectActivity.class), REQUEST_CONNECT_WIFI);
            }
        });

        // The old spec is forgotten, in memory and in preferences, only when Bluetooth is ready.
        // If the enable dialog is shown instead, the old spec survives and REQUEST_ENABLE_BT may
        // reconnect to it.
        findViewById(R.id.connect_bt).setOnClickListener(v -> {
            if (isBtConnectReady()) {
                prevServerSpec = null;
                getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE).edit().remove("lastServerSpec").apply();
                startBtDeviceSelectActivity();
            }
        });

        // A saved Bluetooth spec is reconnected directly. A saved Wi-Fi spec is sent as its full
        // data string to ServerSelectActivity, and the result is handled like a normal Wi-Fi pick.
        findViewById(R.id.connect_fast).setOnClickListener(v -> {
            if (prevServerSpec.isBT()) {
                if (isBtConnectReady())
                    bluetoothConnector = new BluetoothTwoPhaseConnector(this, prevServerSpec);
            } else {
                if (isWiFiActive()) {
                    Intent i = new Intent(this, ServerSelectActivity.class);
                    i.putExtra("requestCode", REQUEST_CONNECT_FAST);
                    i.putExtra("prevServerSpec", prevServerSpec.toFullDataString());
                    startActivityForResult(i, REQUEST_CONNECT_FAST);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.must_on_wifi), Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the saved spec on each resume, so the fast-connect block matches preferences
        // after returning from the picker screens.
        setupLastServerSpec();
    }

    @Override
    protected void onPause() {
        Log.d("PRIRIVEX_REMOTE", "ConnectSelectActivity.onPause()");
        super.onPause();
        // Closes the base class's loading dialog when the screen is left.
        hideLoadingDialog();
    }

    private void setupLastServerSpec() {
        String prevServerSpecString = getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE)
                .getString("lastServerSpec", null);

        // Null or empty hides the fast-connect block, and prevServerSpec then keeps whatever value
        // it already had.
        if (prevServerSpecString == null || prevServerSpecString.isEmpty()) {
            findViewById(R.id.connect_fast_wrap).setVisibility(View.GONE);
        } else {
            Log.d("PRIRIVEX_REMOTE", "lastServerSpec - " + prevServerSpecString);
            prevServerSpec = ServerSpec.createFromString(prevServerSpecString);
            findViewById(R.id.connect_fast_wrap).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the system Bluetooth settings screen by explicit component name in a new task.
     */
    private void openBtSettings() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Checks run in this order: location (Android 10+ only), then adapter presence, then adapter
     * enabled. A false result has already shown the user a dialog, toast or enable request. After
     * an enable request, the flow continues in the REQUEST_ENABLE_BT branch of onActivityResult.
     */
    private boolean isBtConnectReady() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isLocationEnabled()) {
            startAndroid10LocationDialog();
            return false;
        }
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_is_unavailable), Toast.LENGTH_LONG).show();
            return false;
        } else if (!mBtAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            Toast.makeText(getApplicationContext(), getString(R.string.bt_not_enabled), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A missing LocationManager counts as location off.
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    private void startAndroid10LocationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_PririvexRemote_Dialog)
                .setView(R.layout.dialog_location_btn)
                .create();
        // Views from setView are inflated only when the dialog is shown, so the settings button is
        // looked up in onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.findViewById(R.id.open_location_settings).setOnClickListener(view -> {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                });
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // mExitTime starts at 0, so the first press always shows the toast. Example: presses at t
        // and t+1500 ms finish the activity, but a second press at t+2500 ms only shows the toast
        // again and restarts the window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, getText(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    public void onConnected() {
        super.onConnected();
        // A Bluetooth link still has its connector phase to finish, so control passes to the
        // connector; any other link opens MainActivity at once.
        if (ConnectionManager.isBluetoothConnection())
            bluetoothConnector.onConnected();
        else
            startMainActivity();
    }

    @Override
    public void onBtServerResponse(final String response) {
        // The callback may arrive on any thread, so the response is posted to the UI thread before
        // the connector sees it.
        runOnUiThread(() -> bluetoothConnector.onBtServerResponse(response));
    }

    public void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
    }

    private void startBtDeviceSelectActivity() {
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
    }

    /**
     * Wi-Fi counts as active only when it is enabled and has a non-zero IP. Example: Wi-Fi on but
     * not joined to a network gives ip 0, so the result is false; null connection info is treated
     * the same way.
     */
    public boolean isWiFiActive() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        return wifiManager.isWifiEnabled() && ip != 0;
    }

    /**
     * The base list grows by BLUETOOTH_CONNECT and BLUETOOTH_SCAN on Android 12+. On Android 13+ a
     * missing READ_EXTERNAL_STORAGE is swapped for READ_MEDIA_IMAGES and READ_MEDIA_VIDEO. Only
     * permissions not yet granted are requested, under code 555.
     */
    private void checkPermissions() {

        ArrayList<String> permissions_necessary = new ArrayList<>(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions_necessary.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions_necessary.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        ArrayList<String> permissionNeed = new ArrayList<>();
        for (String perm : permissions_necessary) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissionNeed.add(Manifest.permission.READ_MEDIA_IMAGES);
                    permissionNeed.add(Manifest.permission.READ_MEDIA_VIDEO);
                } else {
                    permissionNeed.add(perm);
                }
            }
        }
        if (permissionNeed.isEmpty()) { // Разрешения все получены
            return;
        }
        // Uses the framework request on Android 6+ and ActivityCompat on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionNeed.toArray(new String[]{}), 555);
        } else {
            ActivityCompat.requestPermissions(this, permissionNeed.toArray(new String[]{}), 555);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry decides the log line, and nothing beyond logging depends on the
        // outcome.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.w("PRIRIVEX_REMOTE", "PERMISSIONS GRANTED");
        } else {
            Log.w("PRIRIVEX_REMOTE", "PERMISSIONS NOT GRANTED");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == Activity.RESULT_OK) {
                    connectBluetooth(data);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    // Once Bluetooth is switched on, a missing or non-Bluetooth saved spec leads
                    // to the device picker. A saved Bluetooth spec is reconnected through a new
                    // two-phase connector, as fast connect does. The readiness check runs again
                    // because on Android 10+ location may still be off.
                    if (prevServerSpec == null || !prevServerSpec.isBT())
                        startBtDeviceSelectActivity();
                    else if (isBtConnectReady())
                        bluetoothConnector = new BluetoothTwoPhaseConnector(this, prevServerSpec);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.bt_not_enabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_CONNECT_WIFI:
            // Both screens return the same extras, so they share one handler.
            case REQUEST_CONNECT_FAST:
                if (resultCode == Activity.RESULT_OK) {
                    connectToDiscoveredUDP(data);
                }
                break;
        }
    }

    private void connectToDiscoveredUDP(Intent data) {
        // Missing data or extras leave the screen unchanged, with no connection attempt.
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null)
            return;

        String name = data.getStringExtra("ServerName");
        String address = data.getStringExtra("ServerIp");
        // An absent port becomes 0.
        int port = data.getIntExtra("ServerTcpPort", 0);
        String serial = data.getStringExtra("ServerSerial");

        ServerSpec serverSpec = new ServerSpec(name, address, port, serial);
        serverSpec.forceNewAuth = false;
        // Saved before connecting, so fast connect is offered even if this attempt fails.
        saveLastServerSpec(serverSpec);

        connect(serverSpec, false);
    }

    private void connectBluetooth(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        Log.d("PRIRIVEX_REMOTE", "CSA.connectBluetooth()");
        if (extras == null)
            return;
        // The picker returns only the device address; name and address are then read from the
        // adapter's BluetoothDevice.
        String address = extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // Bluetooth specs carry port 0.
        ServerSpec serverSpec = new ServerSpec(device.getName(), device.getAddress(), 0);
        saveLastServerSpec(serverSpec);
        // Creating the connector starts the two-phase process; the real connect call comes later
        // through connectFromBluetoothConnector.
        bluetoothConnector = new BluetoothTwoPhaseConnector(this, serverSpec);
    }

    private void saveLastServerSpec(ServerSpec serverSpec) {
        SharedPreferences sharedPref = getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE);
        prevServerSpec = serverSpec;
        // Keeps memory, preferences and the fast-connect block in step: null removes the key and
        // hides the block.
        if (serverSpec == null)
            sharedPref.edit().remove("lastServerSpec").apply();
        else {
            Log.d("PRIRIVEX_REMOTE", "Saving lastServerSpec - " + serverSpec.toFullDataString());
            sharedPref.edit().putString("lastServerSpec", serverSpec.toFullDataString()).apply();
        }
        findViewById(R.id.connect_fast_wrap).setVisibility(serverSpec == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onConnectionLost() {
        // For Bluetooth, base handling runs only when a connector exists and did not expect the
        // disconnect, so with no connector the loss is ignored. Non-Bluetooth losses always reach
        // the base class.
        if (ConnectionManager.isBluetoothConnection()) {
            if (! (this.bluetoothConnector == null || this.bluetoothConnector.isDisconnectExpected()) )
                super.onConnectionLost();
        } else
            super.onConnectionLost();
    }

    /**
     * Entry point the Bluetooth connector uses to hand its spec to connect, passing true where the
     * Wi-Fi path passes false.
     */
    public void connectFromBluetoothConnector(ServerSpec serverSpec) {
        connect(serverSpec, true);
    }
}
