/*
 * Describes a player app as a package, an activity and a label, and round-trips that data through
 * a comma-separated "label,package,activity" string: toPreferencesString writes it and the String
 * constructor reads it back. Two sentinel package values stand for the built-in default player and
 * for an entry to skip. Malformed input becomes the skip sentinel, so isAllowedApp filters it out.
 * isEquals compares package and activity only and ignores the label.
 */
package com.pririvex.pririvex_tv_remote.remote_video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.pririvex.pririvex_tv_remote.R;

import java.util.HashMap;

class ApkInfoItem {
    final static String DEFAULT_PLAYER_PKG = "DEFAULT";
    final static String EXCLUDE_PLAYER_PKG = "EXCLUDE";
    private final String apkPackage;
    private final String apkActivity;
    private final String apkLabel;

    ApkInfoItem(String pkg, String activity, String label) {
        apkPackage = pkg;
        apkActivity = activity;
        apkLabel = label;
    }

    ApkInfoItem(String parseData) {
        // A label that contains a comma gives more than three parts, and the item becomes
        // excluded. split also drops trailing empty strings, so "Player,com.x," gives two parts
        // and is excluded too, while "Player,com.x,com.x.Main" gives the label "Player".
        final String[] parsedData = parseData.split("\\,");
        if (parsedData.length == 3) {
            apkPackage = parsedData[1];
            apkActivity = parsedData[2];
            apkLabel = parsedData[0];
        } else {
            Log.e("PRIRIVEX_REMOTE", "ApkInfoItem; Incorrect parseData: " + parseData);
            apkPackage = EXCLUDE_PLAYER_PKG;
            apkActivity = EXCLUDE_PLAYER_PKG;
            apkLabel = EXCLUDE_PLAYER_PKG;
        }
    }

    static ApkInfoItem getDefaultInstance() {
        return new ApkInfoItem(DEFAULT_PLAYER_PKG, DEFAULT_PLAYER_PKG, DEFAULT_PLAYER_PKG);
    }

    String getApkLabel(Context context) {
        // Fixed string-resource labels override the stored label for the default sentinel and for
        // the gallery package; the map is rebuilt on every call.
        HashMap<String, String> predefinedLabels = new HashMap<>();
        predefinedLabels.put(DEFAULT_PLAYER_PKG, context.getString(R.string.remote_video_player_default));
        predefinedLabels.put("com.android.gallery3d", context.getString(R.string.remote_video_player_gallery));

        String result;
        if (predefinedLabels.containsKey(apkPackage)) {
            result = predefinedLabels.get(apkPackage);
        } else {
            if (apkLabel.isEmpty()) {
                // An empty stored label is shown as "_".
                result = "_";
            } else {
                result = apkLabel;
            }
        }
        return result;
    }

    String apkLaunchString() {
        // Package and activity joined by a space; the adapter prints it to the log when matching
        // the active item.
        return apkPackage + " " + apkActivity;
    }

    String toPreferencesString(Context context) {
        // Stores the resolved label from getApkLabel, so for the default or gallery entry the
        // string resource text is written instead of the raw label.
        return getApkLabel(context) + "," + apkPackage + "," + apkActivity;
    }

    boolean isDefaultApp() {
        return apkPackage.equals(DEFAULT_PLAYER_PKG);
    }

    boolean isEquals(ApkInfoItem item) {
        return item.apkPackage.equals(apkPackage) && item.apkActivity.equals(apkActivity);
    }

    Drawable getApkIcon() {
        return null;
    }

    boolean isAllowedApp() {
        // Rejects both the exclude sentinel and this one specific player package.
        final String[] excludePkgs = new String[]{EXCLUDE_PLAYER_PKG, "com.droidlogic.videoplayer"};
        for (String excludePkg : excludePkgs) {
            if (apkPackage.equals(excludePkg)) {
                return false;
            }
        }
        return true;
    }

}
