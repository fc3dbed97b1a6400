/*
 * Shows live hardware statistics and device details from the connected box. While the screen is
 * resumed, a Timer sends "hw_monitor stat" every 1200 ms after a 500 ms delay and redraws on the
 * UI thread from the latest decrypted stats. A device-info response is drawn as soon as it
 * arrives. Both payloads are lists of key␡value items separated by the backspace character, and
 * fillOneView routes each one to a text view by key. Storage entries are gathered separately and
 * listed in a dialog opened from a button, which is refreshed only while that dialog is showing.
 */
package com.pririvex.pririvex_tv_remote;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.messaging.SomeResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HardwareInfoActivity extends ConnectingActivity {
    private Timer requestHwInfoTimer = null;
    /**
     * Written in onSomeResponse and read on the UI thread; volatile makes the latest decrypted
     * string visible there.
     */
    private volatile String data = null;
    private volatile String deviceInfo = null;
    /**
     * Replaced on each click of the storage button. fillStoragesListView checks that it is showing
     * before using it.
     */
    private AlertDialog storagesDialog = null;

    @Override
    public void onSomeResponse(SomeResponse response) {
        // Stats are only stored here and drawn on the next timer tick, while device info is drawn
        // at once on the UI thread.
        if (response.responseType == SomeResponse.TYPE_HW_INFO) {
            data = ConnectionManager.getCryptoTool().decryptHexString(response.text);
        } else if (response.responseType == SomeResponse.TYPE_HW_DEVICE_INFO) {
            deviceInfo = ConnectionManager.getCryptoTool().decryptHexString(response.text);
            runOnUiThread(this::updateDeviceInfo);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware_info_table);

        findViewById(R.id.btn_show_storage_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStoragesDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Monitoring follows the visible lifecycle: it starts here and stops in onPause, so no
        // stat requests go out while the screen is hidden.
        startMonitoring();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopMonitoring();
    }

    private void startMonitoring() {
        ConnectionManager.send("hw_monitor start");
        // A cancelled Timer cannot be rescheduled, so each resume creates a new one.
        requestHwInfoTimer = new Timer("HwInfoTimer");
        requestHwInfoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectionManager.send("hw_monitor stat");
                // The redraw uses whatever stats have arrived so far, which may be the answer to
                // an earlier request rather than the one just sent.
                runOnUiThread(HardwareInfoActivity.this::updateViews);
            }
        }, 500, 1200);
    }

    private void stopMonitoring() {
        if (requestHwInfoTimer != null) {
            requestHwInfoTimer.cancel();
            requestHwInfoTimer.purge();
            requestHwInfoTimer = null;
        }
        // The stop message is sent on every call, even when no timer was running.
        ConnectionManager.send("hw_monitor stop");
    }

    private void fillOneView(String key, String value) {
        TextView textView;
        // Keys without a case are logged and ignored. "storage" is accepted but has no text view,
        // because storages are shown in the dialog.
        switch (key) {
            case "cpuTemp":
                textView = findViewById(R.id.value_cpu_temp);
                break;
            case "cpuFreq":
                textView = findViewById(R.id.value_cpu_freq);
                break;
            case "cpuLoad":
                textView = findViewById(R.id.value_cpu_load);
                break;
            case "ramTotal":
                textView = findViewById(R.id.value_ram_total);
                break;
            case "ramFree":
                textView = findViewById(R.id.value_ram_free);
                break;
            case "mac":
                textView = findViewById(R.id.value_mac);
                break;
            case "firmwareVersion":
                textView = findViewById(R.id.value_firmware_version);
                break;
            case "displayMode":
                textView = findViewById(R.id.value_display_mode);
                break;
            case "storage":
                textView = null;
                break;
            case "ip":
                textView = findViewById(R.id.value_ip);
                break;
            case "model":
                textView = findViewById(R.id.value_model);
                break;
            default:
                Log.e("PRIRIVEX_REMOTE", "Unknown hardware info: " + key);
                return;
        }
        if (textView != null) {
            textView.setText(value);
        }
    }

    private void updateViews() {
        if (data == null) {
            return;
        }
        // Items are split on the backspace character, then key from value on "␡". Fields after the
        // second are dropped, and a later duplicate key overwrites an earlier one. For example,
        // "cpuTemp␡45\bramFree␡524288" shows "45 ℃" and "512 MB".
        String [] items = data.split("\b");
        HashMap<String, String> res = new HashMap<>();
        for (String item : items) {
            String [] temp = item.split("␡");
            if (temp.length > 1) {
                res.put(temp[0], getHumanReadableValue(temp[0], temp[1]));
            } else {
                // Items without a "␡" separator are logged and skipped.
                Log.w("PRIRIVEX_REMOTE", "TO SHORT: " + item);
            }
        }

        // Every key starting with "storage" is collected in HashMap iteration order, not the order
        // received.
        ArrayList<String> storages = new ArrayList<>();
        for (Map.Entry<String, String> item : res.entrySet()) {
            String key = item.getKey();
            String value = item.getValue();
            if (key.startsWith("storage")) {
                Log.d("PRIRIVEX_REMOTE", "STORAGE_ADDED: " + value);
                storages.add(value);
                continue;
            }

            fillOneView(key, value);
        }

        // Called on every tick, even when the list is empty.
        fillStoragesListView(storages);
    }

    private void showStoragesDialog() {
        // The list stays empty until the next timer tick fills it.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.Theme_PririvexRemote_Dialog);
        alertDialog.setTitle(getString(R.string.storage));
        storagesDialog = alertDialog.setView(R.layout.dialog_storages).create();
        storagesDialog.show();
    }

    private void fillStoragesListView(ArrayList<String> storages) {
        // Does nothing until a dialog has been shown, and while it is closed.
        if (storagesDialog == null || !storagesDialog.isShowing()) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ListView listView = storagesDialog.findViewById(R.id.storages_listview);
        // findViewById returns null until the dialog's content view exists.
        if (listView == null) {
            return;
        }

        // A new adapter is set on every tick, so each refresh rebuilds the rows from the latest
        // storages list.
        listView.setAdapter(new ListAdapter() {
            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int i) {
                return false;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver dataSetObserver) {

            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

            }

            @Override
            public int getCount() {
                return storages.size();
            }

            @Override
            public Object getItem(int i) {
                return storages.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                View itemView = convertView;
                if (itemView == null) {
                    itemView = inflater.inflate(R.layout.storage_item, viewGroup, false);
                }

                TextView nameView = itemView.findViewById(R.id.storage_item_name);
                TextView storageView = itemView.findViewById(R.id.storage_item);
                // Each entry must be "name|size|used" with numeric size and used; a shorter or
                // non-numeric entry throws here. For example, "Internal
                // storage|32212254720|10737418240" shows the localized name with 20.0 available of
                // 30.0, after dividing by 1024 three times.
                String [] storageItem = storages.get(i).split("\\|");
                long size = Long.parseLong(storageItem[1]);
                long available = size - Long.parseLong(storageItem[2]);

                String name = storageItem[0];
                if (name.equals("Internal storage")) {
                    name = getString(R.string.internal_storage);
                }

                nameView.setText(name);
                storageView.setText(getString(R.string.storage_space, available / 1024.0 / 1024.0 / 1024.0, size / 1024.0 / 1024.0 / 1024.0));

                return itemView;
            }

            @Override
            public int getItemViewType(int i) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });
    }

    private void updateDeviceInfo() {
        // Runs only after onSomeResponse has set deviceInfo. Values are shown raw, without
        // getHumanReadableValue.
        String [] items = deviceInfo.split("\b");
        for (String item : items) {
            String [] temp = item.split("␡");
            if (temp.length > 1) {
                fillOneView(temp[0], temp[1]);
            }
        }
    }

    /**
     * Appends a unit chosen by key. RAM values use integer division by 1024, so 1500 becomes "1
     * MB", and a non-numeric RAM value throws NumberFormatException.
     */
    private static String getHumanReadableValue(String key, String value) {
        switch (key) {
            case "cpuTemp":
                return value + " ℃";
            case "cpuLoad":
                return value + "%";
            case "cpuFreq":
                return value + " MHz";
            case "ramTotal":
            case "ramUsed":
            case "ramFree":
                return Long.parseLong(value) / 1024 + " MB";
            case "storage":
            case "ip":
            case "displayMode":
                return value;
            case "mac":
                return value.toUpperCase();
            default:
                return value;
        }
    }
}
