package com.pririvex.pririvex_tv_remote.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Lists the bonded Bluetooth devices as "name\naddress". Choosing one returns RESULT_OK with the
 * device address in EXTRA_DEVICE_ADDRESS. The list is built in code, so no layout is needed.
 */
public class DeviceListActivity extends AppCompatActivity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayAdapter<String> devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device.getName() + "\n" + device.getAddress());
        }

        ListView listView = new ListView(this);
        listView.setAdapter(devices);
        // The address is the last line of the item text.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String item = devices.getItem(position);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, item.substring(item.lastIndexOf('\n') + 1)));
            finish();
        });
        setContentView(listView);
    }
}
