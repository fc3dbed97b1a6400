/*
 * Robolectric tests of Wi-Fi discovery, pairing and reconnection against the test box. They run
 * from ConnectSelectActivity through ServerSelectActivity and ServerPairActivity to MainActivity,
 * using BoxTestBase helpers to open lists, hand back results and connect. Covered are discovery
 * and refresh, discovery after pause and resume, rejected pair codes, reconnecting to and deleting
 * saved boxes, fast connect, pairings wiped when the box build changes, the number of reconnect
 * attempts for a lost box, and a reset box refusing the connection check. clientThreads counts
 * threads named "Client" to show that discovery ends the client threads it started.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tvbox.TvBox;

public class WifiConnectionTest extends BoxTestBase {

    @Test
    public void discoveryListsBoxAndRefreshRepeatsIt() {
        // Baseline count, taken before discovery starts any clients.
        long clients = clientThreads();
        ServerSelectActivity select = openServerList(launcher());
        ListView found = select.findViewById(R.id.servers_list);
        ServerSpec spec = (ServerSpec) found.getAdapter().getItem(0);
        assertEquals(BOX_NAME, spec.name);
        assertEquals(BOX_IP, spec.address);
        // The build is parsed from the serial the box announces.
        assertEquals(631, spec.build);

        select.findViewById(R.id.btn_refresh_list).performClick();
        // Refresh empties the list at once and then refills it from a new discovery.
        assertEquals(0, found.getAdapter().getCount());
        waitFor(() -> found.getAdapter().getCount() == 1);
        // Each discovery ends the update threads of the Kryonet clients it started.
        waitFor(() -> clientThreads() <= clients, 5000);
    }

    @Test
    public void discoveryLeftByPauseRunsAgainOnResume() {
        ConnectSelectActivity launcher = launcher();
        launcher.findViewById(R.id.connect_wifi).performClick();
        ActivityController<ServerSelectActivity> select = startedActivity(launcher, ServerSelectActivity.class);
        // Pausing leaves discovery, and the test passes only if resuming refills the list and
        // closes the latest dialog.
        select.pause().resume();
        ListView found = select.get().findViewById(R.id.servers_list);
        waitFor(() -> found.getAdapter().getCount() == 1 && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pairsWithShownCodeOnlyAndSendsPower() {
        ConnectSelectActivity launcher = launcher();
        ServerSelectActivity select = openServerList(launcher);
        ServerPairActivity pair = choose(select);
        // Both an empty code and a wrong code give the invalid-code toast and keep the pairing
        // screen open.
        for (String wrong : new String[]{"", "1234"}) {
            enterCode(pair, wrong);
            assertEquals(app.getString(R.string.invalid_pair_code), ShadowToast.getTextOfLatestToast());
            assertFalse(pair.isFinishing());
        }
        enterCode(pair, box.shownCode());
        // The pairing result goes back to the server list, which then starts the connection.
        handResult(pair, select);
        MainActivity main = connectFrom(launcher, select).get();
        waitFor(() -> main.findViewById(R.id.connected_to_wrap).isShown());
        String shown = ((TextView) main.findViewById(R.id.connected_to_text)).getText().toString();
        // The status text must name the box, its address and port 54555.
        assertTrue(shown, shown.contains(BOX_NAME) && shown.contains(BOX_IP) && shown.contains("54555"));

        // Down and up on the power button send kd 116 and ku 116.
        main.findViewById(R.id.btn_power).dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        main.findViewById(R.id.btn_power).dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        waitFor(() -> box.commands().contains("ku 116"));
        assertTrue(box.commands().contains("kd 116"));
    }

    @Test
    public void savedBoxReconnectsWithItsKeyAndCanBeDeleted() {
        pairAndConnect();
        String code = box.shownCode();
        ConnectSelectActivity launcher = launcher();
        ServerSelectActivity select = openServerList(launcher);
        ListView paired = select.findViewById(R.id.servers_list_paired);
        assertEquals(1, paired.getAdapter().getCount());
        shadowOf(paired).performItemClick(0);
        connectFrom(launcher, select);
        // The box still shows the same code, so the saved key was used and no new pairing took
        // place.
        assertEquals(code, box.shownCode());

        select = openServerList(launcher());
        paired = select.findViewById(R.id.servers_list_paired);
        // A long click on row 0 selects it for the context menu, whose single_delete item then
        // removes that entry.
        paired.getOnItemLongClickListener().onItemLongClick(paired, null, 0, 0);
        RoboMenuItem delete = new RoboMenuItem(R.id.single_delete);
        delete.setTitle("delete");
        select.onContextItemSelected(delete);
        assertEquals(0, paired.getAdapter().getCount());
        assertNull(new AppPreferences(app).getSavedWifiConnections());
    }

    @Test
    public void fastConnectReconnectsTheLastBox() {
        pairAndConnect();
        ConnectSelectActivity launcher = launcher();
        // Fast connect is offered only after an earlier connection.
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.connect_fast_wrap).getVisibility());
        launcher.findViewById(R.id.connect_fast).performClick();
        ServerSelectActivity select = startedActivity(launcher, ServerSelectActivity.class).get();
        connectFrom(launcher, select);
    }

    @Test
    public void changedBuildWipesPairings() {
        pairAndConnect();
        // The box now announces build 640, which differs from the paired build, so choosing the
        // saved entry finishes the list and clears the saved pairings.
        box.setIdentitySerial("TV01B640");
        ServerSelectActivity select = openServerList(launcher());
        shadowOf((ListView) select.findViewById(R.id.servers_list_paired)).performItemClick(0);
        waitFor(select::isFinishing);
        assertEquals(app.getString(R.string.please_reconnect_to_device), ShadowToast.getTextOfLatestToast());
        assertNull(new AppPreferences(app).getSavedWifiConnections());
    }

    @Test
    public void lostBoxIsRetriedFiveTimesThenScreenFinishes() {
        MainActivity main = pairAndConnect().get();
        box.stop();
        // Waits for the connection-lost toast, which starts the retries.
        waitFor(() -> app.getString(R.string.connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        // A retry waits the 10 s that connect() allows before the next one.
        waitMillis(7000);
        // Only one reconnect attempt is logged by this point, because each attempt lasts 10 s.
        assertEquals(1, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("CA.doReconnect")).count());
        // Allows up to 90 s for all five attempts to fail and the screen to finish.
        waitFor(main::isFinishing, 90000);
        assertEquals(5, ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("CA.doReconnect")).count());
    }

    @Test
    public void screenClosesWhenResetBoxRefusesConnectionCheck() throws Exception {
        MainActivity main = pairAndConnect().get();
        box.stop();
        // A reset box knows no key, so it refuses the reconnected phone's check.
        box = new TvBox(BOX_NAME, BOX_IP, "TV01B631");
        box.start();
        waitFor(main::isFinishing, 30000);
        // The refused check means no command ever reached the new box.
        assertTrue(box.commands().isEmpty());
        assertEquals(app.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
    }

    /** Live update threads of Kryonet clients. */
    private static long clientThreads() {
        // Counted by thread name across every live thread in the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Client")).count();
    }

    static MotionEvent touch(int action) {
        long now = SystemClock.uptimeMillis();
        // Fixed at (10, 10), which is enough for a button press.
        return MotionEvent.obtain(now, now, action, 10, 10, 0);
    }
}
