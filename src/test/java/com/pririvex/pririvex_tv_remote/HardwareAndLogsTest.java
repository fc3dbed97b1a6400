/*
 * Checks the hardware-info and logs screens after a full Wi-Fi pairing with the box started in
 * BoxTestBase. The hardware test expects the RAM total and internal storage shown to match this
 * machine's /proc/meminfo and root file system, and the CPU load to keep refreshing. The logs
 * tests build ServerService by hand and bind it for the app. They then check that the screen
 * finishes once a "200 OK" record is logged, that the server refuses wrong or missing keys, and
 * that a taken port closes the screen with failed_to_receive_bugreport.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.pririvex_tv_remote.logs_receive.ServerService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import tvbox.BoxSystem;

public class HardwareAndLogsTest extends BoxTestBase {
    /**
     * This is kept so that stopService can destroy it; BoxSystem.records is a static list, so it
     * is cleared for the next test.
     */
    private ServiceController<ServerService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        BoxSystem.records.clear();
    }

    @Test
    public void hardwareScreenShowsBoxStatsAndStorages() throws Exception {
        MainActivity main = pairAndConnect().get();
        main.findViewById(R.id.btn_hwinfo).performClick();
        ActivityController<HardwareInfoActivity> controller = startedActivity(main, HardwareInfoActivity.class);
        HardwareInfoActivity hw = controller.get();
        TextView ram = hw.findViewById(R.id.value_ram_total);
        TextView load = hw.findViewById(R.id.value_cpu_load);
        // The first line of /proc/meminfo is MemTotal in kB; keeping only its digits and dividing
        // by 1024 gives MB, e.g. 16384000 kB becomes "16000 MB".
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
        waitFor(() -> ram.getText().length() > 0);
        assertEquals(Long.parseLong(memTotal) / 1024 + " MB", ram.getText().toString());
        assertTrue(load.getText().toString(), load.getText().toString().matches("\\d+%"));
        // The next reply fills the table again.
        load.setText("");
        waitFor(() -> load.getText().length() > 0);

        hw.findViewById(R.id.btn_show_storage_info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.storages_listview);
        // Exactly two storages are expected. The loop finds the one named "Internal storage"
        // whatever its position.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        String internal = null;
        for (int i = 0; i < 2; i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (((TextView) item.findViewById(R.id.storage_item_name)).getText().toString().equals("Internal storage")) {
                internal = ((TextView) item.findViewById(R.id.storage_item)).getText().toString();
            }
        }
        // This is the total size of "/" in GB with one decimal, e.g. 64424509440 bytes gives "60.0
        // GB".
        String total = String.format("%.1f GB", new File("/").getTotalSpace() / 1024.0 / 1024.0 / 1024.0);
        assertTrue(internal, internal.matches("\\d+\\.\\d GB free of " + total));
        controller.pause();
    }

    @Test
    public void logsRequestIsAnsweredAndScreenCloses() throws Exception {
        LogsActivity logs = openLogs();
        // The screen must finish, and the box must have recorded its logs fetch.
        waitFor(() -> logs.isFinishing() && !BoxSystem.records.isEmpty());
        assertEquals("logs: 200 OK", BoxSystem.records.get(0));
        // The command carries a 36-character key of hex digits and dashes, in the form of a UUID.
        assertTrue(box.commands().stream().anyMatch(c -> c.matches("get_logs [-0-9a-f]{36}")));
        // The logs server answers only the key the box was given.
        String url = "http://" + BOX_IP + ":" + ServerService.PORT + "/?which=bugreport";
        // Both a wrong key and no key at all get 403.
        assertEquals(403, status(url + "&key=wrong"));
        assertEquals(403, status(url));
    }

    @Test
    public void logsScreenClosesWhenPortIsTaken() throws Exception {
        // Holding the port on BOX_IP before the screen opens means the logs server cannot listen
        // there.
        try (ServerSocket taken = new ServerSocket(ServerService.PORT, 1, InetAddress.getByName(BOX_IP))) {
            LogsActivity logs = openLogs();
            waitFor(logs::isFinishing);
            assertEquals(app.getString(R.string.failed_to_receive_bugreport), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Clicks btn_logs; the logs service the screen starts and binds is built here and handed on. */
    private LogsActivity openLogs() {
        MainActivity main = pairAndConnect().get();
        main.findViewById(R.id.btn_logs).performClick();
        Intent intent = new Intent(app, ServerService.class);
        // The service is created and started once (flags 0, start id 1) before the click's bind is
        // answered.
        service = Robolectric.buildService(ServerService.class, intent).create().startCommand(0, 1);
        // Robolectric answers a bindService for this intent with the binder of the service built
        // here, so the activity talks to it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ServerService.class), service.get().onBind(intent));
        return startedActivity(main, LogsActivity.class).get();
    }
}
