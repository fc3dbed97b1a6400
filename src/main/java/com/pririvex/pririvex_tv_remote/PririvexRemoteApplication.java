/*
 * At startup, points the file browser's external storage root at the first removable storage
 * directory that is found. It then compares the build number in the version string with the one
 * saved in preferences. When they differ, it clears the saved Wi-Fi connections and the
 * "lastServerSpec" entry, then records the new number.
 */
package com.pririvex.pririvex_tv_remote;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.aditya.filebrowser.Constants;
import com.aditya.filebrowser.ugoos.StorageMisc;
import com.pririvex.pririvex_tv_remote.misc.AppPreferences;

import java.io.File;

public class PririvexRemoteApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		prepareFileChoser();
		checkAppBuildNumber();
	}

	private void prepareFileChoser() {
		// Only index 0 is used. A null or empty result leaves the file browser's root as it was.
		final String []removableDirs = StorageMisc.getStorageDirectories(getApplicationContext());
		if (removableDirs != null && removableDirs.length > 0) {
			Log.d("PRIRIVEX_REMOTE", "Removable storage path: " + removableDirs[0]);
			Constants.setExternalStorageRoot(new File(removableDirs[0]));
		} else {
			Log.d("PRIRIVEX_REMOTE", "Removable storage is not found!");
		}
	}

	private void checkAppBuildNumber() {
		final AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		// Splitting on "-" and taking index 1 gives "2331", which parses to 2331.
		final int curAppBuildNum = Integer.parseInt("1.3_build-2331".split("-")[1]);
		if (curAppBuildNum != appPreferences.getAppBuildNum()) {
			doAfterUpdateWork(appPreferences);
			// Saving comes after the cleanup, so the cleanup runs again on the next start if it
			// throws first.
			appPreferences.saveAppBuildNum(curAppBuildNum);
		}
	}

	private void doAfterUpdateWork(final AppPreferences appPreferences) {
		appPreferences.deleteWifiConnections();
		final SharedPreferences serverSpecPrefs =
				getSharedPreferences("PRIRIVEX_REMOTE_CLIENT_PREFS", MODE_PRIVATE);
		serverSpecPrefs.edit().remove("lastServerSpec").apply();
	}
}
