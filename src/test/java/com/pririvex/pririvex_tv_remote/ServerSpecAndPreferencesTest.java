/*
 * Plain Robolectric tests of ServerSpec and of the Wi-Fi connections stored by AppPreferences,
 * with no test box. They fix that the build is read from the digits after "B" in the serial and
 * decides compatibility, that saved spec strings round-trip, and that deleting a saved connection
 * matches on serial.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririvex.pririvex_tv_remote.connection.ConnectionManager;
import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerSpecAndPreferencesTest {

    @Test
    public void serialCarriesTheBuildThatDecidesCompatibility() {
        // X1B620 gives build 620; a serial with no B part, or with non-digits after it, gives 0.
        assertEquals(620, new ServerSpec("Box", "10.77.0.2", 54555, "X1B620").build);
        assertEquals(0, new ServerSpec("Box", "10.77.0.2", 54555, "X1").build);
        assertEquals(0, new ServerSpec("Box", "10.77.0.2", 54555, "X1Bnew").build);
        // 620 is compatible, but 619 and a build of 0 are not.
        assertTrue(new ServerSpec("Box", "10.77.0.2", 54555, "X1B620").isClientCompatibleForSrv());
        assertFalse(new ServerSpec("Box", "10.77.0.2", 54555, "X1B619").isClientCompatibleForSrv());
        assertFalse(new ServerSpec("Box", "10.77.0.2", 54555, "X1").isClientCompatibleForSrv());

        // With build 0, getSrvBuildFixed substitutes FIRST_SRV_BUILD; the static last spec is
        // reset to null so that other tests do not see it.
        ConnectionManager.setLastServerSpec(new ServerSpec("Box", "10.77.0.2", 54555, "X1"));
        assertEquals(ServerSpec.FIRST_SRV_BUILD, ConnectionManager.getSrvBuildFixed());
        ConnectionManager.setLastServerSpec(null);
    }

    @Test
    public void savedSpecStringsRoundTrip() {
        String full = "Box :: 10.77.0.2 :: 54555 :: X1B620";
        assertEquals(full, ServerSpec.createFromString(full).toFullDataString());
        // Three fields with port 0 are read as a Bluetooth spec with an empty serial.
        ServerSpec bluetooth = ServerSpec.createFromString("BT Box :: 00:11:22:33:44:55 :: 0");
        assertTrue(bluetooth.isBT());
        assertEquals("", bluetooth.serverSerial);
        // toString drops the port and serial and keeps only name and address.
        assertEquals("BT Box :: 00:11:22:33:44:55", bluetooth.toString());
    }

    @Test
    public void savedConnectionsKeepOneEntryEachAndAreDeletedBySerial() {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        ServerSpec box = new ServerSpec("Box", "10.77.0.2", 54555, "X1B620");
        ServerSpec moved = new ServerSpec("Box", "10.77.0.3", 54555, "X1B620");
        ServerSpec other = new ServerSpec("Other", "10.77.0.4", 54555, "Y2B700");
        prefs.saveWifiConnection(box);
        prefs.saveWifiConnection(box);
        prefs.saveWifiConnection(moved);
        prefs.saveWifiConnection(other);
        // Saving box twice keeps one entry, while moved, which has the same serial at a new
        // address, is kept as its own entry.
        assertEquals(List.of(box, moved, other), prefs.getSavedWifiConnections());

        // Deleting box also removes moved, because deletion matches on the serial.
        prefs.deleteWifiConnection(box);
        assertEquals(List.of(other), prefs.getSavedWifiConnections());
        prefs.deleteWifiConnections();
        // Once every entry is deleted, the getter returns null, not an empty list.
        assertNull(prefs.getSavedWifiConnections());
    }
}
