// A small working replacement of the file browser's StorageMisc, written from its caller
// (PririvexRemoteApplication): the storage directories found on the device.
package com.aditya.filebrowser.ugoos;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageMisc {

    /**
     * The primary external storage directory, when it exists.
     */
    public static String[] getStorageDirectories(Context context) {
        File dir = Environment.getExternalStorageDirectory();
        return dir.exists() ? new String[]{dir.getPath()} : new String[0];
    }
}
