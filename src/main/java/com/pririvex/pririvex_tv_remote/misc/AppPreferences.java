/*
 * Stores app settings in a Tray preference module named after the package, with typed getters that
 * fall back to fixed defaults. Saved Wi-Fi servers live under one key, "wifiConnections", as a
 * JSON array of ServerSpec.toFullDataString strings. The save, list and delete methods each read
 * that string, parse it, change it and write it back whole. Synchronized methods keep these
 * read-modify-write steps from interleaving on the same instance, but not across separate
 * instances.
 */
package com.pririvex.pririvex_tv_remote.misc;

import android.content.Context;
import android.util.Log;

import com.pririvex.pririvex_tv_remote.messaging.ServerSpec;

import java.util.ArrayList;

import net.grandcentrix.tray.TrayPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreferences extends TrayPreferences {

    private static final int VERSION = 1;

    public AppPreferences(Context context) {
        super(context, context.getPackageName(), VERSION);
    }

    /**
     * A missing option reads as 0, getOptionString gives "" and getOptionBoolean false, so callers
     * cannot tell a stored default from an absent key.
     */
    public synchronized int getOptionInt(String optionName_str) {
        return getInt(optionName_str, 0);
    }

    public synchronized String getOptionString(String optionName_str) {
        return getString(optionName_str, "");
    }

    public synchronized boolean getOptionBoolean(String optionName_str) {
        return getBoolean(optionName_str, false);
    }

    public synchronized void saveData(String name, String value) {
        put(name, value);
    }

    /**
     * Behaves like saveData(String, String); the connection-list methods use it to write the
     * serialized array.
     */
    public synchronized void saveStrData(String optionName_str, String value) {
        put(optionName_str, value);
    }

    public synchronized void saveData(String name, int value) {
        put(name, value);
    }

    public synchronized void saveData(String name, boolean value) {
        put(name, value);
    }

    /**
     * Adds the connection to the saved array of connections, unless it is already there.
     */
    public synchronized void saveWifiConnection(ServerSpec serverSpec) {
        String serverData = serverSpec.toFullDataString();

        // The null default lets an absent key and an empty value both start a fresh one-element
        // list.
        String connectionsStr = getString("wifiConnections", null);
        JSONArray jsonArray;

        if (connectionsStr == null || connectionsStr.isEmpty()) {
            jsonArray = new JSONArray();
            jsonArray.put(serverData);
        } else {
            try {
                jsonArray = new JSONArray(connectionsStr);
            } catch (JSONException ex) {
                Log.e("PRIRIVEX_REMOTE", "failed to parse props", ex);

                // If the stored text is not valid JSON, the old list is discarded and replaced by
                // one holding only this server.
                jsonArray = new JSONArray();
                jsonArray.put(serverData);

                saveStrData("wifiConnections", jsonArray.toString());
                return;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                String str;
                try {
                    str = jsonArray.getString(i);
                } catch (JSONException e) {
                    Log.e("PRIRIVEX_REMOTE", "failed to jsonArray.getString", e);

                    continue;
                }
                // Duplicates are found by exact string match, so a spec whose full data string
                // differs in any character is added as a new entry.
                if (str.equals(serverData)) {
                    return;
                }
            }
            jsonArray.put(serverData);
        }

        saveStrData("wifiConnections", jsonArray.toString());
    }

    /**
     * gets the saved connections from preferences
     */
    public synchronized ArrayList<ServerSpec> getSavedWifiConnections() {
        String saved = getString("wifiConnections", null);
        JSONArray jsonArray;

        if (saved == null || saved.isEmpty()) {
            // Null, not an empty list, means nothing usable is stored: an absent key, empty text,
            // unparsable JSON or a zero-length array.
            return null;
        } else {
            try {
                jsonArray = new JSONArray(saved);
            } catch (JSONException ex) {
                Log.e("PRIRIVEX_REMOTE", "failed to parse props", ex);
                return null;
            }

            if (jsonArray.length() <= 0)
                return null;

            ArrayList<ServerSpec> savedSpecs = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    savedSpecs.add(ServerSpec.createFromString(jsonArray.getString(i)));
                } catch (JSONException ex) {
                    // An unreadable entry is skipped, so the result may be shorter than the stored
                    // array.
                    Log.e("PRIRIVEX_REMOTE", "failed to parse props", ex);
                }
            }
            return savedSpecs;
        }
    }

    /**
     * deletes a saved connection from preferences
     */
    public synchronized void deleteWifiConnection(ServerSpec serverSpec) {
        String connectionsStr = getString("wifiConnections", null);
        JSONArray jsonArray;

        if (connectionsStr == null || connectionsStr.isEmpty()) {
            return;
        } else {
            try {
                jsonArray = new JSONArray(connectionsStr);
            } catch (JSONException ex) {
                // Unparsable stored text is left unchanged and nothing is deleted.
                return;
            }

            String serverData = serverSpec.toFullDataString();

            for (int i = 0; i < jsonArray.length(); i++) {
                String wifiConnection;

                try {
                    wifiConnection = jsonArray.getString(i);
                } catch (JSONException ex) {
                    continue;
                }

                // An entry goes if either its serial or its whole string matches, so one call
                // removes every saved variant of a server with that serial.
                if (ServerSpec.createFromString(wifiConnection).serverSerial.equals(serverSpec.serverSerial) ||
                        serverData.equals(wifiConnection)) {
                    jsonArray.remove(i);
                    // the next element has shifted into this index
                    i--;
                }
            }

            saveStrData("wifiConnections", jsonArray.toString());
        }
    }

    public synchronized void deleteWifiConnections() {
        saveStrData("wifiConnections", null);
    }

    public synchronized int getAppBuildNum() {
        return getOptionInt("build_num");
    }

    public synchronized void saveAppBuildNum(int value) {
        saveData("build_num", value);
    }

    public synchronized int getSrvBuildNum(String serial) {
        // Keys are per server, e.g. serial "A1" reads "build_num_srvA1"; -1 means nothing was
        // saved for it, unlike the app build number's 0.
        return getInt("build_num_srv" + serial, -1);
    }

    public synchronized void saveSrvBuildNum(String serial, int value) {
        saveData("build_num_srv" + serial, value);
    }

    /**
     * vibration is enabled unless turned off
     */
    public boolean getVibrationEnabled() {
        return getBoolean("vibration_enabled", true);
    }

    /**
     * A mouse handler keeps the value it read when it was built, so a change here applies only to
     * handlers built afterwards.
     */
    public void saveVibrationEnabled(boolean value) {
        Log.d("PRIRIVEX_REMOTE", "saveVibrationEnabled() " + value);
        put("vibration_enabled", value);
    }

}
