/*
 * Runs the app's start-up under Robolectric. The first test finds the launcher through the
 * package's launch intent and expects ConnectSelectActivity, showing the version text, both
 * connection buttons and a hidden fast-connect row; with Wi-Fi off, a click on Wi-Fi shows
 * must_on_wifi and opens the Wi-Fi settings. The second test reruns the application's onCreate: a
 * saved connection survives while the stored build number matches, and both saved connections and
 * the last server spec are cleared once an older number is stored.
 */
package com.pririvex.pririvex_tv_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;
import com.pririvex.pririvex_tv_remote.util.Misc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsVersionAndChoicesAndNeedsWifi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof PririvexRemoteApplication);
        // The launcher is resolved from the package rather than named, so the test follows
        // whatever activity the manifest marks as the entry point.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and can be clicked at once.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertEquals(ConnectSelectActivity.class, activity.getClass());
        assertEquals(Misc.getVersionHuman(),
                ((TextView) activity.findViewById(R.id.text_version)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_wifi).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_bt).getVisibility());
        // Nothing saved yet, so the fast-connect row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.connect_fast_wrap).getVisibility());

        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        activity.findViewById(R.id.connect_wifi).performClick();
        assertEquals(context.getString(R.string.must_on_wifi), ShadowToast.getTextOfLatestToast());
        // The intent the click recorded must open the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void newBuildClearsSavedConnectionsAndLastServer() {
        PririvexRemoteApplication app = (PririvexRemoteApplication) RuntimeEnvironment.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        SharedPreferences specPrefs = app.getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", Context.MODE_PRIVATE);
        ServerSpec box = new ServerSpec("Box", "10.77.0.2", 54555, "X1B620");

        prefs.saveWifiConnection(box);
        // The build number has not changed, so this second onCreate must leave the saved
        // connection in place.
        app.onCreate();  // same build: kept
        assertEquals(1, prefs.getSavedWifiConnections().size());

        // 2330 is older than the current build, which the last assertion shows to be 2331, so the
        // next onCreate handles an upgrade.
        prefs.saveAppBuildNum(2330);
        // The last server spec is written straight under its key in the prefs file, so the test
        // can check that onCreate removes that key.
        specPrefs.edit().putString("lastServerSpec", box.toFullDataString()).apply();
        app.onCreate();
        assertNull(prefs.getSavedWifiConnections());
        assertNull(specPrefs.getString("lastServerSpec", null));
        // After the wipe, the stored build number has moved to the current 2331.
        assertEquals(2331, prefs.getAppBuildNum());
    }
}
